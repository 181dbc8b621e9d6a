/*
 * Connects the voices screen to the service: on connect it stores the service from the binder in
 * the activity's service field, and on disconnect it sets the field to null, so VoicesHandler
 * skips refreshes while it is null.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class VoicesServiceConnection implements ServiceConnection {
	
	final VoicesActivity activity;
	
	VoicesServiceConnection(VoicesActivity activity) {
		this.activity = activity;
	}

    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.service = ((RadioMeBinder) service).getService();
        
        Log.d("InstallVoicesActivity", "Service connected");
    }

    public final void onServiceDisconnected(ComponentName className) {
    	activity.service = null;
    	
    	Log.d("InstallVoicesActivity", "Service disconnected");
    }
}
