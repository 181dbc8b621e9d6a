/*
 * Fetches an RSS or Atom feed over HTTP GET from the URL in account.option1, passes the stream to
 * FeedParser, and turns entries newer than a stored timestamp into Update objects. The stored mark
 * is kept in account.extraId1 as a decimal string, and getUpdates overwrites it with the first
 * parsed entry's published date, so the caller must keep the account for the next call to skip
 * entries it has already seen. When the request fails, httpRequest returns null and getUpdates
 * returns an empty list with the mark unchanged.
 */
package com.sydarel.providers;

import android.util.Log;

import com.sydarel.Update;
import com.sydarel.feed.FeedEntry;
import com.sydarel.feed.FeedParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class for connecting to RSS/Atom feeds
 */
public final class RssProvider { 
	/**
	 * Returns the response body stream whatever the HTTP status; null comes back only when
	 * building, executing or reading the request throws, and the exception is printed rather than
	 * rethrown.
	 */
	private static InputStream httpRequest(String url) {
		Log.d("RssProvider", "httpRequest("+url+")");
		
		InputStream in = null;
		
		try {
			HttpGet httpGet = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse responseGet = httpClient.execute(httpGet);
            HttpEntity resEntityGet = responseGet.getEntity();  

            in = resEntityGet.getContent();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return in;
	}
	
	/**
	 * Returns a raw ArrayList of Update objects, one per new entry, in the order FeedParser lists
	 * them; as a side effect it moves the mark in account.extraId1 forward.
	 */
	public static ArrayList getUpdates(ProviderAccount account) {
		Log.d("RssProvider", "getUpdates()");
		
		ArrayList updates = new ArrayList();
		
		// make request & you will get feed in InputStream
		InputStream in = httpRequest(account.option1);
        if (in != null) {
	        // convert feed to list
	        FeedParser fp = new FeedParser();
	        List <FeedEntry> articles = fp.parseFeed(in);
	        
	        String lastUpdateParsed = account.extraId1;
	        // A null or empty mark becomes "0", so on a first run every entry with a positive
	        // published date counts as new.
	        if (lastUpdateParsed == null || "".equals(lastUpdateParsed)) {
	        	lastUpdateParsed = "0";
	        }
	        
	        boolean first = true;
	        // parse through articles
	        for(FeedEntry article : articles){
	        	long timestamp = article.getPublishedDate();
	        	// save last update
	        	if (first) {
	        		account.extraId1 = String.valueOf(timestamp);
	        		first = false;
	        	}
	        	
	        	boolean isNew = false;
				// If the stored mark is not a number, Long.valueOf throws NumberFormatException
				// and the entry is treated as new; for example, mark "1000" with an entry dated
				// 1500 gives true, while the same date against 1500 gives false.
				try {
					isNew = (timestamp > Long.valueOf(lastUpdateParsed));
				}
				catch (Exception ex) {
					isNew = true;
				}	
	        	
	        	if (isNew) {
	                Update update = new Update();
	                update.providerType = 8;
	                update.message = article.getTitle() + " " + article.getLink();
	                
	                String name = article.getName();
	                try {
	                    // Takes the text between the first "(" and the first ")", so "feed
	                    // (Editor)" yields "Editor"; with no ")" or with ")" before "(", substring
	                    // throws and both fields keep their defaults.
	                    update.userId = name.substring(name.indexOf("(")+1, name.indexOf(")"));
	                    update.userName = name.substring(name.indexOf("(")+1, name.indexOf(")"));
	                } catch (Exception e) {		                     	
	                }
	                
	                // The literal "author unknown" placeholder is blanked to an empty string,
	                // separately for id and name.
	                if ("author unknown".equals(update.userId)) {
	                	update.userId = "";
	                }
	                
	                if ("author unknown".equals(update.userName)) {
	                	update.userName = "";
	                }
	            
	                update.timeStamp = article.getPublishedDate();
	                update.priority = 8;
	                updates.add(update);
	        	}
	        }
        }
        
        return updates;
   }
}
