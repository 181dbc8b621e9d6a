/*
 * Creates and migrates the app's SQLite database "radiome.db" at schema version 4.
 * SQLiteOpenHelper calls onCreate for a new database, which runs the bundled initdb.sql script one
 * line per statement, and calls onUpgrade for an older one, which adds columns step by step. A new
 * install never passes through onUpgrade, so the script must build the version 4 schema on its
 * own.
 */
package com.sydarel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Kept so onCreate can open the SQL script from the app's assets.
	 */
	Context context;
	
	public DatabaseHelper(final Context context) {
		super(context, "radiome.db", null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {			
		Log.d("DbHelper", "Creating database...");	
		
		
		InputStream is;
		
		InputStreamReader isr;
		
		BufferedReader br;
				
        try {
            is = context.getAssets().open("initdb.sql");
            
                isr = new InputStreamReader(is);
                // Each line must hold one whole statement, because each line goes to execSQL
                // separately and a statement split over lines would be sent in pieces.
                br = new BufferedReader(isr, 16384);
                String line;
                // each line of the script is one SQL statement
                while ((line = br.readLine()) != null) {
                	db.execSQL(line);
                }
                br.close();
        } catch (java.io.FileNotFoundException fnfe) {
        	fnfe.printStackTrace();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }		
        
		Log.d("DbHelper", "Database created...");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DbHelper", String.format("onUpgrade from %s to %s", oldVersion, newVersion));
		
		// upgrade to version 2
		if (oldVersion <= 1) {
			String sql = "alter table updates add column priority integer";
			db.execSQL(sql);
		}
		
		// upgrade to version 3
		if (oldVersion <= 2) {
			String sql = "alter table providers add column active boolean";
			db.execSQL(sql);
		}
		
		// upgrade to version 4
		if (oldVersion <= 3) {
			String sql;
			
			sql = "alter table providers add column id4 text";
			db.execSQL(sql);
			
			sql = "alter table providers add column option4 text";
			db.execSQL(sql);			
		}
	}	
}
