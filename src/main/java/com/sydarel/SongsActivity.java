/*
 * Lists the songs of the playlist held in the static selectedPlaylistId and starts playback
 * through the bound service's MusicPlayer. The service is bound in onStart and unbound in onStop;
 * the connection object is what sets the service field. List refresh runs through message 0 on
 * refreshHandler, sent on resume and after shuffle and removed on pause, and the list cursor is
 * closed on pause.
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

public class SongsActivity extends ListActivity {
	Cursor c;
	SongsAdapter adapter;
	RadioMeService service;

	/**
	 * Static, so the playlist chosen elsewhere is the one this screen lists and plays.
	 */
	public static int selectedPlaylistId = 0;

	Handler refreshHandler = new SongsUpdateHandler(this);

	/**
	 * Cleared on pause, together with removing the pending refresh message.
	 */
	boolean visible = true;

	boolean bound = false;

	private ServiceConnection connection = new SongsServiceConnection(this);

	public void onBackAction(View v) {
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.songs);

		adapter = new SongsAdapter(this);
		setListAdapter(adapter);

		// Hardware volume keys on this screen change the system stream.
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MusicPlayer musicController = service.getMusicController();
		// The clicked row's position is used as the song index within the selected playlist.
		musicController.playSong(selectedPlaylistId, position);

		startActivity(new Intent(this, NowPlayingActivity.class));
	}

	@Override
	protected void onPause() {
		// Release the adapter resources
		super.onPause();
		visible = false;
		refreshHandler.removeMessages(0);

		if (c != null) {
			c.close();
			c = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		visible = true;

		// Populate the songs list
		refreshHandler.sendEmptyMessage(0);

	}

	public void onShuffleAction(View v) {
		if (service != null) {
			MusicPlayer musicController = service.getMusicController();
			musicController.playPlaylist(selectedPlaylistId);
		}

		// Refreshes even when the service is not yet bound.
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind to the service
		Intent intent = new Intent(this, RadioMeService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unbind from the service
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}
}
