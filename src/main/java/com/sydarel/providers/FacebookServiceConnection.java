/*
 * Hands the bound service to a FacebookProviderActivity by writing its service field on connect
 * and clearing it on disconnect. The activity's worker thread polls that field.
 */
package com.sydarel.providers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sydarel.RadioMeBinder;

final class FacebookServiceConnection implements ServiceConnection {
	final FacebookProviderActivity activity;
	FacebookServiceConnection(FacebookProviderActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.service = ((RadioMeBinder) service).getService();
		Log.d(FacebookProviderActivity.TAG, "Service connected");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.service = null;
		Log.d(FacebookProviderActivity.TAG, "Service disconnected");
	}
}
