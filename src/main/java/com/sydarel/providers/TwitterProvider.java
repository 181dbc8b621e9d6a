/*
 * Talks to the Twitter REST API v1.1, signing each GET with OAuth 1.0a through one shared signpost
 * consumer. Authorization takes two steps: startAuthorization fetches a request token, saves it to
 * default SharedPreferences and opens the authorize page in WebViewActivity; completeAuthorization
 * reads that token back, trades it and the verifier for an access token, and stores the pair on
 * the account. getUpdates, getProfile and getLists then sign every request with the account's
 * token pair, which overwrites the consumer's token each time. Incremental fetching relies on
 * since_id cursors that getUpdates keeps in account.extraId1 to extraId4, so the account must be
 * saved between calls. Failures are printed and swallowed, so results can be partial or empty.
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

import com.sydarel.AppUtils;
import com.sydarel.WebViewActivity;
import com.sydarel.Update;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for connecting to Twitter
 */
public final class TwitterProvider {
    /**
     * Passed with the request-token call as the OAuth callback, where the authorize page sends the
     * user after approval.
     */
    public static String callbackUrl = "radiome://twitter";

    /**
     * Matches the created_at layout of day name, month name, day, time, numeric zone offset and
     * year; Locale.ENGLISH keeps the name parsing working on devices with another default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
    {
        dateFormat.setLenient(true);
    }
    
    /**
     * Holds the app key and secret plus whatever token was set last; the authorization steps and
     * httpRequest all change its token.
     */
    OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
            "YOUR_TWITTER_CONSUMER_KEY",
            "YOUR_TWITTER_CONSUMER_SECRET"
    );
    OAuthProvider oauthProvider = new CommonsHttpOAuthProvider(
            "https://api.twitter.com/oauth/request_token", 
            "https://api.twitter.com/oauth/access_token", 
            "https://api.twitter.com/oauth/authorize"
    );
    
    HttpClient httpClient = new DefaultHttpClient();
    
    
    {
        // Puts signpost in OAuth 1.0a mode, so retrieveAccessToken sends the pin as the
        // oauth_verifier.
        oauthProvider.setOAuth10a(true);
    }
    
    /**
     * Direct messages carry their author under "sender" and statuses carry it under "user"; a
     * missing field or an unparsable date throws, and the caller's catch then drops the rest of
     * that batch.
     */
    private Update parseTweet(JSONObject tweet, boolean dm) throws ParseException, JSONException {
        JSONObject user = tweet.getJSONObject(dm ? "sender" : "user"); 
        
        Update twit = new Update();
        // Html.fromHtml turns entities such as &amp; in the tweet text back into plain characters.
        twit.message = Html.fromHtml(tweet.getString("text")).toString();
        twit.userId = user.getString("screen_name");
        twit.userName = user.getString("name");
        // Converts created_at into epoch milliseconds.
        twit.timeStamp = dateFormat.parse(tweet.getString("created_at")).getTime();
        twit.imageUrl = user.getString("profile_image_url");
        twit.providerType = 1;
        
        return twit;
    }
    
    private String httpRequest(ProviderAccount account, String url) {
        Log.d("TwitterProvider", "httpRequest("+url+")");
        
        String json = null;
        
    	try {
            HttpGet httpGet = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            
            // The account's token pair must be set before sign(), because the Authorization header
            // is built from whatever token the consumer holds.
            consumer.setTokenWithSecret(account.accessToken, account.tokenSecret);
            consumer.sign(httpGet);
            
            HttpResponse responseGet = httpClient.execute(httpGet);
            HttpEntity resEntityGet = responseGet.getEntity();  

            InputStream in = resEntityGet.getContent();
            // Returns the whole body as one string, or null if any step threw.
            json = AppUtils.convertStreamToString(in);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return json;
    }
    
    /**
     * Throws OAuthException if the request token cannot be fetched, and in that case nothing is
     * saved or opened.
     */
    public final void startAuthorization(Context context) throws OAuthException {
        String authUrl = oauthProvider.retrieveRequestToken(consumer, callbackUrl);
        
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Saved under "token" and "tokenSecret" because completeAuthorization reads them back from
        // preferences, not from this consumer, so the flow works across instances.
        editor.putString("token", consumer.getToken());
        editor.putString("tokenSecret", consumer.getTokenSecret());
        editor.commit();
        
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", authUrl);
        context.startActivity(intent);
    }
    
    /**
     * Needs startAuthorization to have run first; if the saved keys are missing, the empty-string
     * defaults are used and the access-token exchange fails with OAuthException.
     */
    public final void completeAuthorization(ProviderAccount account, String pin, Context context) throws OAuthException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        consumer.setTokenWithSecret(
                preferences.getString("token", ""),
                preferences.getString("tokenSecret", "")
        );
        
        oauthProvider.retrieveAccessToken(
                consumer,
                pin
        );
        
        account.accessToken = consumer.getToken();
        account.tokenSecret = consumer.getTokenSecret();
        // Setting option1 to option3 to "1" turns on home timeline, mentions and direct messages
        // in getUpdates, which skips a feed only when its option is exactly "0".
        account.providerType = 1;
        account.option1 = "1";
        account.option2 = "1";
        account.option3 = "1";
    }

    /**
     * Fetch updates
     */
    public final ArrayList getUpdates(ProviderAccount account) {
        Log.d("TwitterProvider", "getUpdates()");
        
        ArrayList updates = new ArrayList();
        
        // direct messages
        if (!"0".equals(account.option3)) {
	        try {
	            // since_id is added only once an earlier run has stored a cursor, and each request
	            // asks for at most 100 items.
	            String html = httpRequest(account, "https://api.twitter.com/1.1/direct_messages.json?count=100" + (account.extraId3 != null ? ("&since_id="+account.extraId3) : ""));
	            if (html != null) {
	                JSONArray array = new JSONArray(html);
	                for (int i=0; i < array.length(); ++i) {
	                    Update update = parseTweet(array.getJSONObject(i), true);
	                    update.priority = 20;
	                    updates.add(update);
	                    
	                    // The cursor is taken from element 0 only, so an empty response keeps the
	                    // old cursor, and a failure later in the loop still keeps the updates and
	                    // cursor set before it.
	                    if (i==0) {
	                        account.extraId3 = array.getJSONObject(i).getString("id");
	                    }
	                }
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        
        // mentions
        if (!"0".equals(account.option2)) {
        
	        try {
	            String html = httpRequest(account, "https://api.twitter.com/1.1/statuses/mentions.json?count=100" + (account.extraId2 != null ? ("&since_id="+account.extraId2) : ""));
	            if (html != null) {
	                JSONArray array = new JSONArray(html);
	                for (int i=0; i < array.length(); ++i) {
	                    Update update = parseTweet(array.getJSONObject(i), false);
	                    update.priority = 25;
	                    updates.add(update);
	                    
	                    if (i==0) {
	                        account.extraId2 = array.getJSONObject(i).getString("id");
	                    }
	                }
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }	        
        }
        
        // home timeline
        if (!"0".equals(account.option1)) {
        
	        try {
	            String html = httpRequest(account, "https://api.twitter.com/1.1/statuses/home_timeline.json?count=100" + (account.extraId1 != null ? ("&since_id="+account.extraId1) : ""));
	            if (html != null) {
	                JSONArray array = new JSONArray(html);
	                for (int i=0; i < array.length(); ++i) {
	                    Update update = parseTweet(array.getJSONObject(i), false);
	                    update.priority = 30;
	                    updates.add(update);
	                    
	                    if (i==0) {
	                        account.extraId1 = array.getJSONObject(i).getString("id");
	                    }
	                }
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        
        // extraId4 holds a JSON object mapping each list id to its last seen item id; a null or
        // malformed value throws, and the method starts from an empty map.
        JSONObject listJson;
        try {
            listJson = new JSONObject(account.extraId4);
        } catch (Exception ex) {
        	listJson = new JSONObject();
        }

        // lists
        String[] lists = new String[0];
        if (account.option4 != null) {
        	// option4 holds comma-separated list ids; "12,,34" splits into "12", "" and "34", and
        	// the empty piece is skipped below.
        	lists = account.option4.split(",");
        }
        
        for (String list : lists) {
        	if (!"".equals(list)) {
        		try {
    		        // The path uses account.userId, so getProfile has to have filled it first, or
    		        // the URL contains "null".
    		        String html = httpRequest(account, "https://api.twitter.com/1.1/" + account.userId + "/lists/" + list + "/statuses.json?count=100" + (listJson.has(list) ? ("&since_id="+listJson.getString(list)) : ""));
    		        if (html != null) {
    		        	JSONArray array = new JSONArray(html);
    		            for (int j=0; j < array.length(); ++j) {
                            Update update = parseTweet(array.getJSONObject(j), false);
                            update.priority = 30;
                            updates.add(update);
                            
                            if (j==0) {
                            	// Only the cursor for this list changes; the cursors of other
                            	// lists in listJson stay as they were.
                            	listJson.put(list, array.getJSONObject(j).getString("id"));
                            }
    		            }
    		        }
    		    } catch (Exception e) {
    		    	e.printStackTrace();
    		    }
        	}
        }

        Log.d("TwitterProvider", listJson.toString());
        // Written back on every call, even when no list returned anything, so extraId4 always ends
        // up holding valid JSON.
        account.extraId4 = listJson.toString();
        
        return updates;
    }
    
    /**
     * Fills userId, userName and imageUrl from verify_credentials; on any failure the account's
     * fields stay as they were.
     */
    public final void getProfile(ProviderAccount account) {
        Log.d("TwitterProvider", "getProfile()");

		try {
			String html = httpRequest(account, "https://api.twitter.com/1.1/account/verify_credentials.json");
			if (html != null) {
				JSONObject json = new JSONObject(html);
				account.userId = json.getString("screen_name");
				account.userName = json.getString("name");
				account.imageUrl = json.getString("profile_image_url");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps each list's numeric id, as an Integer, to its name; a non-numeric id or a missing field
	 * stops the loop, and the entries collected before it are still returned.
	 */
	public final HashMap getLists(ProviderAccount account) {
        HashMap listNames = new HashMap();
		Log.d("TwitterProvider", "getProfile()");

		try {
			String html = httpRequest(account, "https://api.twitter.com/1.1/" + account.userId + "/lists.json");
			if (html != null) {
				JSONObject json = new JSONObject(html);
				JSONArray array = json.getJSONArray("lists");
				for (int j=0; j < array.length(); ++j) {
                    JSONObject list = array.getJSONObject(j);
                    listNames.put(Integer.valueOf(list.getString("id")), list.getString("name"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return listNames;
	}
}
