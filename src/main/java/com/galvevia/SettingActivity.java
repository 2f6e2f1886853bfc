package com.galvevia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * App-wide settings (notification sound, image cache size) over the default preferences.
 */
public class SettingActivity extends PreferenceActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.setting);

        }
}
