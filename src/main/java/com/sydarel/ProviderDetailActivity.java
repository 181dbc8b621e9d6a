/*
 * A detail screen for the ProviderAccount held in the static provider field. That field must be
 * set before the activity resumes, because onResume and onPause read it without a null check.
 * onResume fills the header views, inflates an options panel for type 1 or type 8 accounts, and
 * starts a background thread that fetches Twitter lists into checkboxIds and then signals the
 * handler. onPause reads the panel back into the account's option strings and saves them through
 * the bound RadioMeService when it is connected. The remove button shows a confirm dialog whose
 * yes button deletes the account and closes the screen.
 */
package com.sydarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydarel.providers.ProviderAccount;
import com.sydarel.providers.ProviderStore;
import com.sydarel.providers.TwitterProvider;

import java.util.HashMap;
import java.util.Iterator;

public class ProviderDetailActivity extends Activity implements DialogInterface.OnClickListener, Runnable {

	static ProviderAccount provider;

	/**
	 * Keys are the view ids of list checkboxes, used with findViewById; run fills this on the
	 * background thread, and it stays null until that finishes.
	 */
	HashMap checkboxIds;
	AlertDialog dialog;
	ImageCache imageLoader;
	boolean ready = false;
	Handler handler = new ListCheckHandler(this);
	RadioMeService service;
	Thread thread;
	LinearLayout optionsView;

	// Service connection
	boolean bound = false;
	private ServiceConnection connection = new ProviderDetailServiceConnection(this);

	public void onBackAction(View v) {
		finish();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Only the yes button acts; the no button just lets the dialog close and keeps the
		// account.
		if (id == DialogInterface.BUTTON_POSITIVE) {
			service.deleteProvider(provider);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.provider_detail);
		imageLoader = ImageCache.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so the back key cannot dismiss it and the user must choose
        // yes or no.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setNegativeButton(R.string.dialog_no, this);
        builder.setTitle(R.string.remove_provider_dialog_title);
        builder.setMessage(R.string.remove_provider_dialog_text);
        dialog = builder.create();
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Each flag is stored as "1" when checked and "0" otherwise, the same strings onResume
		// compares against.
		if (provider.providerType == 1) {
			provider.option1 = ((CheckBox)findViewById(R.id.Timeline)).isChecked() ? "1" : "0";
			provider.option2 = ((CheckBox)findViewById(R.id.Mentions)).isChecked() ? "1" : "0";
			provider.option3 = ((CheckBox)findViewById(R.id.Messages)).isChecked() ? "1" : "0";
			if (checkboxIds != null) {
				String str = "";
				Iterator iter = checkboxIds.keySet().iterator();
				while (iter.hasNext()) {
					int id = (Integer)iter.next();
					if (((CheckBox)findViewById(id)).isChecked()) {
						// The empty-string test avoids a leading comma, so checked ids 5 and 9
						// give "5,9". The order follows the HashMap's iteration, not display
						// order.
						str += ("".equals(str) ? "" : ",") + id;
					}
				}
				provider.option4 = str;
			}
			// Without the service the options stay in provider, which the next pause saves.
			if (service != null) {
				service.updateProvider(provider);
			}
		} else if (provider.providerType == 8) {
			provider.option1 = ((EditText)findViewById(R.id.RssUrl)).getText().toString();
			if (service != null) {
				service.updateProvider(provider);
			}
		}
	}
	
	public void onRemoveAction(View v) {
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ImageView image = (ImageView)findViewById(R.id.Image);
		imageLoader.setImage(this, image, provider.providerType, provider.imageUrl);
		if (provider.providerType != 0) {
			TextView type = (TextView)findViewById(R.id.Type);
			type.setText(ProviderStore.getNameResId(provider.providerType));
		}
		TextView userId = (TextView)findViewById(R.id.UserId);
		userId.setText(provider.userId);
		TextView userName = (TextView)findViewById(R.id.UserName);
		userName.setText(provider.userName);
		TextView description = (TextView)findViewById(R.id.Description);
		description.setText(ProviderStore.getDescriptionResId(provider.providerType));
		
		if (provider.providerType == 1) {
			LinearLayout layout = (LinearLayout)findViewById(R.id.ProviderOptions);
			// Clearing the layout first stops each resume from stacking another copy of the
			// options panel.
			layout.removeAllViews();
			// The panel is inflated with attachToRoot false, so it gets the parent's layout params
			// but is added explicitly a few lines below.
			optionsView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.provider_options_twitter, layout, false);
			((CheckBox)optionsView.findViewById(R.id.Timeline)).setChecked("1".equals(provider.option1));
			((CheckBox)optionsView.findViewById(R.id.Mentions)).setChecked("1".equals(provider.option2));
			((CheckBox)optionsView.findViewById(R.id.Messages)).setChecked("1".equals(provider.option3));
			layout.addView(optionsView);
		} else if (provider.providerType == 8) {
			LinearLayout layout = (LinearLayout)findViewById(R.id.ProviderOptions);
			layout.removeAllViews();
			optionsView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.provider_options_rss, layout, false);
			((EditText)optionsView.findViewById(R.id.RssUrl)).setText(provider.option1);
			layout.addView(optionsView);
		}

		// A new thread starts on every resume, so the list fetch repeats each time the screen
		// returns.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(new Intent(this, RadioMeService.class), connection, Context.BIND_AUTO_CREATE);
		bound = true;
	}
	
	@Override	
	public void onStop() {
		super.onStop();
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}
	
	@Override
	public void run() {
		checkboxIds = new TwitterProvider().getLists(provider);
		// The handler was created with the activity, so message 0 is handled on that thread and
		// not on this background one.
		handler.sendEmptyMessage(0);
	}
	
}
