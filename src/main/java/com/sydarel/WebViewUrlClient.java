package com.sydarel;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydarel.providers.GmailProviderActivity;
import com.sydarel.providers.LinkedInProviderActivity;
import com.sydarel.providers.ReaderProviderActivity;
import com.sydarel.providers.TwitterProviderActivity;

final class WebViewUrlClient extends WebViewClient {

	final WebViewActivity activity;
	
	WebViewUrlClient(WebViewActivity webActivity) {
		this.activity = webActivity;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		activity.errorDialog.show();
	}
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// indexOf(...) == 0 is a prefix test: any URL that starts with this text matches, whatever
		// follows it.
		if (url.indexOf("radiome://twitter") == 0) {
			Intent intent = new Intent(activity.getApplicationContext(), TwitterProviderActivity.class);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			// Finishing after the start removes the web view from the back stack, so Back does not
			// return to this page.
			activity.finish();
			return true;
		} else if (url.indexOf("radiome://gmail") == 0) {
			Intent intent = new Intent(activity.getApplicationContext(), GmailProviderActivity.class);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			activity.finish();
			return true;
		} else if (url.indexOf("radiome://reader") == 0) {
			Intent intent = new Intent(activity.getApplicationContext(), ReaderProviderActivity.class);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			activity.finish();
			return true;
		} else if (url.indexOf("radiome://linkedin") == 0) {
			Intent intent = new Intent(activity.getApplicationContext(), LinkedInProviderActivity.class);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
			activity.finish();
			return true;
		} else {
			return false;
		}
	}
}
