/*
 * Connects MusicActivity to the bound service. On connect it stores the service taken from the
 * RadioMeBinder in activity.service, and on disconnect it clears that field, which
 * PlaylistUpdateHandler checks before querying playlists.
 */
package com.sydarel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class MusicServiceConnection implements ServiceConnection {

	final MusicActivity activity;

	MusicServiceConnection(MusicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.service = ((RadioMeBinder)service).getService();
		Log.d("PlayListsActivity", "Service connected");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.service = null;
		Log.d("PlayListsActivity", "Service disconnected");
	}
}
