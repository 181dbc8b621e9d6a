/*
 * Refreshes the voice list: while the service is connected, each message loads the speaker's
 * available and ignored languages into the adapter, and every message schedules the next one 5
 * seconds later.
 */
package com.sydarel;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Periodically refreshes the list of voices
 *
 */
final class VoicesHandler extends Handler {

	final VoicesActivity activity;
	
	VoicesHandler(VoicesActivity activity) {
		this.activity = activity;
	}

    public final void handleMessage(Message msg) {
		if (activity.service != null) {
			activity.adapter.setVoices(activity.service.getSpeaker().getAvailableLanguages(), activity.service.getSpeaker().getIgnoredLanguages());
			activity.adapter.notifyDataSetChanged();
		}
		
    	// repeat this handler again after some time
    	activity.handler.removeMessages(0);
    	// Pending messages were just removed, so only this one refresh stays queued, even if
    	// onResume has posted another.
    	activity.handler.sendMessageAtTime(Message.obtain(activity.handler, 0), SystemClock.uptimeMillis() + 5000);
    }
}
