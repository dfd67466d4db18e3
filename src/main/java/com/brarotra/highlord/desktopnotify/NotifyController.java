/*
 * Keeps a map of scheduled local notifications keyed by message id and posts each one once its
 * time has passed. The service feeds it JSON through addNewNotification and calls
 * checkLocalNotification from its polling thread. Those two methods and finish are synchronized on
 * the controller, so the map is only touched under that lock. A due one-off entry is removed after
 * it is shown, while a daily entry is moved one day ahead. A tapped notification opens the
 * activity class last passed to setMainActivityName.
 */
package com.brarotra.highlord.desktopnotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NotifyController {
	/**
	 * 86,400,000 ms, which still fits in an int.
	 */
	private static final int MilliSecondsOneDay = 3600*24*1000;
	
	private static class NotifyData {
		public int msgId;
		public boolean dailyNotify;
		public String message;
		// when is the notification happens, System.currentTimeMillis()
		public long notifyTime;
				
		/**
		 * Returns null when the text is not valid JSON. Missing fields fall back to id 1000, not
		 * daily and no message. "tm" counts seconds from the moment of parsing, so
		 * {"id":5,"tm":60} becomes due about a minute later. The 1000L keeps the product a long.
		 */
		public static NotifyData fromJSON(String data) {
			NotifyData ret = null;
			try {
				JSONObject jo = new JSONObject(data);
				ret = new NotifyData();
				ret.msgId = jo.optInt("id", 1000);
				ret.dailyNotify = jo.optBoolean("day", false);
				ret.message = jo.optString("con", null);
				ret.notifyTime = jo.optInt("tm", 0) * 1000L + System.currentTimeMillis();
			} catch (JSONException e) {
			}
			return ret;
		}
	}
		
	private NotifyService service;	
	private Bitmap largeIcon;
	/**
	 * A later message with the same id replaces the earlier schedule.
	 */
	private Map<Integer, NotifyData> notifyMap = new HashMap<Integer, NotifyData>();
	
	private String mainActivityClass;
	private NotificationManager notificationManager;
	
	public NotifyController(NotifyService service) {
		this.service = service;
		notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
	}
		
	public synchronized void checkLocalNotification()
	{
		if (notifyMap.size() > 0) {
			LinkedList<Integer> finishedIds = null;
			long now = System.currentTimeMillis();
			// Finished ids are collected and removed after the loop, because removing keys from a
			// HashMap while iterating its key set throws ConcurrentModificationException.
			for (Integer id : notifyMap.keySet()) {
				NotifyData note = notifyMap.get(id);
				if (note == null)
					continue;
				if (note.notifyTime < now) {
					showNotification(note.message, id);
					if (note.dailyNotify) {
						// The next time is counted from the last due time, not from now, so a
						// daily note keeps its time of day.
						note.notifyTime += MilliSecondsOneDay;
					} else {
						if (finishedIds == null)
							finishedIds = new LinkedList<Integer>();
						finishedIds.add(id);
					}
				}
			}	
			
			if (finishedIds != null) {
				for (Integer id : finishedIds)
					notifyMap.remove(id);
			}
		}
	}
	
	public synchronized void addNewNotification(String jsonMessage) {
		long now = System.currentTimeMillis();
		NotifyData data = NotifyData.fromJSON(jsonMessage);
		if (data != null) {
			// Now is read before parsing, so this holds only for a negative "tm". A daily entry
			// with tm = -3600 is moved to 23 hours from now.
			if (data.notifyTime < now) {
				// the time has already passed
				if (!data.dailyNotify)					
					return;
				data.notifyTime += MilliSecondsOneDay;
			}
			notifyMap.put(data.msgId, data);
		}
	}
	
	public synchronized void finish()
	{		
		// Also removes notifications already on screen, not only the pending schedule.
		if (notificationManager != null)
			notificationManager.cancelAll();
		notifyMap.clear();
	}
	
	public void setMainActivityName(String mainclass) {
		mainActivityClass = mainclass;
	}
	
	private void showNotification(String content, int notifyID) {
		// Null content, or content of two or fewer characters, is dropped without a notification.
		if (notificationManager == null || content == null || content.length() <= 2)
			return;

		// Resources are found by name in the service's package, and getIdentifier gives 0 for a
		// name it cannot find.
		String title = service.getString(this.getStringResource("app_name"));
		int iconId = this.getDrawableResource("epl_notify");
		Intent messageIntent = this.getIntent();
		// Request code 0 means every notification shares one PendingIntent for the same main
		// intent. Android 12 asks for a mutability flag, which Android 6 brought.
		PendingIntent messagePendingIntent = PendingIntent.getActivity(service, 0, messageIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		
		// The bitmap is decoded once and reused. After a failed decode it stays null and is tried
		// again with the next notification.
		if (largeIcon == null) {
			try {
				largeIcon = BitmapFactory.decodeResource(service.getResources(), this.getDrawableResource("app_icon"));
			} catch (Exception e) {
				largeIcon = null;
			}
		}
		
		Notification.Builder builder = new Notification.Builder(service);
		builder.setAutoCancel(true).setContentTitle(title).setContentText(content).setSmallIcon(iconId).setContentIntent(messagePendingIntent).setWhen(System.currentTimeMillis());
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);

		Notification notification;

		// Before API 16 the builder only offers getNotification.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			notification = builder.build();
		else
			notification = builder.getNotification();

		// Posting under the message id lets a repeated daily note replace its earlier one instead
		// of stacking.
		notificationManager.notify(notifyID, notification);
	}
	
	private Intent getIntent()
	{
		ComponentName componentName = new ComponentName(service.getPackageName(), mainActivityClass);
		Intent result = new Intent(Intent.ACTION_MAIN );
		result.setComponent(componentName);
		return result;
	}
	
	private int getStringResource(String name)
	{
		return service.getResources().getIdentifier(name, "string", service.getPackageName());
	}
	
	private int getDrawableResource(String name)
	{
		return service.getResources().getIdentifier(name, "drawable", service.getPackageName());
	}
}
