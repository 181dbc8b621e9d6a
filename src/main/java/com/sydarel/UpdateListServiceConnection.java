/*
 * Connects the update list to the service: on connect it stores the service from the binder in the
 * activity's service field, and on disconnect it sets the field to null, which UpdateListHandler
 * checks before each refresh.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class UpdateListServiceConnection implements ServiceConnection {
	
	final UpdateListActivity activity;
	
	UpdateListServiceConnection(UpdateListActivity activity) {
		this.activity = activity;
	}

    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.service = ((RadioMeBinder) service).getService();
        
        Log.d("UpdateListActivity", "Service connected");
    }

    public final void onServiceDisconnected(ComponentName className) {
    	activity.service = null;
    	
    	Log.d("UpdateListActivity", "Service disconnected");
    }
}
