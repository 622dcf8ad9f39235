/*
 * Tests the settings screen against the ServerTest server, with the device name preset to "Room
 * TV". A test builds the screen only after seeding preferences, because the labels are read when
 * the screen starts. The tests check the row labels for stored values, the target screen and
 * extras each row opens, the domain edit round trip through DomainNameActivity into
 * ApiClient.baseUrl, and the list dialogs, which store a preference value and relabel their row.
 * They also cover video input with a shadowed shell listing two devices, and the update check.
 */
package com.calvovex.videoconference.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.ServerTest;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.ShellUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends ServerTest {
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() {
        PrefUtils.putString(app, "device_name", "Room TV");
    }

    private void start() {
        // setup() runs create, start and resume. The controller is kept so a test can pause and
        // resume the same instance later.
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a row, then the given line of the list dialog it opens, which closes. */
    private void pick(int row, int line) {
        // The row opens a list dialog. The click is made through the ListView's shadow, and the
        // dialog must close by itself after the pick.
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf((ListView) dialog.findViewById(R.id.dialog_list)).performItemClick(line);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rowLabelsShowStoredValues() {
        // The stored values are not dialog indexes. For example, an audio_output of 3 must show
        // the line output label, an audio_input of 2 the USB label, and an answer_mode of 2 auto
        // answer.
        PrefUtils.putInt(app, "video_definition_wifi", 1080);
        PrefUtils.putInt(app, "video_definition_net", 480);
        PrefUtils.putInt(app, "audio_output", 3);
        PrefUtils.putInt(app, "audio_input", 2);
        PrefUtils.putInt(app, "answer_mode", 2);
        // The stored location is the code at index 1, and the label must be entry 1 of the
        // meet_locations array.
        PrefUtils.putString(app, "current_location", ApiClient.locationCodes.get(1));
        start();
        assertEquals("Room TV", text(R.id.tv_name_setting));
        // The server URL is longer than the label allows, so only its first 18 characters are
        // shown, followed by "...".
        assertEquals(server.baseUrl().substring(0, 18) + "...", text(R.id.tv_ym_setting));
        assertEquals(activity.getString(R.string.definition_1080), text(R.id.tv_wifi_setting));
        assertEquals(activity.getString(R.string.definition_480), text(R.id.tv_4G_setting));
        assertEquals(activity.getString(R.string.line_audio_output), text(R.id.txt_audio_output));
        assertEquals(activity.getString(R.string.usb_audio_input), text(R.id.txt_audio_input));
        assertEquals(activity.getString(R.string.auto_answer_mode), text(R.id.tv_answer_status));
        assertEquals(activity.getResources().getStringArray(R.array.meet_locations)[1], text(R.id.txt_location));
        assertEquals(activity.getString(R.string.un_logining), text(R.id.tv_login_status));
        // The update row appends the current version name in the form "(current V 1.0.0)".
        assertEquals(activity.getString(R.string.update) + "(current V 1.0.0)", text(R.id.txt_update));
    }

    @Test
    public void screenRowsOpenTheirScreens() {
        start();
        // Each row holds a view to click, the activity it must start, the expected from_setting
        // extra, and an optional video_quality extra. Rows without a fourth element expect no
        // video_quality extra at all.
        Object[][] rows = {
                {R.id.ll_name_setting, DeviceNameSetting.class, true}, {R.id.btn_device_name, DeviceNameSetting.class, true},
                {R.id.ll_ym_setting, DomainNameActivity.class, true}, {R.id.ll_wifi_setting, VideoQualityActivity.class, true, "wifi"},
                {R.id.ll_4G_setting, VideoQualityActivity.class, true, "netWork"}, {R.id.btn_login_sip, LoginSipAccountActivity.class, true},
                {R.id.ll_about_setting, AboutActivity.class, false}, {R.id.ll_contact, ContactUsActivity.class, false},
                {R.id.btn_wlan, LanSettingActivity.class, false}, {R.id.btn_wifi, WifiSettingActivity.class, false},
                {R.id.btn_test, TestDeviceActivity.class, false}, {R.id.btn_date_time, TimeSettingActivity.class, false}};
        // getNextStartedActivity consumes the intent it returns, so each click is checked against
        // the activity it started and not an earlier one.
        for (Object[] row : rows) {
            activity.findViewById((Integer) row[0]).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            assertEquals(row[2], next.getBooleanExtra("from_setting", false));
            assertEquals(row.length > 3 ? row[3] : null, next.getStringExtra("video_quality"));
        }
    }

    @Test
    public void domainIsSavedShownAndUsedByApiClient() {
        start();
        activity.findViewById(R.id.ll_ym_setting).performClick();
        DomainNameActivity domain = Robolectric.buildActivity(DomainNameActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) domain.findViewById(R.id.edit_domain)).setText(" http://meet.test ");
        // The domain is typed with spaces around it. Saving stores it trimmed and finishes the
        // editor.
        domain.findViewById(R.id.tv_title_save).performClick();
        assertTrue(domain.isFinishing());
        // Pause and resume make the settings screen read the domain again, so its label shows the
        // new value.
        controller.pause().resume();
        assertEquals("http://meet.test", text(R.id.tv_ym_setting));
        // Getting the client instance picks up the saved domain as ApiClient.baseUrl.
        ApiClient.getInstance(app);
        assertEquals("http://meet.test", ApiClient.baseUrl);
    }

    @Test
    public void choiceRowsStoreThePickAndRelabel() {
        start();
        pick(R.id.btn_meet_definition, 0);
        assertEquals(480, PrefUtils.getInt(app, "meet_definition", 0));
        pick(R.id.btn_audio_output, 1);
        assertEquals(3, PrefUtils.getInt(app, "audio_output", 0));
        assertEquals(activity.getString(R.string.line_audio_output), text(R.id.txt_audio_output));
        pick(R.id.btn_audio_input, 1);
        assertEquals(3, PrefUtils.getInt(app, "audio_input", 0));
        assertEquals(activity.getString(R.string.line_audio_input), text(R.id.txt_audio_input));
        pick(R.id.btn_answer_mode, 1);
        assertEquals(2, PrefUtils.getInt(app, "answer_mode", 0));
        assertEquals(activity.getString(R.string.auto_answer_mode), text(R.id.tv_answer_status));
        pick(R.id.btn_screen_output, 1);
        assertEquals("< 720 >", text(R.id.txt_definition));
    }

    @Test
    @Config(shadows = TwoVideoDevices.class, instrumentedPackages = "com.calvovex.videoconference.util")
    public void videoInputListsTheVideoDevicesAndStoresThePick() {
        start();
        pick(R.id.btn_video_input, 1);
        assertEquals(1, PrefUtils.getInt(app, "camera_id", 0));
        assertEquals("Camera1", text(R.id.tv_camera_status));
    }

    /** The box's /dev as the shell lists it: two video devices. */
    @Implements(ShellUtil.class)
    public static class TwoVideoDevices {
        @Implementation
        protected static ShellUtil.CommandResult execute(String command, boolean asRoot) {
            // Only commands starting with "ls /dev/" get output, the two lines video0 and video1.
            // Any other command gets an empty successMsg.
            ShellUtil.CommandResult result = new ShellUtil.CommandResult();
            result.successMsg = command.startsWith("ls /dev/") ? "video0\nvideo1" : "";
            return result;
        }
    }

    @Test
    public void updateCheckOffersANewerVersionOrSaysNone() throws Exception {
        start();
        activity.findViewById(R.id.btn_update).performClick();
        // The check runs in the background, so the test waits until the latest dialog has a title
        // view, then checks that the title is the update text.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null);
        assertEquals(activity.getString(R.string.update_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // After the server's reported version is changed, the same button must give the no_update
        // toast instead of the dialog.
        server.setAppVersion(100002, "1.0.0");
        activity.findViewById(R.id.btn_update).performClick();
        waitFor("no_update", () -> activity.getString(R.string.no_update).equals(ShadowToast.getTextOfLatestToast()));
    }
}
