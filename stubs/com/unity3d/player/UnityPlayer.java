package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (not served here): the game's current activity, and the messages
 * that the bridges send to the game's scripts, printed one line each.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message)
	{
		System.out.println("UnitySendMessage " + object + "." + method + " " + message);
	}
}
