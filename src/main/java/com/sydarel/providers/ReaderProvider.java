/*
 * Authorizes access to the Google Reader Atom feed with OAuth 1.0a and turns its recent entries
 * into Update objects. startAuthorization fetches a request token, saves it in default shared
 * preferences and opens WebViewActivity on the authorization URL. finishAuthorization restores
 * that token and trades the callback verifier for an access token and secret on the
 * ProviderAccount. getUpdates signs a feed request with those credentials and keeps the newest
 * entry's published date in account.extraId1, so later polls report only entries published after
 * it.
 */
package com.sydarel.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import com.sydarel.WebViewActivity;
import com.sydarel.Update;
import com.sydarel.feed.FeedEntry;
import com.sydarel.feed.FeedParser;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ReaderProvider {

	public static String providerUrl = "radiome://reader";
	OAuthConsumer consumer;
	OAuthProvider oauthProvider;

	/**
	 * Used both as the OAuth scope and as the URL that getUpdates polls.
	 */
	private static final String GOOGLE_READER_ATOM = "https://www.google.com/reader/atom/";

	public ReaderProvider() {
		consumer = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");

		try {
			oauthProvider = new CommonsHttpOAuthProvider("https://www.google.com/accounts/OAuthGetRequestToken?scope=" + URLEncoder.encode(GOOGLE_READER_ATOM, "utf-8"), 
					"https://www.google.com/accounts/OAuthGetAccessToken", 
					"https://www.google.com/accounts/OAuthAuthorizeToken?hd=default");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

	}

	/**
	 * Returns the signed response stream, or null when building, signing or executing the request
	 * throws; the caller is responsible for closing the stream.
	 */
	private InputStream httpRequest(ProviderAccount account, String url) {
		Log.d("ReaderProvider", "httpRequest(" + url + ")");
		HttpResponse response = null;
		HttpEntity entity = null;
		InputStream is = null;
		try {
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			consumer.setTokenWithSecret(account.accessToken, account.tokenSecret);
			consumer.sign(request);
			response = client.execute(request);
			entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	public final ArrayList getUpdates(ProviderAccount account) {
		Log.d("ReaderProvider", "getUpdates()");
		ArrayList results = new ArrayList();
		InputStream is = httpRequest(account, GOOGLE_READER_ATOM);
		if (is != null){
			FeedParser parser = new FeedParser();
			List<FeedEntry> entries = parser.parseFeed(is);
			
			// get last id
			String lastId = account.extraId1;
			// A missing or empty watermark becomes "0", so the first poll reports every entry with
			// a positive date.
			if (lastId == null || "".equals(lastId)) lastId = "0";

			boolean first = true;
			boolean newer;
			for (FeedEntry entry : entries) {
				long date = entry.getPublishedDate();

				// Only the first entry sets the watermark, so the feed is taken to list the newest
				// entry first; the comparisons below still use the lastId read before the loop.
				if (first) {
					// id = timestamp from most recent item
					account.extraId1 = String.valueOf(date);
					
					first = false;
				}
				
				// an unreadable last id counts every entry as newer
				newer = true;
				try {
					newer = (date > Long.valueOf(lastId));
				} catch (Exception e) {}
				if (newer) {
					
					Update update = new Update();
					// Type code 5 is the Reader entry in ProviderStore.
					update.providerType = 5;
					update.message = entry.getTitle() + " " + entry.getLink();
					String s = entry.getName();
					try {
						// The author is the text between the parentheses of the entry name, so
						// "foo (bar)" gives "bar". With no ")" substring throws and both fields
						// keep their defaults; with no "(" the text before ")" is used.
						update.userId =  s.substring(s.indexOf("(") + 1, s.indexOf(")"));
						update.userName =  s.substring(s.indexOf("(") + 1, s.indexOf(")"));
					} catch (Exception e) {}
					if ("author unknown".equals(update.userId)) update.userId = ""; // ignore unknown user
					if ("author unknown".equals(update.userName)) update.userName = ""; // ignore unknown user

					// This is the same published date that was compared against the watermark.
					update.timeStamp = entry.getPublishedDate();
					update.priority = 5;
					results.add(update);
				}

			}
		}
		
		return results;

	}
	
	public final void startAuthorization(Context ctx) throws OAuthException {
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
	 * response is the verifier, and setOAuth10a(true) makes the access-token request include it.
	 * userId and userName get fixed labels rather than values read from the feed.
	 */
	public final void finishAuthorization(ProviderAccount account, String response, Context ctx) throws OAuthException {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		consumer.setTokenWithSecret(settings.getString("token", ""), settings.getString("tokenSecret", ""));
		oauthProvider.setOAuth10a(true);
		oauthProvider.retrieveAccessToken(consumer, response);

		account.accessToken = consumer.getToken();
		account.tokenSecret = consumer.getTokenSecret();
		account.providerType = 5;
		account.userId = "@reader";
		account.userName = "Reader";
	}

}
