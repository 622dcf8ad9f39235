/*
 * Settings screen that shows the call options held in the fragment's shared preferences and keeps
 * each entry's summary line in step with its value. onCreate resolves every preference key from
 * string resources and puts a SettingsFragment in the content area. onResume registers this
 * activity as the change listener, refreshes all summaries and greys out options the device lacks;
 * onPause unregisters it. In between, onSharedPreferenceChanged sends a changed key to the summary
 * updater for its kind of value and then re-checks which dependent settings are enabled. Every key
 * handled here must name a preference in the fragment's screen, because each lookup result is used
 * without a null check.
 */
package com.calvovex.videoconference;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import org.webrtc.Camera2Enumerator;
import org.webrtc.audio.JavaAudioDeviceModule;

public class SettingsActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Each key field holds a preference key string loaded from resources in onCreate. The listener
     * compares incoming keys against these with equals, so they must be set before onResume
     * registers it.
     */
    private String videoCallKey;
    private String screenCaptureKey;
    private String camera2Key;
    private String resolutionKey;
    private String fpsKey;
    private String captureQualitySliderKey;
    private String maxVideoBitrateKey;
    private String maxVideoBitrateValueKey;
    private String videoCodecKey;
    private String hwCodecKey;
    private String captureToTextureKey;
    private String flexFecKey;
    private String startAudioBitrateKey;
    private String startAudioBitrateValueKey;
    private String audioCodecKey;
    private String noAudioProcessingKey;
    private String aecDumpKey;
    private String saveInputAudioToFileKey;
    private String openSlesKey;
    private String disableBuiltInAecKey;
    private String disableBuiltInAgcKey;
    private String disableBuiltInNsKey;
    private String disableWebrtcAgcAndHpfKey;
    private String speakerphoneKey;
    private String enableDataChannelKey;
    private String orderedKey;
    private String maxRetransmitTimeMsKey;
    private String maxRetransmitsKey;
    private String dataProtocolKey;
    private String negotiatedKey;
    private String dataIdKey;
    private String roomServerUrlKey;
    private String displayHudKey;
    private String tracingKey;
    private String enableRtcEventLogKey;
    private String useLegacyAudioDeviceKey;
    /**
     * Created in onCreate and used by every lookup below; all summary and enabled-state updates go
     * through its preference screen.
     */
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load all property names.
        videoCallKey = getString(R.string.pref_videocall_key);
        screenCaptureKey = getString(R.string.pref_screencapture_key);
        camera2Key = getString(R.string.pref_camera2_key);
        resolutionKey = getString(R.string.pref_resolution_key);
        fpsKey = getString(R.string.pref_fps_key);
        captureQualitySliderKey = getString(R.string.pref_capturequalityslider_key);
        maxVideoBitrateKey = getString(R.string.pref_maxvideobitrate_key);
        maxVideoBitrateValueKey = getString(R.string.pref_maxvideobitratevalue_key);
        videoCodecKey = getString(R.string.pref_videocodec_key);
        hwCodecKey = getString(R.string.pref_hwcodec_key);
        captureToTextureKey = getString(R.string.pref_capturetotexture_key);
        flexFecKey = getString(R.string.pref_flexfec_key);
        startAudioBitrateKey = getString(R.string.pref_startaudiobitrate_key);
        startAudioBitrateValueKey = getString(R.string.pref_startaudiobitratevalue_key);
        audioCodecKey = getString(R.string.pref_audiocodec_key);
        noAudioProcessingKey = getString(R.string.pref_noaudioprocessing_key);
        aecDumpKey = getString(R.string.pref_aecdump_key);
        saveInputAudioToFileKey = getString(R.string.pref_enable_save_input_audio_to_file_key);
        openSlesKey = getString(R.string.pref_opensles_key);
        disableBuiltInAecKey = getString(R.string.pref_disable_built_in_aec_key);
        disableBuiltInAgcKey = getString(R.string.pref_disable_built_in_agc_key);
        disableBuiltInNsKey = getString(R.string.pref_disable_built_in_ns_key);
        disableWebrtcAgcAndHpfKey = getString(R.string.pref_disable_webrtc_agc_and_hpf_key);
        speakerphoneKey = getString(R.string.pref_speakerphone_key);
        enableDataChannelKey = getString(R.string.pref_enable_datachannel_key);
        orderedKey = getString(R.string.pref_ordered_key);
        maxRetransmitTimeMsKey = getString(R.string.pref_max_retransmit_time_ms_key);
        maxRetransmitsKey = getString(R.string.pref_max_retransmits_key);
        dataProtocolKey = getString(R.string.pref_data_protocol_key);
        negotiatedKey = getString(R.string.pref_negotiated_key);
        dataIdKey = getString(R.string.pref_data_id_key);
        roomServerUrlKey = getString(R.string.pref_room_server_url_key);
        displayHudKey = getString(R.string.pref_displayhud_key);
        tracingKey = getString(R.string.pref_tracing_key);
        enableRtcEventLogKey = getString(R.string.pref_enable_rtceventlog_key);
        useLegacyAudioDeviceKey = getString(R.string.pref_use_legacy_audio_device_key);
        // Display the fragment as the main content.
        settingsFragment = new SettingsFragment();
        // replace puts the fragment into the activity's root content view, so the preference list
        // is the whole screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment)
                .commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is removed while paused, so values changed in the meantime show up only
        // when onResume re-reads them all.
        SharedPreferences sharedPreferences =
                settingsFragment.getPreferenceScreen().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set summary to be the user-description for the selected value.
        SharedPreferences sharedPreferences =
                settingsFragment.getPreferenceScreen().getSharedPreferences();
        // Registered before the refresh below, so a change that lands during the refresh is still
        // handled.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Every value is rendered once here, because the listener reacts only to later changes.
        updateBooleanSummary(sharedPreferences, videoCallKey);
        updateBooleanSummary(sharedPreferences, screenCaptureKey);
        updateBooleanSummary(sharedPreferences, camera2Key);
        updateStringSummary(sharedPreferences, resolutionKey);
        updateStringSummary(sharedPreferences, fpsKey);
        updateBooleanSummary(sharedPreferences, captureQualitySliderKey);
        updateStringSummary(sharedPreferences, maxVideoBitrateKey);
        updateBitrateSummary(sharedPreferences, maxVideoBitrateValueKey);
        // Runs after the bitrate value's summary, so the value field shows its number and is then
        // enabled or disabled by the chosen mode.
        updateMaxVideoBitrateEnabled(sharedPreferences);
        updateStringSummary(sharedPreferences, videoCodecKey);
        updateBooleanSummary(sharedPreferences, hwCodecKey);
        updateBooleanSummary(sharedPreferences, captureToTextureKey);
        updateBooleanSummary(sharedPreferences, flexFecKey);
        updateStringSummary(sharedPreferences, startAudioBitrateKey);
        updateBitrateSummary(sharedPreferences, startAudioBitrateValueKey);
        updateAudioBitrateEnabled(sharedPreferences);
        updateStringSummary(sharedPreferences, audioCodecKey);
        updateBooleanSummary(sharedPreferences, noAudioProcessingKey);
        updateBooleanSummary(sharedPreferences, aecDumpKey);
        updateBooleanSummary(sharedPreferences, saveInputAudioToFileKey);
        updateBooleanSummary(sharedPreferences, openSlesKey);
        updateBooleanSummary(sharedPreferences, disableBuiltInAecKey);
        updateBooleanSummary(sharedPreferences, disableBuiltInAgcKey);
        updateBooleanSummary(sharedPreferences, disableBuiltInNsKey);
        updateBooleanSummary(sharedPreferences, disableWebrtcAgcAndHpfKey);
        updateListSummary(sharedPreferences, speakerphoneKey);
        updateBooleanSummary(sharedPreferences, enableDataChannelKey);
        updateBooleanSummary(sharedPreferences, orderedKey);
        updateStringSummary(sharedPreferences, maxRetransmitTimeMsKey);
        updateStringSummary(sharedPreferences, maxRetransmitsKey);
        updateStringSummary(sharedPreferences, dataProtocolKey);
        updateBooleanSummary(sharedPreferences, negotiatedKey);
        updateStringSummary(sharedPreferences, dataIdKey);
        // Runs after the six data channel summaries, so each one shows its value even when the
        // master switch leaves it disabled.
        updateDataChannelEnabled(sharedPreferences);
        updateStringSummary(sharedPreferences, roomServerUrlKey);
        updateBooleanSummary(sharedPreferences, displayHudKey);
        updateBooleanSummary(sharedPreferences, tracingKey);
        updateBooleanSummary(sharedPreferences, enableRtcEventLogKey);
        updateBooleanSummary(sharedPreferences, useLegacyAudioDeviceKey);

        // These checks run after the summaries above, so the not-available text replaces the value
        // summary already set on the same preference.
        if (!Camera2Enumerator.isSupported(this)) {
            Preference camera2Preference = settingsFragment.findPreference(camera2Key);

            camera2Preference.setSummary(getString(R.string.pref_camera2_not_supported));
            camera2Preference.setEnabled(false);
        }
        if (!JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()) {
            Preference disableBuiltInAecPreference = settingsFragment.findPreference(disableBuiltInAecKey);
            disableBuiltInAecPreference.setSummary(getString(R.string.pref_built_in_aec_not_available));
            disableBuiltInAecPreference.setEnabled(false);
        }
        // The built-in AGC setting is always shown as unavailable.
        Preference disableBuiltInAgcPreference = settingsFragment.findPreference(disableBuiltInAgcKey);
        disableBuiltInAgcPreference.setSummary(getString(R.string.pref_built_in_agc_not_available));
        disableBuiltInAgcPreference.setEnabled(false);
        if (!JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()) {
            Preference disableBuiltInNsPreference = settingsFragment.findPreference(disableBuiltInNsKey);
            disableBuiltInNsPreference.setSummary(getString(R.string.pref_built_in_ns_not_available));
            disableBuiltInNsPreference.setEnabled(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys whose values are free text or list values show the raw stored string.
        if (key.equals(resolutionKey) || key.equals(fpsKey) || key.equals(maxVideoBitrateKey)
                || key.equals(videoCodecKey) || key.equals(startAudioBitrateKey) || key.equals(audioCodecKey)
                || key.equals(roomServerUrlKey) || key.equals(maxRetransmitTimeMsKey)
                || key.equals(maxRetransmitsKey) || key.equals(dataProtocolKey) || key.equals(dataIdKey)) {
            updateStringSummary(sharedPreferences, key);
        } else if (key.equals(maxVideoBitrateValueKey) || key.equals(startAudioBitrateValueKey)) {
            updateBitrateSummary(sharedPreferences, key);
        } else if (key.equals(videoCallKey) || key.equals(screenCaptureKey) || key.equals(camera2Key)
                || key.equals(tracingKey) || key.equals(captureQualitySliderKey) || key.equals(hwCodecKey)
                || key.equals(captureToTextureKey) || key.equals(flexFecKey) || key.equals(noAudioProcessingKey)
                || key.equals(aecDumpKey) || key.equals(saveInputAudioToFileKey)
                || key.equals(openSlesKey) || key.equals(disableBuiltInAecKey)
                || key.equals(disableBuiltInAgcKey) || key.equals(disableBuiltInNsKey)
                || key.equals(disableWebrtcAgcAndHpfKey) || key.equals(displayHudKey)
                || key.equals(enableDataChannelKey) || key.equals(orderedKey) || key.equals(negotiatedKey)
                || key.equals(enableRtcEventLogKey) || key.equals(useLegacyAudioDeviceKey)) {
            updateBooleanSummary(sharedPreferences, key);
        } else if (key.equals(speakerphoneKey)) {
            updateListSummary(sharedPreferences, key);
        }
        // These checks run as well as the summary update, because these keys also control other
        // entries. For example, changing the max video bitrate mode both re-shows its text and
        // enables or disables the value field.
        if (key.equals(maxVideoBitrateKey)) {
            updateMaxVideoBitrateEnabled(sharedPreferences);
        }
        if (key.equals(startAudioBitrateKey)) {
            updateAudioBitrateEnabled(sharedPreferences);
        }
        if (key.equals(enableDataChannelKey)) {
            updateDataChannelEnabled(sharedPreferences);
        }
    }
    private void updateStringSummary(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        // A key with no stored value shows an empty summary.
        updatedPref.setSummary(sharedPreferences.getString(key, ""));
    }
    private void updateBitrateSummary(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        // A stored "1700" shows as "1700 kbps"; a missing value gives " kbps".
        updatedPref.setSummary(sharedPreferences.getString(key, "") + " kbps");
    }
    private void updateBooleanSummary(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        // A key with no stored value counts as true, so it reads as enabled.
        boolean value = sharedPreferences.getBoolean(key, true);
        updatedPref.setSummary(
                value ? getString(R.string.pref_value_enabled) : getString(R.string.pref_value_disabled));
    }
    private void updateMaxVideoBitrateEnabled(SharedPreferences sharedPreferences) {
        Preference bitratePreferenceValue = settingsFragment.findPreference(maxVideoBitrateValueKey);
        String bitrateKeyDefault = getString(R.string.pref_maxvideobitrate_default);
        String bitratePreferenceKey = sharedPreferences.getString(maxVideoBitrateKey, bitrateKeyDefault);
        // The numeric field is editable only when the chosen mode differs from the default
        // resource string. With no stored choice the mode falls back to that default, so the field
        // stays disabled.
        bitratePreferenceValue.setEnabled(!bitratePreferenceKey.equals(bitrateKeyDefault));
    }
    private void updateAudioBitrateEnabled(SharedPreferences sharedPreferences) {
        Preference bitratePreferenceValue = settingsFragment.findPreference(startAudioBitrateValueKey);
        String bitrateKeyDefault = getString(R.string.pref_startaudiobitrate_default);
        String bitratePreferenceKey = sharedPreferences.getString(startAudioBitrateKey, bitrateKeyDefault);
        // Same rule for the starting audio bitrate: its value field is editable only when a
        // non-default mode is stored.
        bitratePreferenceValue.setEnabled(!bitratePreferenceKey.equals(bitrateKeyDefault));
    }
    private void updateDataChannelEnabled(SharedPreferences sharedPreferences) {
        // All six data channel sub-options follow the master switch, which counts as on when it
        // was never set.
        boolean enabled = sharedPreferences.getBoolean(enableDataChannelKey, true);
        Preference dataChannelOrdered = settingsFragment.findPreference(orderedKey);
        Preference dataChannelMaxRetransmitTimeMs = settingsFragment.findPreference(maxRetransmitTimeMsKey);
        Preference dataChannelMaxRetransmits = settingsFragment.findPreference(maxRetransmitsKey);
        Preference dataChannelProtocol = settingsFragment.findPreference(dataProtocolKey);
        Preference dataChannelNegotiated = settingsFragment.findPreference(negotiatedKey);
        Preference dataChannelId = settingsFragment.findPreference(dataIdKey);
        dataChannelOrdered.setEnabled(enabled);
        dataChannelMaxRetransmitTimeMs.setEnabled(enabled);
        dataChannelMaxRetransmits.setEnabled(enabled);
        dataChannelProtocol.setEnabled(enabled);
        dataChannelNegotiated.setEnabled(enabled);
        dataChannelId.setEnabled(enabled);
    }
    private void updateListSummary(SharedPreferences sharedPreferences, String key) {
        ListPreference updatedPref = (ListPreference) settingsFragment.findPreference(key);
        // getEntry gives the human-readable label for the stored value rather than the value
        // itself.
        updatedPref.setSummary(updatedPref.getEntry());
    }
}
