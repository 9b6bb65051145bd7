/*
 * Settings screen whose entries, loaded from R.xml.preferences, edit the app's default shared
 * preferences.
 */
package cz.brasalor.odorik;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class UserPreferenceActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
