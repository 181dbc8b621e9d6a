/*
 * Holds one stored update row; readFromCursor fills it from the cursor's current row, and the
 * adapter, the update store and the list screen pass it around.
 */
package com.sydarel;

import android.database.Cursor;

public final class Update {

	long id;
	
	public int providerType;
	
	public int priority = 0;
	
	public String userId;
	
	public String userName;
	
	public String message;

	public long timeStamp;
	
	public String imageUrl;
	
	boolean read;

	public Update() {
	}

	/**
	 * Columns are found by name, so their order in the query does not matter; the cursor must
	 * already be on a row.
	 */
	public final void readFromCursor(final Cursor cursor) {	
		id = cursor.getInt(cursor.getColumnIndex("id"));
		providerType = cursor.getInt(cursor.getColumnIndex("providerType"));
		priority = cursor.getInt(cursor.getColumnIndex("priority"));
		userId = cursor.getString(cursor.getColumnIndex("userId"));
		userName = cursor.getString(cursor.getColumnIndex("userName"));
		
		message = cursor.getString(cursor.getColumnIndex("message"));
		
		// The read flag is stored as an integer, and any nonzero value counts as read.
		read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
		timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
		
		imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
	}	
	
	@Override
	public final String toString() {
		
		return "Update [userId=" + userId + ", userName=" + userName + ", text="
				+ message + ", timeStamp=" + timeStamp + ", read="
				+ read + "]";
	}	
}
