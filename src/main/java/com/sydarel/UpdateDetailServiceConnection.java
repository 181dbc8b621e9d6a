/*
 * Hands the bound service to an update detail activity: on connect it stores the service taken
 * from the binder in the activity's service field, and on disconnect it sets that field back to
 * null.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class UpdateDetailServiceConnection implements ServiceConnection {
	
	final UpdateDetailActivity activity;
	
	UpdateDetailServiceConnection(UpdateDetailActivity activity) {
		this.activity = activity;
	}

    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.service = ((RadioMeBinder) service).getService();
        
        Log.d("ProviderDetailActivity", "Service connected");
    }

    public final void onServiceDisconnected(ComponentName className) {
    	activity.service = null;
    	
    	Log.d("ProviderDetailActivity", "Service disconnected");
    }
}
