/*
 * Hands the bound RadioMeService to ProviderDetailActivity by writing its service field when the
 * binding comes up. It sets that field back to null when the binding is lost, so the activity has
 * to check for null before each use.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class ProviderDetailServiceConnection implements ServiceConnection {
    final ProviderDetailActivity activity;
    
    ProviderDetailServiceConnection(final ProviderDetailActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
        // The cast works only when the bound service returns a RadioMeBinder.
        activity.service = ((RadioMeBinder) boundService).getService();
        Log.d("ProviderDetailActivity", "Service connected");        
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.service = null;
        Log.d("ProviderDetailActivity", "Service disconnected");        
    }
}
