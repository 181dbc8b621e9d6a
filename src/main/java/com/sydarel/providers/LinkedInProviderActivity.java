/*
 * Completes a LinkedIn provider sign-in from the OAuth callback URI that launched the activity.
 * The first onResume starts a worker thread. That thread takes the oauth_verifier and waits for
 * the service bound in onStart. It has LinkedInProvider finish authorization and load the profile
 * into a new ProviderAccount, then stores the account through the service. Any failure is printed
 * and reported to the error handler as message 0. The activity finishes in every case.
 */
package com.sydarel.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;

import com.sydarel.R;
import com.sydarel.RadioMeService;

public class LinkedInProviderActivity extends Activity implements Runnable {
	public static String TAG = "LinkedInProviderActivity";
	
	Handler handler;
	volatile RadioMeService service;
	boolean bound = false;

	private ServiceConnection connection = new LinkedInServiceConnection(this);
	ProgressDialog progressDialog;
	Thread thread;


	public LinkedInProviderActivity() {
		handler = new LinkedInErrorHandler(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the dialog shown in onResume. A new one is made on the next resume.
		progressDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		progressDialog = ProgressDialog.show(this, "",
                getResources().getText(R.string.adding_provider), true, true);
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
		bindService(new Intent(LinkedInProviderActivity.this, RadioMeService.class), connection,
				Context.BIND_AUTO_CREATE);
		bound=true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (bound) {
			unbindService(connection);
			bound=false;
		}
	}
	
	@Override
	public void run() {
		Uri uri = getIntent().getData();
		
		// only handle the provider's OAuth callback
		if (uri!=null && uri.toString().startsWith(LinkedInProvider.providerUrl)) {
			String verifyCode = uri.getQueryParameter("oauth_verifier");
			// A callback without a verifier closes the activity with no error message.
			if (verifyCode==null) {
				finish();
				return;
			}

			try {
				// wait for service to bind
				for (int i=0; i<20 && service==null; i++)
					Thread.sleep(100);
				
				LinkedInProvider provider = new LinkedInProvider();
				ProviderAccount providerAccount = new ProviderAccount();
				
				provider.finishAuthorization(providerAccount, verifyCode, this);				
				// Runs on the account that finishAuthorization has just filled. An exception from
				// either call skips the insert.
				provider.loadProfile(providerAccount);
				// Still null if binding took longer than 20 × 100 ms. The exception then goes to
				// the error handler.
				service.insertProvider(providerAccount);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}

		}
		finish();
	}
}
