/*
 * Fetches the user's news feed from the Facebook Graph API through the SDK's Facebook client and
 * turns each post that has a message into an Update. getUpdates puts the account's access token on
 * the shared client and asks /me/home for posts newer than the account's stored time. It parses
 * each post with parseStatus, which reads times through the shared dateFormat, and writes the
 * newest post's time back into the account for the next call. The constructor makes dateFormat
 * lenient before any parsing takes place.
 */
package com.sydarel.providers;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.facebook.android.Facebook;
import com.sydarel.Update;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookProvider {

	final String appId="YOUR_FACEBOOK_APP_ID";
	Facebook facebook = new Facebook(appId);
	
	HttpClient httpClient = new DefaultHttpClient();

	
	public FacebookProvider() {
		// With lenient parsing, out-of-range fields roll over into the next unit instead of
		// throwing ParseException.
		dateFormat.setLenient(true);
	}
	
	/**
	 * An optional "to" adds the first recipient's name in parentheses, e.g. "(Name) text". userId
	 * and userName both take "from.name".
	 */
	private Update parseStatus(JSONObject jsonStatus) throws ParseException, JSONException {
		JSONObject jsonFrom = jsonStatus.getJSONObject("from");
		
		Update update=new Update();
		// If "to" is present but its data array is empty, getJSONObject(0) throws JSONException.
		// getUpdates catches it, which ends the loop for that fetch.
		update.message = (jsonStatus.has("to") ? "("+jsonStatus.getJSONObject("to").getJSONArray("data").getJSONObject(0).getString("name")+") " : "");
		// Html.fromHtml decodes entities, so "hi &amp; all" is stored as "hi & all".
		update.message += (jsonStatus.has("message") ? Html.fromHtml(jsonStatus.getString("message")).toString() : "");
		update.userId=jsonFrom.getString("name");
		update.userName=jsonFrom.getString("name");
		
		// A created_time that cannot be parsed throws ParseException out of here and stops the
		// rest of the fetch.
		update.timeStamp=dateFormat.parse(jsonStatus.getString("created_time")).getTime();
		// The avatar address is built from the sender's numeric id, not from the name that is
		// stored as userId.
		update.imageUrl="http://graph.facebook.com/"+jsonFrom.getString("id")+"/picture";
		// Facebook provider type
		update.providerType=2;
		update.priority=10;
		
		return update;
	}
	
	/**
	 * For parsing, 'z' also accepts an RFC 822 offset, e.g. "2011-01-01T10:00:00+0000".
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
	
	/**
	 * extraId1 stores the newest timestamp in milliseconds and is sent as "since" in seconds, e.g.
	 * "1300000000000" becomes 1300000000. account is changed in place. On failure, the updates
	 * read so far are returned.
	 */
	public ArrayList getUpdates(ProviderAccount account) {
		Log.d("FacebookProvider", "getUpdates()");
		
		ArrayList updates=new ArrayList();
		
		facebook.setAccessToken(account.accessToken);
		try {
			
			Bundle params=new Bundle();
			if (account.extraId1!=null) {
				params.putString("since", String.valueOf(Long.valueOf(account.extraId1)/1000));
			}
			String response=facebook.request("/me/home", params);
			JSONObject responseJson=new JSONObject(response);

			JSONArray jsonStatuses=responseJson.getJSONArray("data");
			for (int i=0; i<jsonStatuses.length(); i++) {
				JSONObject jsonStatus=jsonStatuses.getJSONObject(i);
				// Posts without a message are not stored, though item 0 still sets the stored time
				// below.
				if (jsonStatus.has("message"))
					updates.add(parseStatus(jsonStatus));
				// Item 0 is taken as the newest. Its time is stored even when it has no message.
				if (i==0) {
					// store time stamp of latest status update
					account.extraId1=String.valueOf(parseStatus(jsonStatus).timeStamp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return updates;
	}
	

}
