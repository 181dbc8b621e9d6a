/*
 * Shows one update in full and lets the user delete it after a yes/no confirmation. The update
 * comes from the static selectedUpdate, and the views are filled in onResume, so returning to the
 * screen shows the latest selection and a missing one closes it. Deletion goes through the bound
 * RadioMeService, bound in onStart and released in onStop.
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
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydarel.providers.ProviderStore;

/**
 * Shows selectedUpdate, which is set before this activity starts. Without it, as after the process
 * was killed, the screen closes.
 */
public class UpdateDetailActivity extends Activity implements
		DialogInterface.OnClickListener {

	AlertDialog removeDialog;
	static Update selectedUpdate;

	RadioMeService service;

	ImageCache imageLoader;

	boolean ready = false;

	boolean bound = false;

	/**
	 * The connection object is what sets the service field once binding completes.
	 */
	private ServiceConnection connection = new UpdateDetailServiceConnection(
			this);

	public void onBackAction(View v) {
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both dialog buttons come here; only "yes" removes the update through the service and
		// closes the screen, while "no" only dismisses the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			service.removeUpdate(selectedUpdate);
			finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.update_detail);

		imageLoader = ImageCache.getInstance();

		AlertDialog.Builder removeDialogBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog can only be closed through one of its two buttons.
		removeDialogBuilder.setCancelable(false);
		removeDialogBuilder.setPositiveButton(R.string.dialog_yes, this);
		removeDialogBuilder.setNegativeButton(R.string.dialog_no, this);
		removeDialogBuilder.setTitle(R.string.remove_update_dialog_title);
		removeDialogBuilder.setMessage(R.string.remove_update_dialog_text);
		removeDialog = removeDialogBuilder.create();

		setVolumeControlStream(AudioManager.STREAM_SYSTEM);

	}

	public void onRemoveAction(View v) {
		removeDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so the screen finishes instead of showing empty views.
		if (selectedUpdate == null) {
			finish();
			return;
		}

		ImageView image = (ImageView) findViewById(R.id.Image);
		imageLoader.setImage(this, image, selectedUpdate.providerType,
				selectedUpdate.imageUrl);

		// Type 0 has no provider name or icon, so the "via" line and provider image keep their
		// layout defaults.
		if (selectedUpdate.providerType != 0) {

			((TextView) findViewById(R.id.Type))
					.setText(getString(R.string.via).replace(
							"{}",
							getString(ProviderStore.getNameResId(selectedUpdate.providerType)))
							+ " "
							+ AppUtils.getTimeAgo(selectedUpdate.timeStamp, this));

			((ImageView) findViewById(R.id.ProviderImage))
					.setImageResource(ProviderStore.getIconResId(selectedUpdate.providerType));
		}

		((TextView) findViewById(R.id.UserId)).setText(selectedUpdate.userId);
		((TextView) findViewById(R.id.UserName)).setText(selectedUpdate.userName);

		TextView message = ((TextView) findViewById(R.id.Text));
		message.setText(selectedUpdate.message);
		// Turns URLs, e-mail addresses, phone numbers and map addresses in the message into
		// tappable links.
		Linkify.addLinks(message, Linkify.ALL);
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(this, RadioMeService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unbind from the service
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

}
