/*
 * Connects NowPlayingActivity to the bound service. On connect it stores the service from the
 * RadioMeBinder and queues message 0. Disconnecting sets service to null, which makes
 * NowPlayingUpdateHandler stop drawing and stop rescheduling itself.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class NowPlayingServiceConnection implements ServiceConnection {

	final NowPlayingActivity activity;

	NowPlayingServiceConnection(NowPlayingActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.service = ((RadioMeBinder)service).getService();
		Log.d("NowPlayingActivity", "Service connected");
		// The redraw queued by onResume may have run before the service was known.
		activity.handler.sendEmptyMessage(0);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.service = null;
		Log.d("NowPlayingActivity", "Service disconnected");
	}
}
