/*
 * Holds a startup parameter string and forwards it to a Unity object through UnitySendMessage once
 * SetUnityListener names that object.
 */
package com.brarotra;

import com.unity3d.player.UnityPlayer;

public class UtilsBridge
{
	private static String startUpParam;
	public static void SendStartUpParams(String str)
	{
		startUpParam = str;
		System.out.println("SendStartUpParams " + str);
	}
	
	private static void unity3dSendMessage(String method, String msg)
	{
		UnityPlayer.UnitySendMessage(U3DNotifyClass, method, msg);
	}
	
	private static String U3DNotifyClass;
	public static void SetUnityListener(String notifyClass)
	{
		U3DNotifyClass = notifyClass;
		// Only a non-empty parameter stored before registration is sent; one set afterwards is
		// kept but not forwarded.
		if (startUpParam != null && !startUpParam.isEmpty())
		{
			System.out.println("SetUnityListener " + U3DNotifyClass + " and callback. " + startUpParam);
			unity3dSendMessage("OnStartUpParams", startUpParam);
		}
	}
}
