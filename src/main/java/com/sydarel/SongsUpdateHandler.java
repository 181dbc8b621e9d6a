/*
 * While SongsActivity is visible, each message reloads the song cursor for
 * SongsActivity.selectedPlaylistId from the service's music controller. It passes the cursor to
 * the adapter, redraws the list and queues the next refresh five seconds later.
 */
package com.sydarel;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

final class SongsUpdateHandler extends Handler {
    final SongsActivity activity;
    
    SongsUpdateHandler(final SongsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void handleMessage(final Message message) {
        // Once the activity is no longer visible nothing is requeued, which ends the loop.
        if (activity.visible) {

            if (activity.service != null) {
                Log.d("SongsActivity", "updating...");

                // The new cursor replaces the previous one, which is closed.
                if (activity.c != null) {
                    activity.c.close();
                }
                activity.c = activity.service.getMusicController().getSongCursor(SongsActivity.selectedPlaylistId);

                activity.adapter.setCursor(activity.c);
                activity.adapter.notifyDataSetChanged();
            }

            // Removing queued what-0 messages keeps at most one refresh pending.
            activity.refreshHandler.removeMessages(0);
            activity.refreshHandler.sendMessageAtTime(Message.obtain(activity.refreshHandler,0), SystemClock.uptimeMillis() + 5000);
        }            
    }
}
