package com.sydarel.providers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sydarel.RadioMeBinder;

final class LinkedInServiceConnection
	implements ServiceConnection
{

	LinkedInServiceConnection(LinkedInProviderActivity linkedinprovideractivity)
	{
		activity = linkedinprovideractivity;
	}

	@Override
	public final void onServiceConnected(ComponentName classname, IBinder service)
	{
		activity.service = ((RadioMeBinder)service).getService();
		Log.d(LinkedInProviderActivity.TAG, "Service connected");
	}

	@Override
	public final void onServiceDisconnected(ComponentName classname)
	{
		activity.service = null;
		Log.d(LinkedInProviderActivity.TAG, "Service disconnected");
	}

	final LinkedInProviderActivity activity;
}
