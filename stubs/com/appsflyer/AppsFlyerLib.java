package com.appsflyer;

import android.content.Context;

/**
 * Stand-in for the AppsFlyer attribution SDK (not served here): each event is reported as one
 * printed line with its name, its value and the currency set.
 */
public class AppsFlyerLib
{
	private static String currencyCode;

	public static void setCurrencyCode(String currency)
	{
		currencyCode = currency;
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue)
	{
		System.out.println("AppsFlyer event " + eventName + " " + eventValue + " " + currencyCode);
	}
}
