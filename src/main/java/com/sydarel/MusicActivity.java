/*
 * A list screen whose rows open SongsActivity: a click stores a playlist id in SongsActivity's
 * static selectedPlaylistId field and then starts that activity. The activity binds to
 * RadioMeService from onStart to onStop. onResume queues message 0 on its handler. onPause removes
 * any pending message 0 and closes an open cursor.
 */
package com.sydarel;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

public class MusicActivity extends ListActivity {

	MusicAdapter adapter;
	Cursor cursor;

	boolean resumed = true;
	Handler handler = new PlaylistUpdateHandler(this);
	RadioMeService service;
	
	// Service connection
	boolean bound = false;
	private ServiceConnection connection = new MusicServiceConnection(this);
	
	public void onBackAction(View v) {
		finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.music);
        
        adapter = new MusicAdapter(this);
        setListAdapter(adapter);

		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
    }
    
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows 0 and 3 do nothing. Row 1 selects playlist -2 and row 2 selects -1. Rows from 4 on
		// map to playlists offset by four, so row 6 is playlist index 2.
		switch (position) {
			case 0: break;
			case 1: 
				SongsActivity.selectedPlaylistId = -2; 
				startActivity(new Intent(this, SongsActivity.class));
				break;
			case 2: 
				SongsActivity.selectedPlaylistId = -1; 
				startActivity(new Intent(this, SongsActivity.class));
				break;
			case 3: break;
			default: 
				// The default case covers row 4 and up, and the adapter is asked for position
				// minus four, so row 4 asks for index 0.
				SongsActivity.selectedPlaylistId = adapter.getPlaylistId(position - 4); 
				startActivity(new Intent(this, SongsActivity.class));
				break;
		}
	}
	
	public void onNowPlayingAction(View v) {
		startActivity(new Intent(this, NowPlayingActivity.class));
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		
		resumed = false;
		// Drops any pending message 0, so the handler gets no update work while the screen is
		// paused; onResume queues it again.
		handler.removeMessages(0);
    	if (cursor != null) {
    		// Closing the cursor and setting it to null means a later pause finds null and skips a
    		// second close.
    		cursor.close();
    		cursor = null;
    	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		resumed = true;
    	handler.sendEmptyMessage(0);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		bindService(new Intent(this, RadioMeService.class), connection, Context.BIND_AUTO_CREATE);
		// This is set without checking what bindService returned, so onStop unbinds whenever
		// onStart has run.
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
	
}
