/*
 * Shows the app's settings screen from an XML resource.
 */
package com.sydarel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings of res/xml/preferences.xml, stored in the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate, which sets up the preference manager that this call
		// inflates the screen into.
		addPreferencesFromResource(R.xml.preferences);
	}
}
