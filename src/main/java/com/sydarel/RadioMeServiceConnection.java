/*
 * Stores the bound RadioMeService in RadioMe's service field when the connection opens and sets it
 * to null when it is lost. On connect it also redraws the play/pause button, so the button
 * reflects the service state at once.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class RadioMeServiceConnection implements ServiceConnection {
    final RadioMe radioMe;
    
    RadioMeServiceConnection(final RadioMe radioMe) {
        this.radioMe = radioMe;
    }
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder boundService) {
        radioMe.service = ((RadioMeBinder) boundService).getService();
        Log.d("RadioMe", "Service connected");
        radioMe.updatePlayPauseButton();        
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        radioMe.service = null;
        Log.d("RadioMe", "Service disconnected");        
    }
}
