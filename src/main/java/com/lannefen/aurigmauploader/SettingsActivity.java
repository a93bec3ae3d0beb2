/*
 * Shows one of two preference screens, chosen by whether Settings reports a standalone run.
 */
package com.lannefen.aurigmauploader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lannefen.aurigmauploader.properties.Settings;

/**
 * The local settings when the app runs standalone, else the settings that the link gave.
 */
public final class SettingsActivity extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(new Settings(this).isStandalone() ? R.xml.local_settings : R.xml.web_settings);
		// Set at creation, so the caller gets RESULT_OK however the screen is left.
		setResult(RESULT_OK);
	}
}
