/*
 * Starts each simple screen with the intent extras its callers pass, then checks what it shows and
 * what it stores. The screens covered are the device name, About and its policy pages, contact,
 * video quality, meeting definition, time format, Wi-Fi password, browser and the speaker test.
 * Stored choices are read back through PrefUtils or Settings.System, and results through the
 * activity's shadow. Posted names reach this object, which is subscribed on the default EventBus
 * only around the save click. The speaker tests capture the MediaPlayer the activity creates and
 * poll its shadow state, because that state changes after the click returns.
 */
package com.calvovex.videoconference.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.bean.ModifyDeviceNameMsg;
import com.calvovex.videoconference.util.PrefUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the first issue, each started the way its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class LeafScreensTest {
    /**
     * The Robolectric application, used for building intents and reading prefs and settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names received by onDeviceName while this object is registered.
     */
    private final List<String> postedNames = new ArrayList<>();

    /**
     * Public and annotated so EventBus can deliver ModifyDeviceNameMsg to this test object.
     */
    @Subscribe
    public void onDeviceName(ModifyDeviceNameMsg msg) {
        postedNames.add(msg.getDeviceName());
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start and resume, so the screen is showing before the test reads it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private Intent intent(Class<?> cls) {
        return new Intent(app, cls);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int drawableRes(ImageView v) {
        // The resource id the drawable was created from, which is used to tell icons apart.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deviceNameIsSavedAndPosted() {
        PrefUtils.putString(app, "device_name", "Old box");
        // from_setting true gives the settings variant: an OK save label and a visible cancel.
        DeviceNameSetting a = start(DeviceNameSetting.class, intent(DeviceNameSetting.class).putExtra("from_setting", true));
        EditText edit = a.findViewById(R.id.edit_name);
        TextView save = a.findViewById(R.id.tv_title_save);
        assertEquals("Old box", edit.getText().toString());
        assertEquals("OK", save.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_title_cancle).getVisibility());

        // Registered only around the click and unregistered in finally, because the default bus
        // outlives this test.
        EventBus.getDefault().register(this);
        try {
            // The surrounding spaces must be trimmed before the name is stored and posted.
            edit.setText("  Room 4 TV  ");
            save.performClick();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("Room 4 TV", PrefUtils.getString(app, "device_name"));
        // Exactly one post, delivered before performClick returns.
        assertEquals(1, postedNames.size());
        assertEquals("Room 4 TV", postedNames.get(0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void blankDeviceNameIsRefused() {
        DeviceNameSetting a = start(DeviceNameSetting.class, intent(DeviceNameSetting.class));
        // Without from_setting there is no cancel, so a name has to be entered.
        assertEquals(View.GONE, a.findViewById(R.id.tv_title_cancle).getVisibility());
        ((EditText) a.findViewById(R.id.edit_name)).setText("   ");
        a.findViewById(R.id.tv_title_save).performClick();
        assertEquals("Please enter a device name", ShadowToast.getTextOfLatestToast());
        // The empty default shows that nothing was written.
        assertEquals("", PrefUtils.getString(app, "device_name"));
        assertFalse(a.isFinishing());
    }

    /** Presses Back as the remote does. */
    private static void back(Activity a) {
        // A full press, down then up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWithANameStoredOnlyLeaves() {
        PrefUtils.putString(app, "device_name", "Old box");
        DeviceNameSetting a = start(DeviceNameSetting.class, intent(DeviceNameSetting.class));
        back(a);
        // Nothing is started on the application: with a name already stored, Back only closes the
        // screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensBothPolicyPages() {
        AboutActivity a = start(AboutActivity.class, intent(AboutActivity.class));
        assertEquals("About", text(a, R.id.tv_title_name));
        // The version label puts V and a space before the version.
        assertEquals("V 1.0.0", text(a, R.id.txt_version));

        a.findViewById(R.id.ll_privacy_about_setting).performClick();
        // Both clicks start activities through the application, so they are read from its shadow
        // in order.
        Intent privacy = shadowOf(app).getNextStartedActivity();
        a.findViewById(R.id.ll_argeement_about_setting).performClick();
        Intent agreement = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyServiceActivity.class.getName(), privacy.getComponent().getClassName());
        // The extra keyed privacy_policy names the page: privacy_policy or user_agreement.
        assertEquals("privacy_policy", privacy.getStringExtra("privacy_policy"));
        assertEquals("user_agreement", agreement.getStringExtra("privacy_policy"));

        // The pages open as About opened them.
        PrivacyServiceActivity p = start(PrivacyServiceActivity.class, privacy);
        assertEquals("Privacy Policy", text(p, R.id.tv_title_name));
        // Each page loads its ApiClient URL in the web view.
        assertEquals(ApiClient.PRIVACY_POLICY_URL, shadowOf((WebView) p.findViewById(R.id.webview)).getLastLoadedUrl());
        p = start(PrivacyServiceActivity.class, agreement);
        assertEquals("User Agreement", text(p, R.id.tv_title_name));
        assertEquals(ApiClient.USER_AGREEMENT_URL, shadowOf((WebView) p.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void contactUsOpens() {
        Activity a = start(ContactUsActivity.class, intent(ContactUsActivity.class));
        // Only checks that the screen comes up.
        assertTrue(a.getWindow().getDecorView().isShown());
    }

    @Test
    public void videoQualityChoiceIsStoredUnderItsKey() {
        // 480 stored for Wi-Fi ticks the standard row.
        PrefUtils.putInt(app, "video_definition_wifi", 480);
        VideoQualityActivity a = start(VideoQualityActivity.class,
                intent(VideoQualityActivity.class).putExtra("video_quality", "wifi").putExtra("from_setting", true));
        assertEquals("Video quality on Wi-Fi", text(a, R.id.tv_title_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_standard_definition).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_higher_definition).getVisibility());

        a.findViewById(R.id.rl_higher_definition).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_higher_definition).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_standard_definition).getVisibility());
        // A tap only moves the tick; nothing is written before save.
        assertEquals(480, PrefUtils.getInt(app, "video_definition_wifi", 0));

        a.findViewById(R.id.tv_title_save).performClick();
        // Save writes the higher row's 1080 to the chosen key and copies it to meet_definition.
        assertEquals(1080, PrefUtils.getInt(app, "video_definition_wifi", 0));
        assertEquals(1080, PrefUtils.getInt(app, "meet_definition", 0));
        // The other network's key stays unset.
        assertEquals(-1, PrefUtils.getInt(app, "video_definition_net", -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoQualityCancelWritesNothing() {
        VideoQualityActivity a = start(VideoQualityActivity.class,
                intent(VideoQualityActivity.class).putExtra("video_quality", "netWork").putExtra("from_setting", true));
        assertEquals("Video quality on mobile network", text(a, R.id.tv_title_name));
        // With nothing stored, the high row is ticked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_high_definition).getVisibility());
        a.findViewById(R.id.rl_standard_definition).performClick();
        a.findViewById(R.id.tv_title_cancle).performClick();
        // Cancel discards the tap and the key stays unset.
        assertEquals(-1, PrefUtils.getInt(app, "video_definition_net", -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoQualitySaveWithoutATapKeepsTheStoredChoice() {
        PrefUtils.putInt(app, "video_definition_net", 1080);
        VideoQualityActivity a = start(VideoQualityActivity.class,
                intent(VideoQualityActivity.class).putExtra("video_quality", "netWork").putExtra("from_setting", true));
        a.findViewById(R.id.tv_title_save).performClick();
        // Save with no tap writes back the stored value and copies it to meet_definition.
        assertEquals(1080, PrefUtils.getInt(app, "video_definition_net", 0));
        assertEquals(1080, PrefUtils.getInt(app, "meet_definition", 0));
    }

    @Test
    public void definitionButtonsStoreTheirHeight() {
        DefinitionSettingActivity a = start(DefinitionSettingActivity.class, intent(DefinitionSettingActivity.class));
        Button b640 = a.findViewById(R.id.btn_640);
        Button b720 = a.findViewById(R.id.btn_720);
        Button b1080 = a.findViewById(R.id.btn_1080);
        // 720 is selected when nothing has been chosen.
        assertTrue(b720.isSelected());

        b640.performClick();
        // btn_640 stores 480, and only the pressed button stays selected.
        assertEquals(480, PrefUtils.getInt(app, "meet_definition", 0));
        assertTrue(b640.isSelected());
        assertFalse(b720.isSelected());
        b1080.performClick();
        assertEquals(1080, PrefUtils.getInt(app, "meet_definition", 0));
        assertTrue(b1080.isSelected());
        b720.performClick();
        assertEquals(720, PrefUtils.getInt(app, "meet_definition", 0));

        // OK just leaves, since each press has already stored its height.
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void definitionFromSettingsLeavesOnBackButNotInTheGuide() {
        DefinitionSettingActivity guide = start(DefinitionSettingActivity.class, intent(DefinitionSettingActivity.class));
        // Opened as the guide opens it, Back does not close the screen.
        back(guide);
        assertFalse(guide.isFinishing());
        DefinitionSettingActivity a = start(DefinitionSettingActivity.class,
                intent(DefinitionSettingActivity.class).putExtra("from_setting", true));
        // From settings there is no OK button, so Back is the way out.
        assertEquals(View.GONE, a.findViewById(R.id.btn_ok).getVisibility());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void timeFormatRowFlips12And24Hours() {
        // "24" in TIME_12_24 selects the 24-hour clock, shown with the switch on.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        TimeSettingActivity a = start(TimeSettingActivity.class, intent(TimeSettingActivity.class));
        ImageView toggle = a.findViewById(R.id.iv_switch);
        TextView date = a.findViewById(R.id.txt_date);
        assertEquals(R.drawable.ic_switch_on, drawableRes(toggle));
        assertTrue(text(a, R.id.txt_time_area).startsWith("Time zone: "));
        // The 24-hour form is a four-digit year, then two-digit month, day, hour and minute.
        assertTrue(date.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

        a.findViewById(R.id.ll_time_format).performClick();
        // The click's refresh runs on the main looper before the date is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24));
        assertEquals(R.drawable.ic_switch_off, drawableRes(toggle));
        // The 12-hour form allows a one-digit hour and appends AM or PM with no space.
        assertTrue(date.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d{1,2}:\\d\\d[AP]M"));

        a.findViewById(R.id.ll_time_format).performClick();
        // A second click flips the setting back.
        assertEquals("24", Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24));
        assertEquals(R.drawable.ic_switch_on, drawableRes(toggle));
    }

    @Test
    public void twelveHourClockShowsMidnightAsTwelveAm() {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 00:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (30 * 60000 - System.currentTimeMillis() % 86400000L), "Test"));
        try {
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
            TimeSettingActivity a = start(TimeSettingActivity.class, intent(TimeSettingActivity.class));
            // Hour 0 must read 12 with AM; the date text doubles as the failure message.
            assertTrue(text(a, R.id.txt_date), text(a, R.id.txt_date).matches(".* 12:\\d\\dAM"));
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void wifiPasswordIsReturnedAndEmptyRefused() {
        InputWifiPwdActivity a = start(InputWifiPwdActivity.class,
                intent(InputWifiPwdActivity.class).putExtra("wifi_ssid", "Office-Network-5G-Second-Floor"));
        // The 30-character SSID is cut to its first 20 characters plus three dots.
        assertEquals("Connect to Office-Network-5G-Se...",
                text(a, R.id.txt_input_wifi_pwd));
        EditText pwd = a.findViewById(R.id.edit_wifi_pwd);

        pwd.setText("   ");
        a.findViewById(R.id.btn_next).performClick();
        // Whitespace alone counts as empty.
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        pwd.setText(" s3cret ");
        // The keyboard's Go action submits just as the button does.
        pwd.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The password comes back trimmed, under wifi_pwd, with RESULT_OK.
        assertEquals("s3cret", shadowOf(a).getResultIntent().getStringExtra("wifi_pwd"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void browserLoadsHomeAndRefusesDownloads() {
        BroswerActivity a = start(BroswerActivity.class, intent(BroswerActivity.class));
        WebView web = a.findViewById(R.id.webview);
        assertEquals("http://www.portal.example", shadowOf(web).getLastLoadedUrl());
        // The web view sends the user agent string windows.
        assertEquals("windows", web.getSettings().getUserAgentString());
        // A link ending in .apk is intercepted, while an ordinary page is left to load.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.portal.example/setup.apk"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.portal.example/login"));

        ArrayList<View> close = new ArrayList<>();
        // The close control is found by its Close text, taking the first match.
        a.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void testDevicePlaysAndStopsItsSound() throws Exception {
        // The host's speaker: any data source plays for 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        // The create listener captures the player the activity makes, so the test can inspect its
        // state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
        ActivityController<TestDeviceActivity> c = Robolectric.buildActivity(TestDeviceActivity.class,
                intent(TestDeviceActivity.class)).setup();
        TestDeviceActivity a = c.get();
        Button button = a.findViewById(R.id.btn_start_test);
        ImageView speaker = a.findViewById(R.id.img_loundspeaker);
        try {
            assertEquals("Test speaker", button.getText().toString());
            button.performClick();
            // While playing, the button offers Stop and the speaker icon shows volume_up.
            assertEquals("Stop", button.getText().toString());
            assertEquals(R.drawable.volume_up, drawableRes(speaker));
            // Polls up to 100 times at 20 ms for the player to exist and be playing.
            for (int i = 0; i < 100 && (player.get() == null || !player.get().isPlaying()); i++) {
                Thread.sleep(20);
            }
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.get()).getState());
            // The sound loops until stopped.
            assertTrue(player.get().isLooping());

            button.performClick();
            // Stop pauses the player rather than releasing it, and the button and icon return to
            // idle.
            assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.get()).getState());
            assertEquals("Test speaker", button.getText().toString());
            assertEquals(R.drawable.ic_loudspeaker, drawableRes(speaker));
        } finally {
            // The activity is torn down even when an assertion fails.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void testDeviceReleasesItsSoundWhenLeftAndAfterACameraError() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> { // a released player refuses calls, as on a device
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player.set(mp);
        });
        // Runs once with a camera error before leaving and once without one.
        for (boolean cameraError : new boolean[]{true, false}) {
            // Cleared so awaitState waits for this round's player and not the previous one.
            player.set(null);
            ActivityController<TestDeviceActivity> c = Robolectric.buildActivity(TestDeviceActivity.class,
                    intent(TestDeviceActivity.class)).setup();
            c.get().findViewById(R.id.btn_start_test).performClick();
            awaitState(player, ShadowMediaPlayer.State.STARTED);
            if (cameraError) {
                // errorCallback is the activity's camera error callback, called directly with a
                // server-died error.
                c.get().errorCallback.onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
                // The camera error alone releases the sound.
                awaitState(player, ShadowMediaPlayer.State.END);
            }
            // Leaving: onPause pauses a sound still held, then onDestroy releases it.
            c.pause().stop().destroy();
            // In both rounds the player ends released after destroy.
            awaitState(player, ShadowMediaPlayer.State.END);
        }
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").isEmpty()); // no thread touched a released player
    }

    private static void awaitState(AtomicReference<MediaPlayer> player, ShadowMediaPlayer.State state) throws Exception {
        // Polls up to 100 times at 20 ms until a player exists and is in the wanted state; the
        // assertion below reports a timeout.
        for (int i = 0; i < 100 && (player.get() == null || shadowOf(player.get()).getState() != state); i++) {
            Thread.sleep(20);
        }
        assertEquals(state, shadowOf(player.get()).getState());
    }
}
