/*
 * List adapter that shows the artist and title of each row of a song cursor supplied through
 * setCursor. A null or closed cursor makes the list report zero rows, and any row drawn in that
 * state gets null texts. Rows reuse convertView when one is given and otherwise inflate
 * song_adapter.
 */
package com.sydarel;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SongsAdapter extends BaseAdapter {
    
    /**
     * Never closed here; SongsUpdateHandler closes the old cursor before it installs a new one.
     */
    Cursor cursor;
    private Context context;
    
    public SongsAdapter(Context context) {
        this.context = context;
    }
    
    public final void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }
    
    @Override
    public final int getCount() {
        return (cursor != null) && !cursor.isClosed() ? cursor.getCount() : 0;
    }
    
    @Override
    public final Object getItem(int position) {
        // The item and the id are both just the row position, so callers that need song data must
        // read the cursor at that position.
        return position;
    }
    
    @Override
    public final long getItemId(int position) {
        return position;
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {        
        final LinearLayout view = (convertView != null) ? (LinearLayout) convertView :
            (LinearLayout) LayoutInflater.from(context).inflate(R.layout.song_adapter, parent, false);
        
        final String artist;
        
        if ((cursor != null) && !cursor.isClosed()) {
            // The cursor is moved again before each column read, and each column is looked up by
            // name every time.
            cursor.moveToPosition(position);
            artist = cursor.getString(cursor.getColumnIndex("artist"));
        } else {
            artist = null;
        }
        
        final TextView artistText = (TextView) view.findViewById(R.id.Artist);
        artistText.setText(artist);
        
        final String title;
        
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.moveToPosition(position);
            title = cursor.getString(cursor.getColumnIndex("title"));
        } else {
            title = null;
        }
        
        final TextView titleText = (TextView) view.findViewById(R.id.Title);
        titleText.setText(title);
        return view;
    }
}
