/*
 * Preference edited in a dialog holding a SeekBar, with the value shown in large text above it.
 * Maximum, default and a unit suffix come from the android-namespace attributes max (default 100),
 * defaultValue and text. The value is persisted on every slider move, not on closing the dialog,
 * and each time the dialog opens it reloads the persisted value.
 */
package com.sydarel;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	private Context context;

	private String unitSuffix;

	private SeekBar seekBar;
	private TextView valueText;

	private int maxValue;
	private int defaultValue;

	/**
	 * Value shown when the dialog opens; set by onSetInitialValue and by reading the persisted
	 * value in onCreateDialogView.
	 */
	private int progress = 0;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		unitSuffix = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");

		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue",
				0);

		maxValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueText, params);

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// When not persisting, the last value from onSetInitialValue is kept.
		if (shouldPersist())
			progress = getPersistedInt(defaultValue);

		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		String t = String.valueOf(newValue);
		// Example: progress 40 with text="%" shows "40%"; with no text attribute just "40".
		valueText.setText(unitSuffix == null ? t : t.concat(unitSuffix));
		// Saves and notifies on each change, including changes made in code, so the stored value
		// follows the slider even if the dialog is cancelled.
		if (shouldPersist())
			persistInt(newValue);
		callChangeListener(newValue);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore the persisted int is used, falling back to the XML default; otherwise the
		// passed default must be an Integer.
		if (restore)
			progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		else
			progress = (Integer) defaultValue;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
