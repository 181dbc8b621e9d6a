/*
 * Reads and writes ProviderAccount rows in the providers SQLite table and maps integer provider
 * type codes to name, description and icon resources. loadAll builds every account through
 * ProviderAccount.load, and insert stores a new account and records its row id. update rewrites
 * every column except active, while setActive and hasActiveProvider handle the active flag, where
 * null counts as active. Type codes run from 1 to 8; GmailProvider, ReaderProvider and
 * LinkedInProvider assign 3, 5 and 6.
 */
package com.sydarel.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sydarel.R;

import java.util.ArrayList;

public final class ProviderStore {
	public static String logTag = "Providers";

	/**
	 * No ordering is given, so rows come back in whatever order the query returns; the cursor is
	 * closed after all rows are copied.
	 */
	public static ArrayList loadAll(SQLiteDatabase database) {
		ArrayList providers = new ArrayList();
		Cursor cursor = database.query("providers", null, null, null, null, null, null);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ProviderAccount provider = new ProviderAccount();
			provider.load(cursor);
			providers.add(provider);
		}

		cursor.close();
		return providers;
	}
	
	public static void insert(ProviderAccount provider, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("providerType", provider.providerType);
		values.put("userId", provider.userId);
		values.put("userName", provider.userName);
		values.put("accessToken", provider.accessToken);
		values.put("tokenSecret", provider.tokenSecret);
		values.put("imageUrl", provider.imageUrl);
		values.put("id1", provider.extraId1);
		values.put("id2", provider.extraId2);
		values.put("id3", provider.extraId3);
		values.put("id4", provider.extraId4);
		values.put("option1", provider.option1);
		values.put("option2", provider.option2);
		values.put("option3", provider.option3);
		values.put("option4", provider.option4);
		values.put("active", provider.active);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
		// value becomes the rowId that update, delete and setActive match on.
		provider.rowId = database.insert("providers", null, values);
	}
	
	public static void update(ProviderAccount provider, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("providerType", provider.providerType);
		values.put("userId", provider.userId);
		values.put("userName", provider.userName);
		values.put("accessToken", provider.accessToken);
		values.put("tokenSecret", provider.tokenSecret);
		values.put("imageUrl", provider.imageUrl);
		values.put("id1", provider.extraId1);
		values.put("id2", provider.extraId2);
		values.put("id3", provider.extraId3);
		values.put("id4", provider.extraId4);
		values.put("option1", provider.option1);
		values.put("option2", provider.option2);
		values.put("option3", provider.option3);
		values.put("option4", provider.option4);
		// active is not among the values, so changing it on the account and calling update has no
		// effect; setActive is how the flag changes.
		database.update("providers", values, "id=" + provider.rowId, null);
	}
	
	public static void delete(ProviderAccount account, SQLiteDatabase database) {
        // Matches on rowId, so an account whose insert failed (rowId -1) deletes no row.
        String sql = "delete from providers where id=" + account.rowId;
        database.execSQL(sql);
	}
	
	public static boolean setActive(long id, boolean active, SQLiteDatabase database) {
		// Stores '1' or '0', which both load and hasActiveProvider read as the flag. With a null
		// database no SQL runs and false is returned.
		String sql = "update providers set active='" + (active ? 1 : 0) + "' where id=" + id;
		Log.d(logTag, sql);
		if (database != null) {
            database.execSQL(sql);
            return true;
        } else {
            return false;
        }
	}

	public static boolean hasActiveProvider(int type, SQLiteDatabase database) {
		boolean result = false;
		if (database != null) {
			// A row counts as active when the column is null or equals 1, the same rule
			// ProviderAccount.load applies.
			Cursor cursor = database.query("providers", null, "providerType=" + type + " and (active is null or active=1)", null, null, null, null);
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.close();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Any code outside 1 to 8 falls through the switch and returns 0, which is not a valid
	 * resource id; the two lookups below behave the same way.
	 */
	public static int getNameResId(int providerType) {
		int resId = 0;
		switch (providerType) {
		case 1:
			resId = R.string.provider_twitter;
			break;

		case 2:
			resId = R.string.provider_facebook;
			break;

		case 3:
			resId = R.string.provider_gmail;
			break;

		case 4:
			resId = R.string.provider_sms;
			break;

		case 5:
			resId = R.string.provider_reader;
			break;

		case 6:
			resId = R.string.provider_linkedin;
			break;

		case 7:
			resId = R.string.provider_time;
			break;

		case 8:
			resId = R.string.provider_rss;
			break;

		}
		return resId;
	}
	
	/**
	 * Uses the same code mapping as getNameResId and returns the matching description string.
	 */
	public static int getDescriptionResId(int providerType) {
		int resId = 0;
		switch (providerType) {
		case 1:
			resId = R.string.provider_twitter_description;
			break;

		case 2:
			resId = R.string.provider_facebook_description;
			break;

		case 3:
			resId = R.string.provider_gmail_description;
			break;

		case 4:
			resId = R.string.provider_sms_description;
			break;

		case 5:
			resId = R.string.provider_reader_description;
			break;

		case 6:
			resId = R.string.provider_linkedin_description;
			break;

		case 7:
			resId = R.string.provider_time_description;
			break;

		case 8:
			resId = R.string.provider_rss_description;
			break;

		}
		return resId;
	}
	
	/**
	 * The same mapping again for drawables; for example, type 6 gives R.drawable.linkedin.
	 */
	public static int getIconResId(int providerType) {
		int resId = 0;
		switch (providerType) {
		case 1:
			resId = R.drawable.twitter;
			break;

		case 2:
			resId = R.drawable.facebook;
			break;

		case 3:
			resId = R.drawable.gmail;
			break;

		case 4:
			resId = R.drawable.sms;
			break;

		case 5:
			resId = R.drawable.reader;
			break;

		case 6:
			resId = R.drawable.linkedin;
			break;

		case 7:
			resId = R.drawable.time;
			break;

		case 8:
			resId = R.drawable.rss;
			break;

		}

		return resId;
	}
	
}
