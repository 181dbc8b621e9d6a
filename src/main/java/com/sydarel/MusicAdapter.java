/*
 * List adapter with four fixed rows followed by one row per playlist in the cursor. Positions 0 to
 * 3 inflate fixed layouts, and later positions show the name column of cursor row position − 4. A
 * fresh view is inflated on every call. Without a cursor only the four fixed rows exist.
 */
package com.sydarel;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class MusicAdapter extends BaseAdapter {
	public MusicAdapter(Context context) {
		this.context = context;
		this.imageCache = ImageCache.getInstance();
	}
		
	private Context context;
	ImageCache imageCache;
	Cursor cursor;
	
	/**
	 * Moves the cursor to position exactly as given, with no offset of 4, and parses its _id
	 * column as an integer. Returns null when no cursor is set.
	 */
	public final Integer getPlaylistId(int position) {
		if (cursor == null) {
			return null;
		}
		cursor.moveToPosition(position);
		return Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id")));
	}
	
	public final void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	@Override
	public final int getCount() {
		if (cursor == null) {
			return 4;
		}
		// Example: a cursor with 3 playlists gives 7 rows.
		return cursor.getCount() + 4;
	}
	
	@Override
	public final Object getItem(int position) {
		return position;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View view, ViewGroup viewGroup) {
		switch (position) {
		case 0:
			return LayoutInflater.from(context).inflate(R.layout.music_title_sources_adapter, viewGroup, false);
		case 1:
			return LayoutInflater.from(context).inflate(R.layout.music_favorites_adapter, viewGroup, false);
		case 2:
			return LayoutInflater.from(context).inflate(R.layout.music_all_adapter, viewGroup, false);
		case 3:
			return LayoutInflater.from(context).inflate(R.layout.music_title_playlists_adapter, viewGroup, false);
		default:
			View row = LayoutInflater.from(context)
					.inflate(R.layout.music_playlist_adapter, viewGroup, false);
			// Example: adapter position 5 reads cursor row 1.
			position -= 4;
			
			String playlistName;
			// Without a cursor the row's text is set to null.
			if (cursor == null) {
				playlistName = null;
			} else {
				cursor.moveToPosition(position);
				playlistName = cursor.getString(cursor.getColumnIndex("name"));
			}
			
			TextView textView = (TextView) row.findViewById(R.id.Text);
			textView.setText(playlistName);
			return row;
		}
	}
}
