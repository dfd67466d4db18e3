/*
 * Stores an Android Context passed to InitCommon and, on first use, builds a DeviceUuidFactory
 * from it, then returns its device UUID as a string.
 */
package com.brarotra;

import android.content.Context;

public class Common
{
    private static Context context;
    
    private static DeviceUuidFactory factory;
    
    public static void InitCommon(Context ct)
    {
    	context = ct;
    }
    
    public static String GetUniqueID()
    {
    	if (factory == null)
    	{
    		// InitCommon must run first; a later InitCommon call does not rebuild the factory.
    		factory = new DeviceUuidFactory(context);
    	}
    	
    	return factory.getDeviceUuid().toString();
    }
}
