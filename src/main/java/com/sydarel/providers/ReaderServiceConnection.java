package com.sydarel.providers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sydarel.RadioMeBinder;

final class ReaderServiceConnection
	implements ServiceConnection
{

	ReaderServiceConnection(ReaderProviderActivity readerprovideractivity)
	{
		activity = readerprovideractivity;
	}

	@Override
	public final void onServiceConnected(ComponentName classname, IBinder service)
	{
		activity.service = ((RadioMeBinder)service).getService();
		Log.d(ReaderProviderActivity.TAG, "Service connected");
	}

	@Override
	public final void onServiceDisconnected(ComponentName classname)
	{
		activity.service = null;
		Log.d(ReaderProviderActivity.TAG, "Service disconnected");
	}

	final ReaderProviderActivity activity;
}
