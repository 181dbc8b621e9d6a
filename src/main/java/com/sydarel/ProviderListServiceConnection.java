/*
 * Keeps ProviderListActivity's service field in step with the binding. It is set from the
 * RadioMeBinder when the connection opens and set to null when the connection is lost, so readers
 * must allow for null.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class ProviderListServiceConnection implements ServiceConnection {
    final ProviderListActivity activity;
    
    ProviderListServiceConnection(final ProviderListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
        activity.service = ((RadioMeBinder) boundService).getService();
        Log.d("ProviderListActivity", "Service connected");        
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.service = null;
        Log.d("ProviderListActivity", "Service disconnected");        
    }
}
