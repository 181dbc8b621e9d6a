/*
 * Passes the bound service to LinkedInProviderActivity. On connect the binder is cast to
 * RadioMeBinder and its service is stored in activity.service. On disconnect the field goes back
 * to null, so the activity must check for null before using it.
 */
package com.sydarel.providers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sydarel.RadioMeBinder;

final class LinkedInServiceConnection
	implements ServiceConnection
{

	LinkedInServiceConnection(LinkedInProviderActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		activity.service = ((RadioMeBinder)service).getService();
		Log.d(LinkedInProviderActivity.TAG, "Service connected");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		activity.service = null;
		Log.d(LinkedInProviderActivity.TAG, "Service disconnected");
	}

	final LinkedInProviderActivity activity;
}
