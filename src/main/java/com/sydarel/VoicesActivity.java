/*
 * Shows the available voice languages and lets a tap switch a language between ignored and not
 * ignored. onStart binds the service and onStop unbinds it. onResume starts the VoicesHandler
 * refresh, which fills the adapter from the service's speaker every 5 seconds, and onPause removes
 * the pending message to stop it.
 */
package com.sydarel;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

public class VoicesActivity extends ListActivity {
	
	public VoiceAdapter adapter;
	
	boolean active = true;
	
	Handler handler = new VoicesHandler(this);
	
	boolean bound = false;
	
	RadioMeService service;
	
    private ServiceConnection serviceConnection = new VoicesServiceConnection(this);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.voices);
		
		adapter = new VoiceAdapter(this);
		setListAdapter(adapter);

		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	}
		

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		
		// The tapped position indexes the speaker's available language list directly. This matches
		// the adapter rows because VoicesHandler fills the adapter from that same list.
		String language = (String) service.getSpeaker().getAvailableLanguages().get(position);
		
		service.getSpeaker().toggleIgnoredLanguage(language);

		// Redraws the rows right away instead of waiting for the next scheduled refresh.
		adapter.notifyDataSetChanged();
	}	
	
	@Override
	protected void onPause() {		
		super.onPause();

		active = false;
		
		handler.removeMessages(0);
	}	

	public void onBackAction(View view) {
		finish();
	}
	
	public void onPreferencesAction(View view) {
		Intent intent =  new Intent(this, PreferencesActivity.class);
	    startActivity(intent);	
	}
	
		
	@Override
	protected void onResume() {		
		super.onResume();
		active = true;		
		handler.sendEmptyMessage(0);
	}	
		
	@Override
	public void onStart() {
	    super.onStart();	    
	    
	    bindService(new Intent(this, RadioMeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	    // Set together with the bind request, so onStop unbinds only once for each bind.
	    bound = true;
	}	
	
	@Override
	public void onStop() {
	    super.onStop();
	  
	    if (bound) {
	    	unbindService(serviceConnection);
	    	bound = false;
	    }
    }
}
