/*
 * Drives the call-history screen: each test inserts CallRecord rows off the main thread, opens
 * HistoryActivity, waits for its RecyclerView to fill, then taps the top row. The join outcome is
 * read from the intent given to awaitCall, from the PIN dialog, or from a toast. Rows are listed
 * newest first, so tapRow always picks the most recent record. The database singleton is closed
 * and its field cleared after every test.
 */
package com.calvovex.videoconference.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.ServerTest;
import com.calvovex.videoconference.dao.AppDatabase;
import com.calvovex.videoconference.dao.CallRecord;
import com.calvovex.videoconference.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call history: stored rows, and redialling one through the join chain. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends ServerTest {
    /**
     * Set by open, or directly in a test; tapRow, the assertions and awaitCall all read it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // The join chain refuses to start without a device name, as
        // joinChainStopsWithoutDeviceNameAndOnAnUnreachableServer shows, so every test begins with
        // one stored.
        PrefUtils.putString(app, "device_name", "Box 1");
    }

    @After
    public void tearDown() {
        closeDatabase();
    }

    /** The database is a process singleton; each test starts with a new application and file. */
    static void closeDatabase() {
        // Reads the singleton through its static field named instance; null means nothing opened
        // the database during this test.
        AppDatabase db = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (db != null) {
            db.close();
            // Without clearing, the closed instance would stay in the field for the next test.
            ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        }
    }

    @Test
    public void opensWithTheStoredRowsNewestFirst() throws Exception {
        // Status "3" is shown as Missed and "2" as Refused. A non-empty remark is appended in
        // brackets, so 800201 with remark Lecture shows as 800201(Lecture).
        store("a", "800101", "2024-05-06 09:30:00", "3", "");
        store("b", "800201", "2024-05-07 10:00:00", "2", "Lecture");
        open();
        RecyclerView list = activity.findViewById(R.id.rv_history);
        assertEquals(2, list.getChildCount());
        // The later record, b, is child 0.
        assertRow(list.getChildAt(0), "800201(Lecture)", "2024-05-07 10:00:00", "Refused");
        assertRow(list.getChildAt(1), "800101", "2024-05-06 09:30:00", "Missed");
    }

    @Test
    public void aCallStoredWhileAwayIsShownOnlyWhenTheListIsTold() throws Exception {
        store("a", "800101", "2024-05-06 09:30:00", "3", "");
        // Kept as a controller rather than only the activity, so the test can run pause, stop,
        // restart, start and resume itself.
        ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class).setup();
        activity = c.get();
        RecyclerView list = activity.findViewById(R.id.rv_history);
        waitFor("rows", () -> list.getChildCount() == 1);
        c.pause().stop();
        // Stored while the screen is stopped, so only the reload on return can show it.
        store("b", "800201", "2024-05-07 10:00:00", "3", "");
        c.restart().start().resume();
        // Polls up to 100 times at 20 ms, about two seconds, for at least two entries under the
        // historyAdapter log tag. The loop itself never fails; the assertions after it do.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("historyAdapter").size() < 2; i++) {
            Thread.sleep(20);
        }
        // The list lays out after the load, before its notice is handled: it keeps its one row.
        list.requestLayout();
        // EXACTLY specs with the current width and height force a layout pass at the list's
        // present size, so any change in child count comes from the adapter and not from resizing.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(1, list.getChildCount());
        // Once the notice is handled, the new row appears above the old one.
        waitFor("new row", () -> list.getChildCount() == 2);
        assertRow(list.getChildAt(0), "800201", "2024-05-07 10:00:00", "Missed");
        assertRow(list.getChildAt(1), "800101", "2024-05-06 09:30:00", "Missed");
    }

    @Test
    public void tappingARowJoinsThatRoom() throws Exception {
        // The remark only changes the shown label, not what is joined, as the extras below show.
        store("a", "800101", "2024-05-06 09:30:00", "3", "Weekly");
        open();
        tapRow();
        Intent call = awaitCall(activity);
        // The test expects 800101 to resolve to room 8001 with host PIN 800100 and guest PIN
        // 800101. That room needs no PIN, so no pin_code extra is sent.
        assertEquals("8001", call.getStringExtra("org.appspot.apprtc.ROOMID"));
        assertEquals("800101", call.getStringExtra("org.appspot.apprtc.ROOMPIN"));
        assertEquals("800100", call.getStringExtra("host_pin"));
        assertEquals("800101", call.getStringExtra("guest_pin"));
        assertFalse(call.getBooleanExtra("org.appspot.apprtc.IF_NEED_PIN", true));
        assertNull(call.getStringExtra("pin_code"));
        assertTrue(call.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", false));
        // The latest dialog must be dismissed once the call intent is out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPinRoomAsksForThePinUntilItIsRight() throws Exception {
        store("a", "800201", "2024-05-07 10:00:00", "3", "");
        open();
        tapRow();
        // The PIN prompt is recognised by its et_pin field, because the latest dialog may first be
        // a different one.
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.et_pin) != null);
        Dialog pin = ShadowDialog.getLatestDialog();
        enterPin(pin, "1111");
        // A wrong PIN keeps the dialog open and starts no call, so the user can retry in place.
        waitFor("wrong PIN", () -> "Wrong PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pin.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        enterPin(pin, "4321");
        Intent call = awaitCall(activity);
        assertFalse(pin.isShowing());
        // The accepted PIN travels in pin_code, and IF_NEED_PIN is now true, the reverse of the
        // no-PIN room above.
        assertEquals("4321", call.getStringExtra("pin_code"));
        assertTrue(call.getBooleanExtra("org.appspot.apprtc.IF_NEED_PIN", false));
    }

    @Test
    public void anUnknownNumberShowsTheWrongNumberToast() throws Exception {
        // 999999 is a number the join chain cannot resolve.
        store("a", "999999", "2024-05-06 09:30:00", "3", "");
        open();
        tapRow();
        waitFor("toast", () -> "Wrong meeting number".equals(ShadowToast.getTextOfLatestToast()));
        // The failure path must also dismiss the dialog and start nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void joinChainStopsWithoutDeviceNameAndOnAnUnreachableServer() throws Exception {
        store("a", "800101", "2024-05-06 09:30:00", "3", "");
        open();
        // Cleared after open, so the list still loads and only the tap sees the empty name.
        PrefUtils.putString(app, "device_name", "");
        tapRow();
        // Checked without waiting: the empty name stops the chain on the tap itself, before any
        // server call.
        assertEquals("Set the device name first", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PrefUtils.putString(app, "device_name", "Box 1");
        // Port 1 on the loopback address refuses connections, so the join fails on reaching the
        // server rather than on its answer.
        PrefUtils.putString(app, "new_domain", "http://127.0.0.1:1");
        tapRow();
        waitFor("domain error", () -> "Failed to join: server or domain error".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * The meeting number is kept in the password field, and both times get the same value.
     */
    private void store(String id, String number, String time, String status, String remark) throws Exception {
        CallRecord r = new CallRecord();
        r.setId(id);
        r.setPassword(number);
        r.setCreateTime(time);
        r.setUpdateTime(time);
        r.setStatus(status);
        r.setRemark(remark);
        offMain(() -> AppDatabase.getInstance(app).callRecordDao().insert(r));
    }

    /** Room refuses queries on the main thread, which is the test's. */
    static void offMain(Runnable query) throws InterruptedException {
        // join makes the caller wait until the insert has returned, so the row exists before the
        // test opens the screen.
        Thread t = new Thread(query);
        t.start();
        t.join();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Rows load asynchronously, so open waits for at least one child.
        waitFor("rows", () -> ((RecyclerView) activity.findViewById(R.id.rv_history)).getChildCount() > 0);
        // By the time rows show, the screen's latest dialog must already be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Taps child 0, the newest record.
     */
    private void tapRow() {
        ((RecyclerView) activity.findViewById(R.id.rv_history)).getChildAt(0).performClick();
    }

    private static void enterPin(Dialog pin, String text) {
        ((EditText) pin.findViewById(R.id.et_pin)).setText(text);
        // OK submits whatever text was just set in et_pin.
        pin.findViewById(R.id.btn_pin_ok).performClick();
    }

    /**
     * Compares the number, time and status texts of one row item.
     */
    private static void assertRow(View row, String number, String time, String status) {
        assertEquals(number, ((TextView) row.findViewById(R.id.tv_history_number)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.tv_history_time)).getText().toString());
        assertEquals(status, ((TextView) row.findViewById(R.id.tv_history_status)).getText().toString());
    }
}
