/*
 * Each message refreshes the now-playing views from the service's music controller: artist and
 * title, album art, the seek bar, elapsed and remaining times, and the favorite and play/pause
 * buttons. It then replaces any pending message 0 with one due a second later. When the activity
 * is not resumed or has no service, nothing is drawn or rescheduled, so the loop stops until a new
 * message arrives.
 */
package com.sydarel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Redraws the now-playing screen once a second while it is resumed and the service is bound.
 * NowPlayingServiceConnection queues a redraw when the service connects.
 */
final class NowPlayingUpdateHandler extends Handler {

	final NowPlayingActivity activity;
	
	NowPlayingUpdateHandler(NowPlayingActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (activity.resumed && activity.service != null) {
			activity.updateFavoriteButton();
			
			TextView tv1 = (TextView) activity.findViewById(R.id.NowPlaying1);
			TextView tv2 = (TextView) activity.findViewById(R.id.NowPlaying2);
			// A null title means no song has been read yet, so the previous text stays.
			if (activity.service.getMusicController().getTitle() != null) {
				tv1.setText(activity.service.getMusicController().getArtist());
				tv2.setText(activity.service.getMusicController().getTitle());
			}
			
			// activity.albumId holds the album id last shown. The art reloads only when the album
			// id changes, including to or from null, and null clears the image.
			if (activity.albumId == null
					? activity.service.getMusicController().getAlbumId() != null
					: !activity.albumId.equals(activity.service.getMusicController().getAlbumId())) {
				activity.albumId = activity.service.getMusicController().getAlbumId();
				
				if (activity.albumId == null) {
					ImageView albumArtImageView = (ImageView) activity.findViewById(R.id.AlbumArt);	
		    		albumArtImageView.setImageResource(0);          			
				} else {
					Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
					Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, activity.albumId.intValue());
					ContentResolver res = activity.getContentResolver();
					InputStream in;
					try {
						in = res.openInputStream(albumArtUri);
						ImageView albumArtImageView = (ImageView) activity.findViewById(R.id.AlbumArt);
						albumArtImageView.setImageBitmap(BitmapFactory.decodeStream(in));
						in.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						// An album without art shows none, not the previous album's.
						((ImageView) activity.findViewById(R.id.AlbumArt)).setImageResource(0);
					}
				}
			}
			
			SeekBar seekBar = (SeekBar) activity.findViewById(R.id.SongProgress);
			seekBar.setOnSeekBarChangeListener(activity);
			// Both the maximum and the progress are in milliseconds, taken from the player's
			// duration and position.
			seekBar.setMax(activity.service.getMusicController().getDuration());
			// While the user is dragging the bar, its progress is not overwritten.
			if (!activity.seeking) {
				seekBar.setProgress(activity.service.getMusicController().getPosition());
			}
			
			int pos = activity.service.getMusicController().getPosition();
			int rem = activity.service.getMusicController().getDuration() - activity.service.getMusicController().getPosition();
			
			// Values above 999999999 ms are shown as zero.
			if (pos > 999999999) {
				pos = 0;
			}
			if (rem > 999999999) {
				rem = 0;
			}
			
			TextView timeElapsed = (TextView) activity.findViewById(R.id.TimeElapsed);
			// Example: pos 125000 ms gives minutes 125000 / 60000 = 2, and seconds (125000 / 1000)
			// % 60 = 5 passed to formatTwoDigits.
			timeElapsed.setText((pos / 60000) + ":" + NowPlayingActivity.formatTwoDigits((pos / 1000) % 60));
			TextView timeRemaining = (TextView) activity.findViewById(R.id.TimeRemaining);
			timeRemaining.setText("-" + (rem / 60000) + ":" + NowPlayingActivity.formatTwoDigits((rem / 1000) % 60));
			
			NowPlayingActivity.updatePlayPauseButton(activity);
			
			// Removing first keeps a single pending tick even when onResume or the service
			// connection has queued another one.
			activity.handler.removeMessages(0);
			activity.handler.sendMessageAtTime(
					Message.obtain(activity.handler, 0),
					SystemClock.uptimeMillis() + 1000);
		}
	}
}
