/*
 * Plays songs from a MediaStore query using one MediaPlayer: all audio, the favorites, or the
 * members of one playlist. playlistId and songNumber select the song. playCurrent runs the query,
 * picks a row (random when shuffling, otherwise wrapped into range), records artist, title, album
 * and audio ids, restarts the player, and saves state to the default shared preferences.
 * Completion of a song calls playNext, so playback continues through the list. Favorites are audio
 * ids stored as one comma-separated string.
 */
package com.sydarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

public final class MusicPlayer implements MediaPlayer.OnCompletionListener {

	public static String TAG = "MusicPlayer";
    Context context;
    MediaPlayer mediaPlayer;
    ArrayList<Integer> favorites;
    String artist;
    String title;
    /**
     * -1 selects all audio, -2 the favorites, and any other value a playlist id. playCurrent does
     * nothing while it is null.
     */
    Integer playlistId;
    /**
     * Row index into the song cursor. playNext and playPrevious can move it out of range, and
     * playCurrent wraps it back.
     */
    Integer songNumber;
    Integer albumId;
    Integer audioId;
    boolean shuffle = false;
    /**
     * Set only when setPaused actually paused a playing player. While it is true, playCurrent
     * prepares new songs without starting them.
     */
    boolean paused = false;
    
    public MusicPlayer(Context context) {
    	this.context = context;
        mediaPlayer = new MediaPlayer();
        
        mediaPlayer.setOnCompletionListener(this);
        
        favorites = new ArrayList<Integer>();
        
        loadPreferences();
    }
    
    /**
     * Each saved token must parse as an integer, or Integer.valueOf throws. Missing values default
     * to -1 for both the playlist id and the song number.
     */
    private void loadPreferences() {
    	String favs;
    	Log.d(TAG, "loadPreferences");
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	favs = preferences.getString("music_favorites", "");

    	StringTokenizer st = new StringTokenizer(favs, ",");
    	favorites.clear();
    	while (st.hasMoreTokens()) {
    		favorites.add(Integer.valueOf(st.nextToken()));
    	}
    	
    	playlistId = preferences.getInt("music_playlist_id", -1);
    	songNumber = preferences.getInt("music_song_number", -1);
    }
    
    private void savePreferences() {
    	Log.d(TAG, "savePreferences");
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = preferences.edit();
    	
    	String favoritesString = favoritesToString();
    	
    	editor.putString("music_favorites", favoritesString);
    	editor.putInt("music_playlist_id", playlistId);
    	editor.putInt("music_song_number", songNumber);
    	editor.commit();
    }

    /**
     * Example: favorites [12, 40] give "12,40", and an empty list gives "".
     */
    private String favoritesToString() {
        StringBuffer favsString = new StringBuffer();
    	for (Integer favorite : favorites) {
            if (favsString.length() > 0) {
              favsString.append(",");
            }

            favsString.append(favorite);
    	}
    	
    	return favsString.toString();
    }
    
    /**
     * While shuffling, playCurrent picks a random row, so the index is not advanced.
     */
    public final void playNext() {
    	if (!shuffle) {
    		songNumber++;
    	}
    	
    	playCurrent();
    }
    
    public final void seekTo(int msec) {
    	mediaPlayer.seekTo(msec);
    }
    
    /**
     * Turns shuffle on, so the current songNumber is ignored and a random row plays.
     */
    public final void playPlaylist(Integer playlistId) {
    	this.playlistId = playlistId;
    	shuffle = true;
    	
    	playCurrent();
    }

    /**
     * Turns shuffle off so the given row number is used, wrapped if out of range.
     */
    public final void playSong(Integer playlistId, Integer songNumber) {
    	shuffle = false;
    	this.playlistId = playlistId;
    	this.songNumber = songNumber;
    	
    	playCurrent();
    }
    
    public final void setPaused(boolean pause) {
    	if (pause) {
    		if (mediaPlayer.isPlaying()) {
    			mediaPlayer.pause();
    			paused = true;
    		}
    	} else {
    		// Starts the player again only if setPaused(true) paused it, so resuming never starts
    		// a player that was already stopped.
    		if (paused) {
    			mediaPlayer.start();
    		}
    		
    		paused = false;
    	}
    }
    
