/*
 * Keeps SongsActivity's service field in step with the binding. It is set from the RadioMeBinder
 * on connect and set to null on disconnect, and SongsUpdateHandler checks it before refreshing the
 * song list.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class SongsServiceConnection implements ServiceConnection {
    final SongsActivity activity;
    
    SongsServiceConnection(final SongsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
        activity.service = ((RadioMeBinder) boundService).getService();
        Log.d("SongsActivity", "Service connected");        
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.service = null;
        Log.d("SongsActivity", "Service disconnected");        
    }
}
