/*
 * Runs the notification scheduler as a started service. Each start intent may carry a
 * main-activity class name and a JSON notification, and both are passed to a NotifyController
 * created on the first start. A background thread wakes every three minutes and lets the
 * controller post due notifications, so a note can appear up to three minutes late. onDestroy
 * cancels the notifications, drops the controller and ends the thread.
 */
package com.brarotra.highlord.desktopnotify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotifyService extends Service {
	public static final String Data = "data";
	public static final String MainClass = "main";

	private static final int WaitTime = 1000*60*3;
	
	private MessageThread msgThread;
	private volatile NotifyController notifyController;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (notifyController == null) {
			notifyController = new NotifyController(this);
			msgThread = new MessageThread();
			msgThread.start();
		}
		
		if (intent.hasExtra(MainClass)) {
			String mainclass = intent.getStringExtra(MainClass);
			notifyController.setMainActivityName(mainclass);
		}
		
		if (intent.hasExtra(Data)) {
			String content = intent.getStringExtra(Data);
			notifyController.addNewNotification(content);
		}
		// If the process is killed, the system restarts the service with the last intent, so that
		// notification is scheduled again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
    public void onDestroy() 
	{
        super.onDestroy();
        if (notifyController != null) {
	        notifyController.finish();
	        notifyController = null;
	        msgThread.isRunning = false;
	        // The interrupt cuts the three-minute sleep short, and run returns on the
	        // InterruptedException.
	        msgThread.interrupt();
	        msgThread = null;
        }
	}
	
	private class MessageThread extends Thread 
	{
		private boolean isRunning = true;
		@Override
		public void run() 
		{
			while (isRunning) {
				try {
					Thread.sleep(NotifyService.WaitTime);
				} catch (InterruptedException e) {
					return;
				}
				// notifyController is read once because onDestroy clears it from another thread.
				NotifyController controller = notifyController;
				if (controller != null)
					controller.checkLocalNotification();
			}
		}
	}
}
