/*
 * A player screen whose buttons send next, previous, play/pause and favorite commands to the bound
 * RadioMeService, each guarded against the service not yet being connected. After each playback
 * command, and in onResume, the activity queues message 0 on its handler, and onPause removes
 * pending ones. The seek bar listener turns user drags into seeks and records touch state in
 * seeking. The service is bound in onStart and unbound in onStop.
 */
package com.sydarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

public class NowPlayingActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	boolean resumed = true;
	Handler handler = new NowPlayingUpdateHandler(this);
	RadioMeService service;
	boolean seeking = false;
	Integer albumId = -1;
	
	// Service connection
	boolean bound = false;
	private ServiceConnection connection = new NowPlayingServiceConnection(this);
	
	// Pads a number below ten with a leading zero
	static String formatTwoDigits(int value) {
		// For example, 7 gives "07" and 12 gives "12".
		return value >= 10 ? String.valueOf(value) : "0" + value;
	}
	
	/**
	 * Does nothing until the service connection has set service; otherwise it picks the selected
	 * or default favorite icon from the controller's current state.
	 */
	final void updateFavoriteButton() {
		if (service != null) {
			ImageButton button = (ImageButton)findViewById(R.id.FavoriteButton);
			if (service.getMusicController().isFavorite()) {
				button.setImageResource(R.drawable.button_favorite_selected);
			} else {
				button.setImageResource(R.drawable.button_favorite_default);
			}
		}
	}
	
	// Shows the play icon while paused, the pause icon otherwise
	static void updatePlayPauseButton(NowPlayingActivity activity) {
		if (activity.service != null) {
			ImageButton button = (ImageButton)activity.findViewById(R.id.PlayerPlayPause);
			if (activity.service.isPaused()) {
				button.setImageResource(R.drawable.player_play);
			} else {
				button.setImageResource(R.drawable.player_pause);
			}
			button.invalidate();
		}
	}
	
	public void onBackAction(View v) {
		finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        Display display = getWindowManager().getDefaultDisplay();
        // The horizontal layout is chosen only when width is strictly greater than height, so a
        // square display gets the portrait layout.
        if (display.getWidth() > display.getHeight()) {
            setContentView(R.layout.now_playing_horiz);
        } else {
            setContentView(R.layout.now_playing);
        }
	}
	
	public void onFavoriteAction(View v) {
		if (service != null) {
			service.getMusicController().toggleFavorite();
		}
		// This runs even when service is null, and then updateFavoriteButton changes nothing.
		updateFavoriteButton();
	}
	
	public void onFwdAction(View v) {
		if (service != null) {
			service.getMusicController().playNext();
		}
		handler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		handler.removeMessages(0);
	}

	public void onPlayPauseAction(View v) {
		if (service != null) {
			service.setPaused(null);
		}
		handler.sendEmptyMessage(0);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags cause a seek; progress set from code arrives with fromUser false and is
		// ignored, so display updates do not trigger seeks.
		if (fromUser) {
			service.getMusicController().seekTo(progress);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		handler.sendEmptyMessage(0);
	}

	public void onRewAction(View v) {
		if (service != null) {
			service.getMusicController().playPrevious();
		}
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent(this, RadioMeService.class), connection, Context.BIND_AUTO_CREATE);
		bound = true;
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stays true from touch down until onStopTrackingTouch clears it.
		seeking = true;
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
	public void onStopTrackingTouch(SeekBar seekBar) {
		seeking = false;
	}
	
}
