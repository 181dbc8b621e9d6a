/*
 * Adds a Facebook account as a provider. onStart binds the app service. onResume shows a progress
 * dialog and, until authorization has been started, launches the Facebook login with this activity
 * as the listener. The login result comes back through onActivityResult to the SDK, which then
 * calls onComplete, onCancel or an error callback. onComplete starts a thread that reads the
 * user's profile, stores it through the service and closes the activity.
 */
package com.sydarel.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.sydarel.R;
import com.sydarel.RadioMeService;

import org.json.JSONObject;

public class FacebookProviderActivity extends Activity implements DialogListener, Runnable {
	public static String TAG = "FacebookProviderActivity";
	
	final int requestCode=666;
	
	final String appId="YOUR_FACEBOOK_APP_ID";
	final String[] permissions={"offline_access", "read_stream"};
	Facebook facebook = new Facebook(appId);
	/**
	 * Stops onResume from starting a second login when the activity resumes after the login screen
	 * returns.
	 */
	boolean authorized=false;

	/**
	 * Declared volatile because the connection callback writes it on the main thread and run()
	 * reads it on the worker thread.
	 */
	volatile RadioMeService service;
	boolean bound=false;

	private ServiceConnection connection = new FacebookServiceConnection(this);

	ProgressDialog progressDialog;
	Thread thread;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	        facebook.authorizeCallback(requestCode, resultCode, data);
	        // Set for every result code, so any return from the login screen blocks a new attempt
	        // on the next resume.
	        authorized=true;
	        Log.d(TAG, "Called authorizeCallback with FB="+facebook+" and resultCode="+resultCode);
		}
	
	@Override
	public void onCancel()
	{
		Log.d(TAG, "login canceled");
		finish();
	}


	
	@Override
	public void onComplete(Bundle values) {
		Log.d(TAG, "onComplete()");
		thread=new Thread(this);
		thread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		
		authorized=false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy *********************************************************************************************");
	}
	
	@Override
	public void onError(DialogError e)
	{
		Log.d(TAG, "dialog error: "+e);
		finish();
	}

	@Override
	public void onFacebookError(FacebookError e) {
		Log.d(TAG, "facebook error: "+e);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		progressDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
		// A new dialog is built on every resume and dismissed in onPause, so the two must stay
		// paired.
		progressDialog = ProgressDialog.show(this, "",
				getResources().getText(R.string.adding_provider), true, true);
		progressDialog.show();
		if (!authorized) {
			facebook.authorize(this, permissions, requestCode, this);
			Log.d(TAG, "FB="+facebook);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent(FacebookProviderActivity.this, RadioMeService.class), connection,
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
		try {
			// wait for service to bind
			for (int i=0; i<20 && service==null; i++)
				Thread.sleep(100);
			
			// If the service has not connected after 20 × 100 ms, service is still null and
			// insertProvider throws. The catch below prints the error, and the activity still
			// finishes.
			String response=facebook.request("/me");
			
			ProviderAccount providerAccount=new ProviderAccount();
			// Facebook provider type
			providerAccount.providerType=2;
			providerAccount.accessToken=facebook.getAccessToken();
			
			JSONObject json=new JSONObject(response);
			// Both fields must be present in the /me response. A missing one throws JSONException,
			// which is caught below, and nothing is inserted.
			providerAccount.userId=json.getString("username");
			providerAccount.userName=json.getString("name");
			// The picture URL is built from the same username value.
			providerAccount.imageUrl="http://graph.facebook.com/"+json.getString("username")+"/picture";
			service.insertProvider(providerAccount);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

}
