package com.calvovex.videoconference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/** The call settings list (xml/preferences); SettingsActivity keeps its summaries. */
public class SettingsFragment extends PreferenceFragment {
    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
