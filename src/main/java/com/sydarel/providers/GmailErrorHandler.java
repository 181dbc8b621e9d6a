/*
 * Shows a long toast, centered on screen, with the error_adding_provider_title string whenever any
 * message reaches this handler; the message contents are ignored, so every send produces the same
 * toast.
 */
package com.sydarel.providers;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.sydarel.R;

final class GmailErrorHandler extends Handler {
	
	final GmailProviderActivity activity;
	
	GmailErrorHandler(GmailProviderActivity activity) {
		this.activity = activity;
	}
		
	@Override
	public final void handleMessage(Message message) {
		Toast toast = Toast.makeText(activity, R.string.error_adding_provider_title, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
