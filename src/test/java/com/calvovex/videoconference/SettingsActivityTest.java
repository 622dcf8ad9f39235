/*
 * Checks that SettingsActivity shows its preferences in a PreferenceFragment placed in
 * android.R.id.content, with each summary taken from the current value and each dependent
 * preference enabled or disabled to match. It then sets values through the preference objects, as
 * choosing in a list or clicking a check box would, and checks that summaries and enabled states
 * follow.
 */
package com.calvovex.videoconference;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The call settings screen, started by explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsThePreferenceListAndSummariesFollowChanges() {
        // setup() runs through resume, so the fragment is attached and findFragmentById can find
        // it.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Default", summary(fragment, "resolution"));
        assertEquals("Enabled", summary(fragment, "videocall"));
        assertEquals("1700 kbps", summary(fragment, "maxvideobitratevalue"));
        assertEquals("Auto", summary(fragment, "speakerphone"));
        assertEquals("Hardware AGC is not available", summary(fragment, "disable_built_in_agc"));
        // The bitrate value stays disabled until the bitrate mode is set to "Manual" below.
        assertFalse(fragment.findPreference("maxvideobitratevalue").isEnabled());

        // what choosing in the list and clicking the check boxes store
        ((ListPreference) fragment.findPreference("resolution")).setValue("1280 x 720");
        ((ListPreference) fragment.findPreference("maxvideobitrate")).setValue("Manual");
        ((CheckBoxPreference) fragment.findPreference("enable_datachannel")).setChecked(false);
        ((ListPreference) fragment.findPreference("speakerphone")).setValue("false");
        // The stored value "false" for speakerphone shows as "Disabled". Unchecking
        // enable_datachannel also disables "ordered".
        assertEquals("1280 x 720", summary(fragment, "resolution"));
        assertTrue(fragment.findPreference("maxvideobitratevalue").isEnabled());
        assertEquals("Disabled", summary(fragment, "enable_datachannel"));
        assertFalse(fragment.findPreference("ordered").isEnabled());
        assertEquals("Disabled", summary(fragment, "speakerphone"));
    }

    private static String summary(PreferenceFragment fragment, String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so a missing
        // summary fails as an unequal string.
        Preference preference = fragment.findPreference(key);
        return String.valueOf(preference.getSummary());
    }
}
