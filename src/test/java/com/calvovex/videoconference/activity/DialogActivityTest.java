/*
 * Tests DialogActivity, the incoming-call screen, against StandInServer through ServerTest. Each
 * test starts the screen with name and password extras and waits until its call record row exists.
 * It then drives answering, refusing, the cancel broadcast, the auto-answer and timeout timers,
 * and the power key. setUp makes ActivityManager list CallPlayerService as running, so the screen
 * sees the ring in progress. Rows are read off the main thread through offMain, and closeDatabase
 * runs after each test.
 */
package com.calvovex.videoconference.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvovex.videoconference.CallActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.ServerTest;
import com.calvovex.videoconference.dao.AppDatabase;
import com.calvovex.videoconference.dao.CallRecord;
import com.calvovex.videoconference.service.CallPlayerService;
import com.calvovex.videoconference.util.PrefUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static com.calvovex.videoconference.activity.HistoryActivityTest.closeDatabase;
import static com.calvovex.videoconference.activity.HistoryActivityTest.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The incoming-call screen, started as the SIP client starts it. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest extends ServerTest {
    /**
     * Passed as the password extra. The test expects it as the row's password, the server result's
     * remoteSn and the call's ROOMPIN.
     */
    private static final String NUMBER = "800101";
    private ActivityController<DialogActivity> controller;
    private DialogActivity activity;

    @Before
    public void setUp() {
        PrefUtils.putString(app, "device_name", "Box 1");
        // what ActivityManager reports once the ring has started
        ActivityManager.RunningServiceInfo ring = new ActivityManager.RunningServiceInfo();
        // The shadow reports this list as the running services, so any check by the screen for a
        // running CallPlayerService finds it.
        ring.service = new ComponentName(app, CallPlayerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(ring));
    }

    @After
    public void tearDown() {
        // Closes the database so the next test does not reuse this test's instance.
        closeDatabase();
    }

    @Test
    public void showsTheCallerRingsAndStoresAMissedRow() throws Exception {
        start("Meeting Room A at the front desk");
        // A long name is cut to its first 16 characters, "Meeting Room A a", followed by "..." and
        // " is calling".
        assertEquals("Meeting Room A a... is calling", text(R.id.tv_caller_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_calling_answer).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_calling_answer).isFocused());
        assertEquals(CallPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        CallRecord row = onlyRow();
        assertEquals(NUMBER, row.getPassword());
        // A newly shown, unanswered call is stored with status "3". Answering changes it to "1"
        // and refusing to "2".
        assertEquals("3", row.getStatus());
    }

    @Test
    public void answerStopsTheRingTellsTheServerAndJoins() throws Exception {
        start("Alice");
        activity.findViewById(R.id.btn_calling_answer).performClick();
        assertRingStopped();
        // awaitCall also checks request code 100 and the CallActivity target.
        Intent call = awaitCall(activity);
        assertEquals("8001", call.getStringExtra("org.appspot.apprtc.ROOMID"));
        assertEquals(NUMBER, call.getStringExtra("org.appspot.apprtc.ROOMPIN"));
        // The answer reaches the server as one calling result with code "1".
        waitFor("notice", () -> server.callingResults().size() == 1);
        assertResult("1");
        assertEquals("1", PrefUtils.getString(app, "call_status"));
        waitFor("answered row", () -> "1".equals(row().getStatus()));
        assertFalse(activity.isFinishing());

        // the call screen opens and closes: the incoming screen goes with it
        ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class, call).create();
        // create() alone is enough here, because destroying the call screen is what finishes the
        // incoming screen.
        callScreen.destroy();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refuseStoresRefusedTellsTheServerAndCloses() throws Exception {
        start("Alice");
        activity.findViewById(R.id.btn_calling_refuse).performClick();
        // The screen finishes at once, before the server has been notified.
        assertTrue(activity.isFinishing());
        assertRingStopped();
        waitFor("notice", () -> server.callingResults().size() == 1);
        assertResult("0");
        waitFor("refused row", () -> "2".equals(row().getStatus()));
    }

    @Test
    public void theCancelBroadcastClosesTheScreen() throws Exception {
        start("Alice");
        app.sendBroadcast(new Intent("android.intent.action.oncallingcancel"));
        // The receiver only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerModeTwoAnswersByItselfAfterFiveSeconds() throws Exception {
        // Answer mode 2 hides the calling dialog, shows the name in tv_calling_name and answers by
        // itself after 5 s.
        PrefUtils.putInt(app, "answer_mode", 2);
        start("Alice");
        assertEquals(View.GONE, activity.findViewById(R.id.cl_calling_dialog).getVisibility());
        assertEquals("Alice is calling", text(R.id.tv_calling_name));
        // At 4900 ms nothing has started. The next 100 ms reaches 5000 ms, and the call is
        // answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertRingStopped();
        assertEquals(NUMBER, awaitCall(activity).getStringExtra("org.appspot.apprtc.ROOMPIN"));
        waitFor("answered row", () -> "1".equals(row().getStatus()));
    }

    @Test
    public void answerModeTwoCancelledBeforeFiveSecondsIsNotAnswered() throws Exception {
        PrefUtils.putInt(app, "answer_mode", 2);
        start("Alice");
        app.sendBroadcast(new Intent("android.intent.action.oncallingcancel"));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed before 5 s pass, so moving the clock 5 s must send no
        // oncallingAnswer broadcast.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("android.intent.action.oncallingAnswer".equals(sent.getAction()));
        }
    }

    @Test
    public void unansweredTheScreenClosesAfterSixtySeconds() throws Exception {
        start("Alice");
        // At 59 s the screen is still open. The 60th second closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePowerKeyStoresRefusedAndALongPressPowersOff() throws Exception {
        start("Alice");
        // The arguments are down time, event time, action, key code and repeat count. A short
        // press stores the call as refused and shows no dialog.
        KeyEvent press = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_POWER, press);
        waitFor("refused row", () -> "2".equals(row().getStatus()));
        assertNull(ShadowDialog.getLatestDialog());

        // The same event with FLAG_LONG_PRESS shows the powering-off dialog. After 2 s the
        // power.shutdown property reads "1".
        KeyEvent longPress = KeyEvent.changeFlags(press, KeyEvent.FLAG_LONG_PRESS);
        activity.onKeyDown(KeyEvent.KEYCODE_POWER, longPress);
        assertEquals("Powering off…", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1", SystemProperties.get("power.shutdown"));
    }

    @Test
    public void aPinRoomCancelledWithBackClosesTheScreen() throws Exception {
        // With this number, answering brings up a PIN dialog. Pressing back on that dialog
        // finishes the screen.
        start("Alice", "800201");
        activity.findViewById(R.id.btn_calling_answer).performClick();
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_pin) != null);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private void start(String name) throws Exception {
        start(name, NUMBER);
    }

    private void start(String name, String number) throws Exception {
        // Built with the NEW_TASK flag and the name and password extras the tests expect the SIP
        // client to send.
        Intent intent = new Intent(app, DialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("name", name)
                .putExtra("password", number);
        controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        activity = controller.get();
        // The row is written off the main thread, so the test waits until it can be read.
        waitFor("row stored", () -> row() != null);
    }

    private CallRecord row() {
        List<CallRecord> rows = rows();
        // Returns the first row, or null while the table is empty, so waitFor can poll it.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private CallRecord onlyRow() {
        List<CallRecord> rows = rows();
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private List<CallRecord> rows() {
        // A one-element array lets the lambda hand the query result back to this thread.
        @SuppressWarnings("unchecked") List<CallRecord>[] rows = new List[1];
        try {
            offMain(() -> rows[0] = AppDatabase.getInstance(app).callRecordDao().getAll());
        } catch (InterruptedException e) {
            // Wrapping the InterruptedException lets row() be used inside waitFor's
            // BooleanSupplier, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return rows[0];
    }

    private void assertRingStopped() {
        // Each call takes the next stopped-service intent that the shadow recorded.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(CallPlayerService.class.getName(), stopped.getComponent().getClassName());
    }

    private void assertResult(String code) {
        JsonArray results = server.callingResults();
        // Only the first calling result is checked. The tests wait until exactly one result exists
        // before calling this.
        JsonObject result = results.get(0).getAsJsonObject();
        assertEquals(NUMBER, result.get("remoteSn").getAsString());
        assertEquals(code, result.get("code").getAsString());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
