/*
 * Polls the Gmail Atom feed for an account and turns unseen entries into Update objects, after
 * walking the user through a three-legged OAuth 1.0a authorization. startAuthorization fetches a
 * request token, saves it in default shared preferences and opens WebViewActivity on the
 * authorization URL. Once the callback at providerUrl delivers a verifier, finishAuthorization
 * restores that token on the shared consumer and exchanges it for the access token and secret
 * stored on the ProviderAccount. getUpdates signs each feed request with those credentials and
 * keeps account.extraId1 as a watermark of the newest entry id seen, so later polls report only
 * higher ids.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public final class GmailProvider {

	/**
	 * Callback URL given to the request-token call; the authorization page redirects here, which
	 * is how the flow gets back to finishAuthorization.
	 */
	public static String providerUrl = "radiome://gmail";

	// OAuth
	OAuthConsumer consumer;
	/**
	 * Together with consumer, reused by every call on this instance; httpRequest and
	 * finishAuthorization each overwrite the consumer's token before using it.
	 */
	OAuthProvider oauthProvider;

	public GmailProvider() {
		consumer = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");

		try {
			// The request-token URL carries the URL-encoded feed URL as its scope parameter, so
			// the grant is requested for that feed.
			oauthProvider = new CommonsHttpOAuthProvider("https://www.google.com/accounts/OAuthGetRequestToken?scope=" + URLEncoder.encode("https://mail.google.com/mail/feed/atom", "utf-8"), 
					"https://www.google.com/accounts/OAuthGetAccessToken", 
					"https://www.google.com/accounts/OAuthAuthorizeToken?hd=default");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

	}

	/**
	 * Signs a GET with the account's access token and secret and returns the raw response stream,
	 * or null if building, signing or executing the request throws. A new DefaultHttpClient is
	 * built per call, and the caller owns the stream and must close it.
	 */
	private InputStream httpRequest(ProviderAccount account, String url) {
		Log.d("GmailProvider", "httpRequest(" + url + ")");
		HttpResponse response = null;
		HttpEntity entity = null;
		InputStream is = null;
		try {
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			
			// Must come before sign(), because the shared consumer may still hold another
			// account's token or a request token.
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
		Log.d("GmailProvider", "getUpdates()");
		ArrayList results = new ArrayList();
		InputStream is = httpRequest(account, "https://mail.google.com/mail/feed/atom");
		if (is != null){
			
			FeedParser parser = new FeedParser();
			List<FeedEntry> entries = parser.parseFeed(is);
			try {
				is.close();
			} catch (IOException e) {}
			
			// get last id
			String lastId = account.extraId1;
			// An absent or empty watermark becomes "0", so on the first poll every entry with a
			// positive id is reported.
			if (lastId == null || "".equals(lastId)) lastId = "0";

			// The first entry is treated as the newest: it supplies the user's address and the new
			// watermark. lastId was read above, so overwriting extraId1 in this pass does not
			// change the comparisons.
			boolean first = true;
			for (FeedEntry entry : entries) {
				
				// numeric part of the entry id
				String id = entry.getId().split(":")[2];
				
				if (first) {
					// Email
					try {
						// The value of the link's first query parameter becomes userName; if it
						// has no "@", indexOf returns -1, substring throws, and the catch leaves
						// userId as it was while userName is already replaced.
						List<NameValuePair> nvps = URLEncodedUtils.parse(new URI(entry.getLink()), "UTF-8");
						account.userName = nvps.get(0).getValue();
						int index = account.userName.indexOf("@");
						account.userId = account.userName.substring(0, index);
	
					} catch (Exception e) {
						e.printStackTrace();
					}
					account.extraId1 = id;
					first = false;
				}
				
				// Ids compare as longs: with lastId "120" and entries 125, 121, 120, only 125 and
				// 121 become updates.
				if (Long.valueOf(id) > Long.valueOf(lastId)) {
					Update update = new Update();
					// Type code 3 is the Gmail entry in ProviderStore's resource lookups.
					update.providerType = 3;
					update.message = entry.getTitle() + " " + entry.getDescription() + " " + entry.getLink();
					update.userId = entry.getEmail();
					update.userName = entry.getName();
					update.timeStamp = entry.getIssuedDate();
					update.priority = 3;
					results.add(update);
				}

			}
		}
		
		return results;

	}

	/**
	 * retrieveRequestToken returns the authorization page URL and leaves the request token and
	 * secret on the consumer. They are saved under the "token" and "tokenSecret" keys, which the
	 * LinkedIn and Reader providers also use, so a later start by any of them replaces these
	 * values.
	 */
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
	 * response is the verifier from the callback, and setOAuth10a(true) makes the provider send it
	 * with the access-token request. userId and userName get placeholder labels until getUpdates
	 * reads the real address from the feed.
	 */
	public final void finishAuthorization(ProviderAccount account, String response, Context ctx) throws OAuthException {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		consumer.setTokenWithSecret(settings.getString("token", ""), settings.getString("tokenSecret", ""));
		oauthProvider.setOAuth10a(true);
		oauthProvider.retrieveAccessToken(consumer, response);

		account.accessToken = consumer.getToken();
		account.tokenSecret = consumer.getTokenSecret();
		account.providerType = 3;
		account.userId = "@gmail";
		account.userName = "Gmail";
	}

}
