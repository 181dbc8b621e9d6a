/*
 * Ties a TwitterProviderActivity to the running RadioMeService. When the system delivers the
 * service's binder, onServiceConnected unwraps the service into the activity's service field, and
 * onServiceDisconnected clears that field again.
 */
package com.sydarel.providers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sydarel.RadioMeBinder;

/**
 * Keeps activity.service set while bound and null after disconnect, so the activity must check for
 * null before use.
 */
final class TwitterServiceConnection implements ServiceConnection {

	final TwitterProviderActivity activity;
	
	TwitterServiceConnection(TwitterProviderActivity activity) {
		this.activity = activity;
	}

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the binder is a RadioMeBinder. Any other binder throws ClassCastException.
        activity.service = ((RadioMeBinder)service).getService();
        Log.d(TwitterProviderActivity.TAG, "Service connected");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Cleared so that the activity sees null rather than a service the system has let go.
        activity.service = null;
        Log.d(TwitterProviderActivity.TAG, "Service disconnected");
    }
}
