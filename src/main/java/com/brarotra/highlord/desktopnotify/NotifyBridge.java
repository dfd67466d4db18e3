/*
 * Lets Unity code start or stop the notification service. A non-empty JSON message is sent to the
 * service together with the current activity's class name, and a null or empty message stops the
 * service instead. Nothing happens while Unity has no current activity.
 */
package com.brarotra.highlord.desktopnotify;

import android.content.ComponentName;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class NotifyBridge {
	
	private NotifyBridge(){
	
	}
	
	public static void activeLocalNotification(String jsonMessage) {
		System.out.println("activeLocalNotification 1 "+jsonMessage);
		if (UnityPlayer.currentActivity != null) {
			String service = NotifyService.class.getName();
			Intent intent = new Intent(service);
			// Both the start and the stop intent name the service: Android refuses implicit ones.
			intent.setComponent(new ComponentName(UnityPlayer.currentActivity.getPackageName(), service));
			if (jsonMessage != null && jsonMessage.length() > 0) {
				intent.putExtra(NotifyService.Data, jsonMessage);
				// The class name is kept by the controller as the activity that a tapped
				// notification opens.
				intent.putExtra(NotifyService.MainClass, UnityPlayer.currentActivity.getClass().getName());
				UnityPlayer.currentActivity.startService(intent);
			} else
				UnityPlayer.currentActivity.stopService(intent);
		}
	}
}
