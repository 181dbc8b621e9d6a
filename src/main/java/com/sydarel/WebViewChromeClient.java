/*
 * Watches page loading progress for the web view screen and dismisses its loading dialog once a
 * page reaches 100 percent.
 */
package com.sydarel;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebViewChromeClient extends WebChromeClient {
	
	final WebViewActivity activity;
	
	WebViewChromeClient(WebViewActivity activity) {
		this.activity = activity;
	}
	  
		@Override
		public final void onProgressChanged(WebView view, int progress) {
			// dismiss progress dialog once the page is loaded
			if (progress == 100 && activity.progressDialog != null) { 
				activity.progressDialog.dismiss();						
			} 			
		}
}
