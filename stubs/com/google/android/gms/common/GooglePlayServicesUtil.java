package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services (not served here): the services are on the device.
 */
public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// Fixed SUCCESS, unlike Play services.
		return ConnectionResult.SUCCESS;
	}
}
