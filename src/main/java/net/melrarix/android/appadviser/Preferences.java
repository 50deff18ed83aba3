package net.melrarix.android.appadviser;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; the keys of res/xml/preferences.xml are read through the default shared
 * preferences.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
