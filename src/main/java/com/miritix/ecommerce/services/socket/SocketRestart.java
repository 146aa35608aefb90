/*
 * Starts the Socket service from any context, as a foreground-service start on Android O and
 * later, which the service meets by calling startForeground when it is created.
 */
package com.miritix.ecommerce.services.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class SocketRestart
{
	public static final String TAG = SocketRestart.class.getSimpleName();

	/**
	 * Static, built once from the first non-null context and reused by every later launch.
	 */
	private static Intent serviceIntent;

	private void setServiceIntent(Context context)
	{
		if (serviceIntent == null)
			serviceIntent = new Intent(context, Socket.class);
	}

	public void launchService(Context context)
	{
		Log.wtf(TAG,"Launching Service...");
		// A null context returns quietly; any exception from starting is only printed.
		if (context == null) return;
		try
		{
			setServiceIntent(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(serviceIntent);
			else
				context.startService(serviceIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
