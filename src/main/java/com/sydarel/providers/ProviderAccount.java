/*
 * Holds one row of the providers table: provider type, user identity, OAuth access token and
 * secret, four provider-specific extra ids and four option strings. load copies a positioned
 * Cursor row into the fields by column name, and ProviderStore writes the fields back.
 */
package com.sydarel.providers;

import android.database.Cursor;

public final class ProviderAccount {
	public long rowId;
	public int providerType;
	public String userId;
	public String userName;
	String accessToken;
	String tokenSecret;
	public String imageUrl;
	/**
	 * Used as the polling watermark: the newest Gmail entry id, LinkedIn timestamp or Reader
	 * published date seen.
	 */
	String extraId1;
	String extraId2;
	String extraId3;
	String extraId4;
	public String option1;
	public String option2;
	public String option3;
	public String option4;
	public boolean active = true;

	public final void load(Cursor cursor) {
		rowId = cursor.getInt(cursor.getColumnIndex("id"));
		providerType = cursor.getInt(cursor.getColumnIndex("providerType"));
		userId = cursor.getString(cursor.getColumnIndex("userId"));
		userName = cursor.getString(cursor.getColumnIndex("userName"));
		accessToken = cursor.getString(cursor.getColumnIndex("accessToken"));
		tokenSecret = cursor.getString(cursor.getColumnIndex("tokenSecret"));
		imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
		extraId1 = cursor.getString(cursor.getColumnIndex("id1"));
		extraId2 = cursor.getString(cursor.getColumnIndex("id2"));
		extraId3 = cursor.getString(cursor.getColumnIndex("id3"));
		extraId4 = cursor.getString(cursor.getColumnIndex("id4"));
		option1 = cursor.getString(cursor.getColumnIndex("option1"));
		option2 = cursor.getString(cursor.getColumnIndex("option2"));
		option3 = cursor.getString(cursor.getColumnIndex("option3"));
		option4 = cursor.getString(cursor.getColumnIndex("option4"));
		String s = cursor.getString(cursor.getColumnIndex("active"));
		// A null active column counts as active; otherwise only the string "1" does, so "0" or
		// "true" both give false.
		active = s == null ? true : "1".equals(s);
	}
}
