/*
 * Authorizes a LinkedIn account with OAuth 1.0a and polls its network-update stream into Update
 * objects. startAuthorization obtains a request token, stores it in default shared preferences and
 * opens WebViewActivity on the authorization URL. finishAuthorization restores that token and
 * swaps the callback verifier for an access token and secret kept on the ProviderAccount.
 * loadProfile then fills in the display name and picture, and getUpdates fetches updates after the
 * timestamp saved in account.extraId1, keeping only person updates that carry a current status.
 */
package com.sydarel.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import com.sydarel.WebViewActivity;
import com.sydarel.Update;
import com.sydarel.AppUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LinkedInProvider {
	OAuthConsumer consumer;
	OAuthProvider oauthProvider;
	HttpClient client;
	int pageSize = 10;
	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
	/**
	 * Callback URL that the authorization page redirects to in order to return into the app.
	 */
	public static String providerUrl = "radiome://linkedin";

	public LinkedInProvider() {
		consumer = new CommonsHttpOAuthConsumer("YOUR_LINKEDIN_CONSUMER_KEY", "YOUR_LINKEDIN_CONSUMER_SECRET");
		oauthProvider = new CommonsHttpOAuthProvider("https://api.linkedin.com/uas/oauth/requestToken",
				"https://api.linkedin.com/uas/oauth/accessToken",
				"https://api.linkedin.com/uas/oauth/authorize");
		client = new DefaultHttpClient();
		dateFormat.setLenient(true);
		// Set once here, so every access-token exchange sends the verifier; the Gmail and Reader
		// providers set this in finishAuthorization instead.
		oauthProvider.setOAuth10a(true);
	}
	
	/**
	 * Returns the whole response body as a string, converted by AppUtils.convertStreamToString, or
	 * null if any step throws. Each call builds its own DefaultHttpClient rather than using the
	 * client field.
	 */
	private String httpRequest(ProviderAccount account, String url) {
		Log.d("LinkedInProvider", "httpRequest(" + url + ")");
		HttpResponse response = null;
		HttpEntity entity = null;
		InputStream is = null;
		String s = null;
		try {
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			// The shared consumer is given this account's token on every call, and this must
			// happen before sign().
			consumer.setTokenWithSecret(account.accessToken, account.tokenSecret);
			consumer.sign(request);
			response = client.execute(request);
			entity = response.getEntity();
			is =  entity.getContent();
			s = AppUtils.convertStreamToString(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public final ArrayList getUpdates(ProviderAccount account) {
		Log.d("LinkedInProvider", "getUpdates()");
		ArrayList results = new ArrayList();
		try { 
			// With no saved watermark the after parameter is left out and up to 100 of the newest
			// updates are requested; with extraId1 "T" the query ends in "&after=T".
			String s = httpRequest(account, "https://api.linkedin.com/v1/people/~/network/updates?count=100&format=json"+ 
					(account.extraId1 == null ? "" : "&after=" + account.extraId1));
			if (s != null){
				JSONObject json = new JSONObject(s);
				if (json.has("values")){
					JSONArray jsona = json.getJSONArray("values");
					for (int i = 0; i < jsona.length(); i++){
						JSONObject item = jsona.getJSONObject(i);
						// a company or group update carries no person
						JSONObject obj = item.getJSONObject("updateContent").optJSONObject("person");
						Update update = null;
						if (obj == null || !obj.has("currentStatus")) {		
							// ignore
						} else { 
							update = new Update();
							// Html.fromHtml turns markup and entities in the status into plain
							// text.
							update.message = Html.fromHtml(obj.getString("currentStatus")).toString();
							update.userId = obj.getString("firstName");
							update.userName = obj.getString("firstName") + " " + obj.getString("lastName");
							// timestamp is parsed as a long; a non-numeric value also ends the
							// loop through the catch.
							update.timeStamp = Long.valueOf(item.getString("timestamp"));
							if (obj.has("pictureUrl"))
								update.imageUrl = obj.getString("pictureUrl");
							update.providerType = 6;
							update.priority = 15;
						}
						if (update != null) results.add(update);
						// The first item's timestamp becomes the next watermark even when that
						// item was ignored, so the order of values decides what the next poll asks
						// for.
						if (i == 0) {
							account.extraId1 = jsona.getJSONObject(i).getString("timestamp");
						}
					}
				}
			}

		} catch (Exception e) { 
			e.printStackTrace();
		}
		return results; 
	}
	
	public final void startAuthorization(Context ctx) throws OAuthException
	{
		String tempToken = oauthProvider.retrieveRequestToken(consumer, providerUrl);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString("token", consumer.getToken());
		editor.putString("tokenSecret", consumer.getTokenSecret());
		editor.commit();

		Intent intent = new Intent(ctx, WebViewActivity.class);
		intent.putExtra("url", tempToken);
		ctx.startActivity(intent);
	}

	/**
	 * Unlike the Gmail and Reader flows, this sets no user name or id; those are left for
	 * loadProfile, which needs the new tokens set here.
	 */
	public final void finishAuthorization(ProviderAccount account, String response, Context ctx) throws OAuthException
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		consumer.setTokenWithSecret(settings.getString("token", ""), settings.getString("tokenSecret", ""));
		oauthProvider.retrieveAccessToken(consumer, response);

		account.accessToken = consumer.getToken();
		account.tokenSecret = consumer.getTokenSecret();
		account.providerType = 6;
	}

	/**
	 * Requests only id, first-name, last-name and picture-url, and the JSON answer uses camel-case
	 * keys such as firstName. A missing lastName throws after userId is already set, leaving the
	 * account partly updated.
	 */
	public final void loadProfile(ProviderAccount account) {
		Log.d("LinkedInProvider", "getProfile()");
		try { 
			String s = httpRequest(account, "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,picture-url)?format=json");
			if (s != null){
				Log.d("LinkedInProvider", s);
				JSONObject json = new JSONObject(s);
				account.userId = json.getString("firstName");
				account.userName = json.getString("firstName") + " " + json.getString("lastName");
				if (json.has("pictureUrl"))
					account.imageUrl = json.getString("pictureUrl");
			}
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
	}

}
