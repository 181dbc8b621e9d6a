/*
 * Shows the web page named by the "url" intent extra in a WebView. onCreate builds an error dialog
 * whose button closes the screen, configures the WebView and attaches the chrome and URL clients.
 * Each onResume shows a loading dialog and loads the URL, and WebViewChromeClient dismisses the
 * dialog once progress reaches 100. Without a "url" extra the screen closes at once.
 */
package com.sydarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends Activity implements DialogInterface.OnClickListener {
	
	WebView webView;
	
	ProgressDialog progressDialog;
	
	AlertDialog errorDialog;
	
	public void onBackAction(View view) {
		finish();
	}	
	
	/**
	 * On alert dialog button click
	 */	
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		
		// create error dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setTitle(R.string.webview_error_title);
		builder.setMessage(R.string.webview_error_message);
		errorDialog = builder.create();		
		
		setContentView(R.layout.webview);
		
		webView = (WebView) findViewById(R.id.WebView);			    
		
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        
        // CookieManager is a process-wide singleton, so this turns cookies on for every WebView in
        // the app.
        CookieManager.getInstance().setAcceptCookie(true);
        
        webView.setWebChromeClient(new WebViewChromeClient(this));
        
        webView.setWebViewClient(new WebViewUrlClient(this));		
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	
		// The arguments give an empty title, the loading text, an indeterminate bar and a
		// cancelable dialog; a new dialog is created on every resume.
		progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true, true);			
		progressDialog.show();	
		
		if (!getIntent().getExtras().containsKey("url")) {
			progressDialog.dismiss();
			finish();
		} else {
			String url = (String) getIntent().getExtras().get("url");					
			webView.loadUrl(url);
		}
	}
}