    /**
     * Chooses one of three queries by id, each sorted by track. The playlist query keeps only rows
     * whose IS_MUSIC is non-zero and reads the song id from AUDIO_ID instead of _ID.
     */
    public final Cursor getSongCursor(Integer playlistId) {
    	Cursor cursor = null;
    	
		if (playlistId == -1) {
    		cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID},
							null, null, MediaStore.Audio.AudioColumns.TRACK);
    	} else if (playlistId == -2) {    		
    		cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID},
							MediaStore.Audio.Media._ID + " in (" + favoritesToString() + ")", 
							null, MediaStore.Audio.AudioColumns.TRACK);    	
    	} else {	    	
    		cursor = context.getContentResolver().query(
					MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), 
							new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID, 
									MediaStore.Audio.Playlists.Members.ARTIST, 
									MediaStore.Audio.Playlists.Members.TITLE, 
									MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Media.ALBUM_ID},
									MediaStore.Audio.Playlists.Members.IS_MUSIC + " != 0 ", null,
									MediaStore.Audio.AudioColumns.TRACK);
    	}
    	
    	return cursor;
    }
	
    public final void playPrevious() {
    	if (!shuffle) {
    		songNumber--;
    	}
    	
    	playCurrent();    	
    }
    
    public final void playCurrent() {
    	Log.d(TAG, "platNextSong(), songNumber=" + songNumber);
    	
    	if (playlistId == null) {
    		return;
    	}
    	
    	Cursor cursor = getSongCursor(playlistId);
		Integer numItems = cursor.getCount(); 
			
		String path;
		
		if (numItems > 0) {
			// Seeded from the current time on each call.
			Random r = new Random(System.currentTimeMillis());
			
			if (shuffle) {
				double d = r.nextDouble();
				d = d * numItems;
				// Example: 10 items and nextDouble 0.73 give 7.3, which floors to row 7.
				songNumber = (int) Math.floor(d);
			}
			
			// Wraps in both directions: with 10 items, 10 becomes 0 and -1 becomes 9.
			if (songNumber >= numItems) {
				songNumber = 0;
			}
			if (songNumber < 0) {
				songNumber = numItems - 1;
			}
			if (songNumber < 0) {
				songNumber = 0;
			}
			
			cursor.moveToPosition(songNumber);
			artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			
			// Playlist member rows carry the song id in AUDIO_ID, and media rows carry it in _ID.
			if (playlistId >= 0) {
				audioId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
			} else {
				audioId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			}
			path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));

			Log.d(TAG, "paused=" + paused);
			
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// reset returns the player to its idle state so setDataSource accepts the new
				// path. A failure here is printed and leaves the song unplayed.
				mediaPlayer.reset();
	        	mediaPlayer.setDataSource(context, Uri.parse(path));
	        	mediaPlayer.prepare();
	        	if (!paused) {
	        		mediaPlayer.start();
	        	}
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
		
		// State is saved even when the query returned no rows, which records playlistId and
		// songNumber unchanged.
		cursor.close();
		
		savePreferences();
    }
    
    public final Cursor queryPlaylists() {
    	return context.getContentResolver().query(
    			MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] {"_id", "name"}, null, null, "name");
    }
    
    public final boolean isFavorite() {
    	// True when the current song's audio id is in the favorites list.
    	return favorites.contains(audioId);
    }
    
    public final void toggleFavorite() {
    	if (favorites.contains(audioId)) {
    		// audioId is an Integer, so this calls List.remove(Object) and removes by value, not
    		// by index.
    		favorites.remove(audioId);
    	} else if (audioId != null) {
    		favorites.add(audioId);
    	}
    	savePreferences();
    }
    
    /**
     * After this the player field is null, so any further call that uses it fails.
     */
    public final void release() {
    	if (mediaPlayer.isPlaying()) {
    		mediaPlayer.stop();
    	}
    	mediaPlayer.release();
    	mediaPlayer = null;
    	context = null;
    }
    
    public final String getArtist() {
    	return artist;
    }

    public final String getTitle() {
    	return title;
    }

    public final Integer getAlbumId() {
    	return albumId;
    }
    
    public final int getDuration() {
    	return mediaPlayer.getDuration();
    }
    
    public final int getPosition() {
    	return mediaPlayer.getCurrentPosition();
    }
    
	@Override
	public final void onCompletion(MediaPlayer mp) {
		playNext();
	}
}
