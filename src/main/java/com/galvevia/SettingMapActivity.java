/*
 * Builds the map settings screen from the setting_map preferences XML and makes its gpsSetting
 * entry open the system location-source settings when tapped.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingMapActivity extends PreferenceActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.setting_map);

            // findPreference returns null if the XML has no gpsSetting key.
            Preference preferences = findPreference("gpsSetting");
            preferences.setIntent(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        }
}
