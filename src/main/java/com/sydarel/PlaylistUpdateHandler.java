/*
 * While MusicActivity is resumed, re-queries the playlists every five seconds and hands the new
 * cursor to the adapter. If the service is not bound yet it only reschedules, so the list fills in
 * once the service connects. When the activity is not resumed nothing is rescheduled and the loop
 * stops.
 */
package com.sydarel;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

final class PlaylistUpdateHandler extends Handler {

	final MusicActivity activity;
	
	PlaylistUpdateHandler(MusicActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (activity.resumed) {
			if (activity.service != null) {
				Log.d("PlayListsActivity", "updating...");
				// The new cursor replaces the previous one, which is closed.
				if (activity.cursor != null) {
					activity.cursor.close();
				}
				activity.cursor = activity.service.getMusicController().queryPlaylists();
				activity.adapter.setCursor(activity.cursor);
				activity.adapter.notifyDataSetChanged();
			}
			
			// Removing first keeps a single pending update even if other messages were queued.
			activity.handler.removeMessages(0);
			activity.handler.sendMessageAtTime(
					Message.obtain(activity.handler, 0),
					SystemClock.uptimeMillis() + 5000);
		}
	}
}
