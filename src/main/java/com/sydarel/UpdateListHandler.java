package com.sydarel;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

/**
 * Periodically refreshes the update list and its title
 *
 */
final class UpdateListHandler extends Handler {

	final UpdateListActivity activity;
	
	UpdateListHandler(UpdateListActivity activity) {
		this.activity = activity;
	}

    public final void handleMessage(Message msg) {
		// While paused, a message schedules no successor, which ends the polling loop.
		if (!activity.active) {
    		return;
    	} 
    	
    	// if service is available, update layout
    	if (activity.service != null) {
    		Log.d("UpdateListActivity", "updating...");
    		
    		// The first refresh after onPause closed the cursor runs a new query. Later refreshes
    		// requery the same cursor.
    		if (activity.cursor == null) {
    			activity.cursor = activity.service.queryUpdates();
    		} else {
    			activity.cursor.requery();
    		}
    		
	    	// update adapter    		
	    	activity.adapter.swapCursor(activity.cursor);	    	
	    	activity.adapter.notifyDataSetChanged();	    	
    	}

    	// repeat this handler again after some time
    	activity.handler.removeMessages(0);
    	// The next refresh is 5000 ms later on the uptime clock.
    	activity.handler.sendMessageAtTime(Message.obtain(activity.handler, 0), SystemClock.uptimeMillis() + 5000);
    	
    	// and title text
		if (activity.service != null) { 
			TextView titleText = (TextView) activity.findViewById(R.id.TitleText);
			
			if (activity.service.isUpdating()) {
				titleText.setText(activity.getResources().getText(R.string.updates) + " - " + activity.getResources().getText(R.string.loading));
			} else {
				titleText.setText(activity.getResources().getText(R.string.updates));
			}	
			
			titleText.invalidate();    			
		}
		
		// if there are no providers, directly show providers list
		if (activity.service != null && !activity.service.hasProviders() && !activity.addPromptShown) {						
			// The flag is set before opening the list, so later refreshes do not open it again.
			activity.addPromptShown = true;
			
			activity.onAddAction(null);
		}
    }	
	
}
