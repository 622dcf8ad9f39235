/*
 * Robolectric tests for ConnectActivity on a 960x540 dp landscape screen, covering its clock,
 * device-name label, first-run and update dialogs, settings entries, history and join flow. setUp
 * stores a device name and the current version code, so neither the name screen nor the first-run
 * prompt interferes, and grants camera, audio and storage permissions. Tests that join type a
 * number into the room field, press connect, and then read the extras of the call intent that
 * awaitCall returns. Clock ticks and delayed work advance only when idle moves the main looper.
 */
package com.calvovex.videoconference;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.videoconference.activity.DeviceNameSetting;
import com.calvovex.videoconference.activity.SettingActivity;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.bean.PassCodeMsg;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.view.PinDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ConnectActivityTest extends ServerTest {
    private ActivityController<ConnectActivity> controller;
    private ConnectActivity activity;

    @Before
    public void setUp() {
        // A non-empty name keeps the name screen from opening at start, as the test with an empty
        // name shows.
        PrefUtils.putString(app, "device_name", "Room TV");
        // Matching the build's version code marks the app as already run, so no privacy dialog
        // appears.
        PrefUtils.putInt(app, "app_version", BuildConfig.VERSION_CODE);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void start() {
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
    }

    private void join(String number) {
        ((EditText) activity.findViewById(R.id.room_edittext)).setText(number);
        activity.findViewById(R.id.connect_button).performClick();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void mainScreenShowsClockAndDeviceNameCutToWidth20() {
        PrefUtils.putString(app, "device_name", "大会议室电视Room-TV-1"); // a wide character counts 2
        start();
        // Each of the six wide characters counts 2, so they make 12, and "Room-TV-" brings the
        // width to 20. The final "1" would make 21, so it is cut and replaced by the ellipsis.
        assertEquals("大会议室电视Room-TV-...", ((TextView) activity.findViewById(R.id.tv_device_name)).getText().toString());
        // The date follows yyyy/MM/dd, and the time is h:mm with an optional AM or PM suffix.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()),
                ((TextView) activity.findViewById(R.id.txt_date)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.txt_time)).getText().toString().matches("\\d{1,2}:\\d\\d(AM|PM)?"));
    }

    @Test
    public void twelveHourClockShowsNoonAndMidnightAsTwelve() {
        // Forces the 12-hour setting.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        TimeZone zone = TimeZone.getDefault();
        // now is the milliseconds past UTC midnight, less 30 minutes. A raw offset of 12 h minus
        // now puts local time at 12:30, and an offset of minus now puts it at 00:30. For example,
        // at UTC 10:00, now is 9:30 and the offsets are +2:30 and -9:30.
        long now = System.currentTimeMillis() % 86_400_000L - 1_800_000L; // zones where it is now 12:30 and 00:30
        try {
            TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000L - now), "noon"));
            start();
            TextView time = activity.findViewById(R.id.txt_time);
            // The 3\d lets minutes pass during the run. Noon must read 12 with PM.
            assertTrue(time.getText().toString().matches("12:3\\dPM"));
            TimeZone.setDefault(new SimpleTimeZone((int) -now, "midnight"));
            // One second of looper time lets the clock redraw in the new default zone, where
            // midnight must read 12 with AM.
            idle(1000);
            assertTrue(time.getText().toString().matches("12:3\\dAM"));
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void destroyLeavesTheBusAndStopsTheClock() {
        start();
        TextView time = activity.findViewById(R.id.txt_time);
        // After full teardown the activity must be off the bus. Clearing the text and running five
        // seconds of looper time proves nothing still writes the clock.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
        time.setText("");
        idle(5000);
        assertEquals("", time.getText().toString());
    }

    @Test
    public void aViewIntentJoinsTheLastRoom() throws Exception {
        // Stores the last room under the room preference key, so a VIEW intent joins it without
        // any typing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_room_key), "800101").commit();
        activity = Robolectric.buildActivity(ConnectActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertEquals("800101", awaitCall(activity).getStringExtra("org.appspot.apprtc.ROOMPIN"));
    }

    @Test
    public void withoutDeviceNameTheNameScreenOpens() {
        PrefUtils.putString(app, "device_name", "");
        start();
        assertEquals(DeviceNameSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunAcceptAsksPermissionsAndStoresVersion() {
        // Version 0 makes this a first run. Denying the camera leaves a permission to request.
        PrefUtils.putInt(app, "app_version", 0);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        // The privacy dialog appears only after a second of looper time.
        assertNull(ShadowDialog.getLatestDialog());
        idle(1000);
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.dialog_positive).performClick();
        // Accepting requests permissions with code 300 and stores the build's version, so the next
        // start is not a first run.
        assertEquals(300, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(BuildConfig.VERSION_CODE, PrefUtils.getInt(app, "app_version", 0));
    }

    @Test
    @SuppressWarnings("removal")
    public void firstRunDeclineEndsTheApp() {
        PrefUtils.putInt(app, "app_version", 0);
        start();
        idle(1000);
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into an exception so the decline cannot end the test JVM. The open
        // checkPermission lets the old manager be put back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick());
            // Declining must exit with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The version stays 0, so the prompt shows again on the next start.
        assertEquals(0, PrefUtils.getInt(app, "app_version", 0));
    }

    @Test
    public void settingsIconOpensTheSettingsHub() {
        start();
        // The gear icon opens SettingActivity, a different screen from the SettingsActivity the
        // menu opens.
        activity.findViewById(R.id.iv_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuKeyOffersCallSettingsWhichOpensThePreferences() {
        start();
        View decor = activity.getWindow().getDecorView();
        // Key down and up open the options menu. The loopback item is not handled, while settings
        // is and opens SettingsActivity.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertFalse(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_loopback, 0));
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectJoinsRoom() throws Exception {
        start();
        join("800101");
        // The progress dialog shows during the lookup and is dismissed once the call starts.
        // 800101 resolves to room 8001 with no pin_code extra.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent call = awaitCall(activity);
        assertEquals("8001", call.getStringExtra("org.appspot.apprtc.ROOMID"));
        assertEquals("800101", call.getStringExtra("org.appspot.apprtc.ROOMPIN"));
        assertNull(call.getStringExtra("pin_code"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pinRoomAsksForThePin() throws Exception {
        start();
        // 800201 needs a PIN. A wrong PIN toasts pin_error and keeps the dialog open, while the
        // right one is passed as pin_code with IF_NEED_PIN set.
        join("800201");
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof PinDialog);
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_pin)).setText("1111");
        pin.findViewById(R.id.btn_pin_ok).performClick();
        waitFor("pin_error", () -> activity.getString(R.string.pin_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pin.isShowing());
        ((EditText) pin.findViewById(R.id.et_pin)).setText("4321");
        pin.findViewById(R.id.btn_pin_ok).performClick();
        Intent call = awaitCall(activity);
        assertEquals("4321", call.getStringExtra("pin_code"));
        assertTrue(call.getBooleanExtra("org.appspot.apprtc.IF_NEED_PIN", false));
        assertFalse(pin.isShowing());
    }

    @Test
    public void unknownNumberShowsError() throws Exception {
        start();
        // An unknown number only toasts and starts no activity.
        join("9999");
        waitFor("meet_pwd_error", () -> activity.getString(R.string.meet_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldDoesNothingAndNoDeviceNameShowsToast() {
        start();
        // Blank input is ignored before any lookup. With an empty device name, a valid number gets
        // a toast asking for a name, and still no dialog.
        join("  ");
        assertNull(ShadowDialog.getLatestDialog());
        PrefUtils.putString(app, "device_name", "");
        join("800101");
        assertEquals(activity.getString(R.string.setting_device_name), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerShowsDomainError() throws Exception {
        start();
        // With the server stopped, the lookup fails with the domain error.
        server.stop();
        join("800101");
        waitFor("domain error", () -> activity.getString(R.string.join_meet_failed_domian_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void joinedNumbersLeadTheHistoryAndARowJoins() throws Exception {
        start();
        // Eight joins are posted as events. Newest first with the repeated 3 moved up, this gives
        // 800101, 3, 6, 5, 4, 2, 1, and only the first five are kept.
        for (String room : new String[]{"1", "2", "3", "4", "5", "6", "3", "800101"}) {
            PassCodeMsg msg = new PassCodeMsg();
            msg.setPwd(room);
            EventBus.getDefault().post(msg);
        }
        assertEquals("[\"800101\",\"3\",\"6\",\"5\",\"4\"]", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(activity.getString(R.string.pref_room_list_key), null));
        // Pause and resume reload the stored list into the history view.
        controller.pause().resume();
        RecyclerView history = activity.findViewById(R.id.lv_history);
        // Touching the room field reveals the history. A short idle lets the RecyclerView lay out
        // its rows before row 0 is clicked.
        activity.findViewById(R.id.room_edittext).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, history.getVisibility());
        idle(100);
        history.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("800101", awaitCall(activity).getStringExtra("org.appspot.apprtc.ROOMPIN"));
    }

    @Test
    public void newerVersionOffersUpdateAndOpensInstaller() throws Exception {
        // FileProvider keeps the roots it resolved in a static cache: drop the earlier tests' folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        start();
        // Five seconds of looper time let the version check run, after which the server offers a
        // newer version.
        idle(5000);
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_tip),
                ((TextView) update.findViewById(R.id.dialog_message)).getText().toString());
        // Accepting shows the download overlay and sets the static downloading flag. When the file
        // arrives, an installer VIEW intent for an APK through the app's FileProvider authority
        // starts and the overlay hides.
        update.findViewById(R.id.dialog_positive).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_download).getVisibility());
        assertTrue(ApiClient.isDownloading);
        Intent[] install = new Intent[1];
        waitFor("installer", () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.calvovex.videoconference.provider", install[0].getData().getAuthority());
        assertEquals(View.GONE, activity.findViewById(R.id.view_download).getVisibility());
    }

    @Test
    public void failedDownloadHidesTheOverlay() throws Exception {
        start();
        idle(5000);
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The server is stopped only after the update offer arrives, so the download itself fails.
        // The overlay must hide and the flag must clear.
        server.stop();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor("download failed", () -> activity.getString(R.string.download_update_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.view_download).getVisibility());
        assertFalse(ApiClient.isDownloading);
    }
}
