/*
 * Completes a Gmail provider sign-in when the activity is opened by the OAuth callback URI. The
 * first onResume starts a worker thread. That thread reads the verifier from the launching intent
 * and waits for the service bound in onStart. It then has GmailProvider finish authorization into
 * a new ProviderAccount, stores the account through the service and closes the activity.
 */
package com.sydarel.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sydarel.R;
import com.sydarel.RadioMeService;

public class GmailProviderActivity extends Activity implements Runnable {
	public static String TAG = "GmailProviderActivity";

	Handler handler;
	volatile RadioMeService service;
	boolean bound = false;

	private ServiceConnection connection = new GmailServiceConnection(this);
	ProgressDialog progressDialog;
	Thread thread;

	public GmailProviderActivity() {
		// The error handler is created before any thread starts, so run() can always post failures
		// to it.
		handler = new GmailErrorHandler(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
	}

	@Override
	public void onPause() {
		super.onPause();
		progressDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();

		progressDialog = ProgressDialog.show(this, "", getResources().getText(
				R.string.adding_provider), true, true);
		progressDialog.show();

		// Started on the first resume only, so the callback is handled once.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent(GmailProviderActivity.this, RadioMeService.class), connection,
				Context.BIND_AUTO_CREATE);
		bound = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	@Override
	public void run() {
		// The data URI of the intent that launched the activity. Anything not beginning with the
		// provider URL is ignored, and the activity simply closes.
		Uri uri = getIntent().getData();

		// only handle the provider's OAuth callback
		if (uri != null && uri.toString().startsWith(GmailProvider.providerUrl)) {
			String verifyCode = uri.getQueryParameter("oauth_verifier");
			// A callback without oauth_verifier closes the activity without showing an error.
			if (verifyCode == null) {
				finish();
				return;
			}

			try {
				// wait for service to bind
				for (int i = 0; i < 20 && service == null; i++)
					Thread.sleep(100);

				GmailProvider provider = new GmailProvider();
				ProviderAccount providerAccount = new ProviderAccount();

				provider.finishAuthorization(providerAccount, verifyCode, this);
				// If the service did not connect within 20 × 100 ms, it is still null here, and
				// the exception goes to the error handler below.
				service.insertProvider(providerAccount);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				// Sends message code 0 to the error handler. The activity is still finished below.
				handler.sendEmptyMessage(0);
			}

		}
		finish();
	}
}
