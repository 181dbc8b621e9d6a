package com.sydarel;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stores provider updates in the SQLite database.
 * 
 */
public final class UpdateManager {	
	
	public static String logTag = "Updates";
	
	/**
	 * Updates older than this many minutes are deleted when new updates are saved.
	 */
	private long retentionMinutes = 120;
	
	/**
	 * Marks as read only the updates with priority 30.
	 */
	public static void markUpdatesAsRead(final SQLiteDatabase db) {
		Log.d(UpdateManager.logTag, "markUpdatesAsRead(30)");
		
		// mark as read
		db.execSQL("update updates set read=1 where priority=30");
	}
	
	/**
	 * Changes both the in-memory flag and the stored row with the same id.
	 */
	public static void markUpdateAsRead(final Update update, final SQLiteDatabase db) {
		Log.d(UpdateManager.logTag, "markUpdateAsRead(" + update.id + ")");
		
		update.read = true;
		
		// mark update as read in database 
		db.execSQL("update updates set read=1 where id=" + update.id);
	}
	
	public static void deleteAllUpdates(final SQLiteDatabase db) {
		db.execSQL("delete from updates");
	}	
	
	public static void deleteUpdate(final Update update, final SQLiteDatabase db) {
		// delete update from database 
		db.execSQL("delete from updates where id=" + update.id);
	}
	
	public static void markAllAsRead(final SQLiteDatabase db) {
		db.execSQL("update updates set read=1");
	}
	
	public static void markAllAsUnread(final SQLiteDatabase db) {
		db.execSQL("update updates set read=0");
	}	
	
	/**
	 * Retrieves next unread update
	 * 
	 * @return unread update or null, if no content is present
	 */
	public static Update getNextUnread(final SQLiteDatabase db) {
		
		if (db == null) {
			return null;
		}
		
		// Unread rows are sorted by ascending priority, then oldest timestamp first. The first row
		// is the one returned.
		Cursor cursor = db.query("updates", null, "read=0", null, null, null, "priority, timeStamp");
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		     	
		// otherwise return top unread update  
		Update update = new Update();
		update.readFromCursor(cursor);		
		cursor.close();		
		
		return update;
	}
	
	/**
	 * The value is in minutes and is applied by the next saveUpdates call.
	 */
	public final void setRetentionMinutes(final int retentionMinutes) {
		this.retentionMinutes = retentionMinutes;
	}

	/**
	 * Stores given list of updates into SQLite database.
	 * 
	 * @param context context
	 * @param list list to save
	 * @param db database to save updates to
	 */	
	public final void saveUpdates(final Context context, final ArrayList list, final SQLiteDatabase db) {
		if (list != null) {
			Iterator i = list.iterator();
		
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			while (i.hasNext()) {
				Update update = (Update) i.next();
				
				// The duplicate check is on by default. An update whose message exactly equals a
				// stored message is skipped. Single quotes are doubled to fit the SQL literal, so
				// it's becomes 'it''s'. The message must not be null.
				if (preferences.getBoolean("avoid_duplicate_updates", true)) {
					Cursor cursor = db.query("updates", null, "message='" 
							+ update.message.replace("'", "''") + "'", null, null, null, null);
					
					if (cursor.getCount() > 0) {
						Log.d(UpdateManager.logTag, "Discarding duplicated update: " + update.message);
						
						cursor.close();
						continue;
					}
					
					cursor.close();
				}				
				
				// save update into database
				ContentValues cv = new ContentValues();
				cv.put("providerType", update.providerType);					
				cv.put("userId", update.userId);
				cv.put("userName", update.userName);
				
				cv.put("message", update.message);
				cv.put("timeStamp", update.timeStamp);
				cv.put("read", update.read);
				
				cv.put("imageUrl", update.imageUrl);
				
				cv.put("priority", update.priority);
								
				db.insert("updates", null, cv);
			}
			
			// delete too old updates
			db.execSQL("delete from updates where timeStamp < " + (System.currentTimeMillis() - (retentionMinutes * 60000)));
		}	
	}
}
