/*
 * Robolectric tests that start CallActivity from an intent shaped like ConnectActivity's, then
 * check its views, toasts and dialogs against the conference state that server reports for room
 * 8001. Each test opens the activity through start or join, and join waits for the loading view to
 * disappear before anything is clicked. Work posted to the main looper runs only when a test idles
 * it, so click idles after each click, and settle alternates short looper advances with real
 * sleeps while network and media threads keep running. setUp stores the device name that later
 * shows as display name and chat prefix, and registers one front camera, which tearDown clears.
 */
package com.calvovex.videoconference;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.TokenResult;
import com.calvovex.videoconference.util.PrefUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase;

import java.net.InetAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call screen, started as ConnectActivity starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest extends ServerTest {
    /**
     * The room number. Each pin is the room number plus two digits: 00 joins with role HOST and 01
     * with role GUEST, as the role assertions show.
     */
    private static final String ROOM = "8001";
    private static final String HOST = "800100";
    private static final String GUEST = "800101";
    /**
     * Set by start, so each test gets its own controller and activity.
     */
    private ActivityController<CallActivity> controller;
    private CallActivity activity;

    @Before
    public void setUp() {
        // The server later reports this as display_name, and it prefixes this device's chat lines.
        PrefUtils.putString(app, "device_name", "Box 1");
        // Only these three permissions are granted.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Index 0 is a front-facing camera, so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        // The shadow holds camera info statically, so without this each setUp would add another
        // entry.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void joinShowsTheConnectedCallAndTheServerListsIt() throws Exception {
        join(GUEST);
        assertEquals(View.VISIBLE, view(R.id.pip_video_view).getVisibility());
        ViewGroup.LayoutParams remote = view(R.id.fullscreen_video_view).getLayoutParams();
        // The remote view keeps a 16:9 shape. For example, a width of 1280 must give a height of
        // 720, with integer division truncating.
        assertEquals(remote.width * 9 / 16, remote.height);
        // The number label is filled asynchronously, so it is polled rather than read at once.
        waitFor("number used", () -> text(R.id.tv_call_number).equals("Joined with 800101"));
        assertEquals("Meeting 8001", text(R.id.tv_call_room));
        JsonObject me = participant();
        assertEquals("Box 1", me.get("display_name").getAsString());
        assertEquals("GUEST", me.get("role").getAsString());
        assertTrue(me.get("active").getAsBoolean());
        // The participant and the first call share one call_uuid, which ties the joined media call
        // to this participant.
        assertEquals(me.get("call_uuid"), conference().getAsJsonArray("calls").get(0).getAsJsonObject().get("call_uuid"));
    }

    @Test
    public void micCameraAndSpeakerButtonsChangeTheMediaAndShowTheirState() throws Exception {
        join(GUEST);
        // Opening the stats panel fills the counters. The audio send count starts at 0 because the
        // mic begins off.
        click(R.id.btn_call_stats);
        waitFor("stats", () -> !text(R.id.txt_audio_send_package).isEmpty());
        assertEquals("0", text(R.id.txt_audio_send_package));
        assertEquals("Mic off", text(R.id.btn_call_mic));
        click(R.id.btn_call_mic);
        assertEquals("Mic on", text(R.id.btn_call_mic));
        waitFor("audio sent", () -> Long.parseLong(text(R.id.txt_audio_send_package)) > 0);

        // Turning the camera off swaps the local preview for a placeholder icon, and the video
        // send counter must then stop rising.
        click(R.id.btn_call_camera);
        assertEquals("Camera off", text(R.id.btn_call_camera));
        assertEquals(View.GONE, view(R.id.pip_video_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_small_camera).getVisibility());
        assertStopsGrowing(R.id.txt_video_send_package);

        // Turning the speaker off must stop the received-audio counter.
        click(R.id.btn_call_speaker);
        assertEquals("Speaker off", text(R.id.btn_call_speaker));
        assertStopsGrowing(R.id.txt_audio_recv_package);
    }

    @Test
    public void guestLeavesTheCallAndReleasesTheTokenAndTheEglContext() throws Exception {
        join(GUEST);
        // The wrapper below keeps serving the real context, so rendering still works. Its release
        // only records the call, so the test can see that the activity releases its field.
        EglBase egl = ReflectionHelpers.getField(activity, "eglBase");
        boolean[] released = {false};
        ReflectionHelpers.setField(activity, "eglBase", new EglBase() {
            public EglBase.Context getEglBaseContext() {
                return egl.getEglBaseContext();
            }

            public void release() {
                released[0] = true;
            }
        });
        click(R.id.btn_call_hangup);
        // A guest's hang-up dialog has no option1, which is the choice the host test uses to end
        // the meeting. option2 leaves.
        assertNull(dialogView(R.id.dialog_option1));
        dialogView(R.id.dialog_option2).performClick();
        // Leaving must empty both the participant list and the call list on the server.
        waitFor("left", () -> conference().getAsJsonArray("participants").size() == 0
                && conference().getAsJsonArray("calls").size() == 0);
        assertTrue(activity.isFinishing());
        // Robolectric does not destroy a finishing activity on its own, so destroy is driven here
        // before release is checked.
        controller.destroy();
        assertTrue(released[0]);
    }

    @Test
    public void hostEndsTheMeetingForAll() throws Exception {
        join(HOST);
        assertEquals("HOST", participant().get("role").getAsString());
        click(R.id.btn_call_hangup);
        dialogView(R.id.dialog_option1).performClick();
        // The host's option1 marks the whole conference ended, rather than only removing this
        // participant.
        waitFor("ended", () -> conference().get("ended").getAsBoolean());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offerAt1080CarriesTheVp8LinesOnce() throws Exception {
        PrefUtils.putInt(app, "video_definition_net", 1080);
        join(GUEST);
        // The local offer is taken from the first line CallRTCClient logged that starts with that
        // text.
        String offer = ShadowLog.getLogsForTag("CallRTCClient").stream().filter(l -> l.msg.startsWith("meet local sdp"))
                .findFirst().get().msg;
        // Splitting into exactly two pieces means the VP8 rtpmap line occurs once, so the 1080
        // setting must not add a second copy.
        assertEquals(2, offer.split("a=rtpmap:96 VP8").length);
        // The fmtp line with its limits must follow the rtpmap line directly.
        assertTrue(offer.contains("a=rtpmap:96 VP8/90000\r\na=fmtp:96 max-fs=8160;max-fr=30\r\n"));
    }

    @Test
    public void reconnectAfterAJoinWithTheStoredTokenTakesAFreshToken() throws Exception {
        TokenResult[] before = new TokenResult[1];
        // A token is taken outside the call first, so its token and participant can be stored as
        // if an earlier join had left them.
        ApiClient.getInstance(app).requestToken("Box 1", ROOM, "none", new ApiCallback<TokenResult>() {
            public void onSuccess(TokenResult r) {
                before[0] = r;
            }

            public void onError(String e) {
            }
        }, false);
        waitFor("token", () -> before[0] != null);
        PrefUtils.putString(app, "before_meeting_token", before[0].getResult().getToken());
        PrefUtils.putString(app, "before_meeting_paraticipant", before[0].getResult().getParticipant_uuid());
        join(GUEST);
        // Simulates ICE dropping. Ten seconds of main-looper time let the reconnect start, and the
        // newest dialog is taken as the reconnecting one.
        activity.onIceDisconnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Dialog reconnecting = ShadowDialog.getLatestDialog();
        // The rejoin has finished once that dialog is hidden. The call must stay open and the
        // server must show the participant active again.
        waitFor("rejoined", () -> !reconnecting.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(participant().get("active").getAsBoolean());
    }

    @Test
    public void callWithoutAPinFinishesCancelled() {
        // With no pin and no PIN requirement, the activity gives up during setup, so no waiting is
        // needed.
        start(callIntent(ROOM, null, HOST, GUEST, false));
        assertTrue(activity.isFinishing());
        assertEquals(CallActivity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void statsPanelFillsEverySecondWithTheMeetingDetails() throws Exception {
        PrefUtils.putInt(app, "video_definition_net", 1080); // the host's network is mobile data
        join(HOST);
        click(R.id.btn_call_stats);
        // Meeting details arrive from the server after the panel opens, so the topic is polled
        // before the other fields are read.
        waitFor("meeting details", () -> text(R.id.txt_meet_topic).equals("Weekly team meeting"));
        assertEquals("2024-05-06 09:30", text(R.id.txt_meet_start_time));
        assertEquals("60", text(R.id.txt_meet_durition));
        assertEquals(ROOM, text(R.id.txt_meet_id));
        assertEquals(HOST, text(R.id.txt_meet_host_pw));
        assertEquals(GUEST, text(R.id.txt_meet_participaint_pwd));
        // Several access numbers are joined with CRLF into one text.
        assertEquals("+1 555 0100\r\n+1 555 0101", text(R.id.txt_accecc_num));
        // Stats refresh each second. With the 1080 setting, the configured send speed reads
        // 2400kbps and the send definition reads 1280x720.
        waitFor("stats", () -> text(R.id.txt_send_video_config_speed).equals("2400kbps"));
        assertEquals("VP8", text(R.id.txt_recv_video_decode));
        assertEquals("1280x720", text(R.id.txt_video_send_definition));
        String received = text(R.id.txt_video_recv_package);
        // A received-video count larger than the earlier reading proves the panel keeps updating.
        waitFor("next report", () -> Long.parseLong(text(R.id.txt_video_recv_package)) > Long.parseLong(received));
    }

    @Test
    public void meetInfoPanelFetchesTheDetailsAndShowsTheIp() throws Exception {
        // Reports an active Wi-Fi connection whose address the panel must show as the IP.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        join(GUEST);
        click(R.id.btn_call_meet_info);
        waitFor("meeting details", () -> text(R.id.txt_meet_topic).equals("Weekly team meeting"));
        // A hidden loading indicator confirms the fetch finished.
        assertEquals(View.GONE, view(R.id.meet_info_loading).getVisibility());
        assertEquals("192.168.1.20", text(R.id.txt_ip_addr));
        assertEquals(GUEST, text(R.id.txt_meet_participaint_pwd));
        // A guest sees only the guest pin. The host-pin and PIN rows stay hidden.
        assertEquals(View.GONE, view(R.id.meet_host_pw).getVisibility());
        assertEquals(View.GONE, view(R.id.meet_pin_pwd).getVisibility());
    }

    @Test
    public void meetInfoPanelOpenedAfterTheStatsPanelShowsTheDetailsFetchedThere() throws Exception {
        // Details fetched for the stats panel are reused by the meet-info panel, which shows them
        // right after the click and hides the stats panel.
        join(HOST);
        click(R.id.btn_call_stats);
        waitFor("fetched", () -> text(R.id.txt_meet_topic).equals("Weekly team meeting"));
        click(R.id.btn_call_meet_info);
        // The meet-info and stats panels each hold a host-pin field, with ids that differ in the
        // last letter. panelOf finds the panel each one sits in.
        View meetInfo = panelOf(R.id.txt_meet_host_pwd);
        assertEquals(View.GONE, panelOf(R.id.txt_meet_host_pw).getVisibility());
        assertEquals("Weekly team meeting", ((TextView) meetInfo.findViewById(R.id.txt_meet_topic)).getText().toString());
        assertEquals(HOST, ((TextView) meetInfo.findViewById(R.id.txt_meet_host_pwd)).getText().toString());
        assertEquals(View.GONE, meetInfo.findViewById(R.id.meet_info_loading).getVisibility());
    }

    @Test
    public void anotherParticipantsPresentationOpensAndClosesTheSharePage() throws Exception {
        join(GUEST);
        ViewPager pager = (ViewPager) view(R.id.call_viewpager);
        // Another participant presenting moves the pager to page 0, the share page. It also shows
        // a toast naming the presenter and shows the indicator.
        server.present(ROOM, "Alice");
        waitFor("share page", () -> pager.getCurrentItem() == 0);
        assertEquals("Alice is sharing the screen", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.rl_indicator).getVisibility());
        // Exactly one acknowledged receive-side presentation call must exist while the share is
        // on.
        waitFor("presentation received", () -> presentationCalls() == 1);
        // Stopping returns the pager to page 1, hides the indicator and closes that call.
        server.stopPresent(ROOM);
        waitFor("meeting page", () -> pager.getCurrentItem() == 1);
        assertEquals(View.GONE, view(R.id.rl_indicator).getVisibility());
        waitFor("receive call closed", () -> presentationCalls() == 0);
    }

    @Test
    public void presentationAfterADroppedShareShowsTheSharePage() throws Exception {
        join(GUEST);
        // A dropped share hides the share view, and a new presentation must bring it back.
        activity.onScreenShareDisconnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.share_screen_view).getVisibility());
        server.present(ROOM, "Alice");
        waitFor("share page", () -> ((ViewPager) view(R.id.call_viewpager)).getCurrentItem() == 0);
        assertEquals(View.VISIBLE, view(R.id.share_screen_view).getVisibility());
    }

    @Test
    public void chatMessageSentShowsInThePanelAndOnTheServer() throws Exception {
        join(GUEST);
        click(R.id.btn_call_chat);
        ((TextView) view(R.id.et_chat_input)).setText("hello all");
        // Sending echoes the line into the list as name, colon and text. The server stores the raw
        // text, and the input is cleared.
        click(R.id.btn_chat_send);
        ListView list = (ListView) view(R.id.lv_chat_messages);
        waitFor("echoed", () -> list.getCount() == 1);
        assertEquals("Box 1: hello all", list.getItemAtPosition(0));
        JsonObject sent = conference().getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("hello all", sent.get("payload").getAsString());
        assertEquals("", text(R.id.et_chat_input));
    }

    @Test
    public void messageReceivedWhileTheChatIsClosedLightsTheUnreadMark() throws Exception {
        join(GUEST);
        // A message that arrives while the panel is closed lights the mark. Opening the chat
        // clears the mark and shows the line.
        server.chat(ROOM, "Alice", "hi there");
        waitFor("unread mark", () -> view(R.id.iv_chat_tip).getVisibility() == View.VISIBLE);
        click(R.id.btn_call_chat);
        assertEquals(View.GONE, view(R.id.iv_chat_tip).getVisibility());
        assertEquals("Alice: hi there", ((ListView) view(R.id.lv_chat_messages)).getItemAtPosition(0));
    }

    @Test
    public void meetingEventsShowTheirMessages() throws Exception {
        join(GUEST);
        // Each event is sent only after the previous event's toast has been seen, so every step
        // checks its own message.
        server.muteAll(ROOM, true);
        waitForToast("Everyone has been muted");
        server.lock(ROOM, true);
        waitForToast("The meeting is locked");
        server.muteAll(ROOM, false);
        waitForToast("Mute all lifted");
        server.spotlight(ROOM, "Box 1", true);
        waitForToast("You are in the spotlight");
        server.mute(ROOM, "Box 1", true);
        waitForToast("You have been muted");
        // Video mode "1" must give the voice-activated switching message.
        server.videoMode(ROOM, "1");
        waitForToast("Voice-activated switching on");
    }

    @Test
    public void removalClosesTheCallWithItsMessage() throws Exception {
        join(GUEST);
        // Removing this device by its display name must toast and then finish the activity.
        server.removeParticipant(ROOM, "Box 1");
        waitForToast("You were removed from the meeting");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinEndsTheJoin() throws Exception {
        // The intent requires a PIN and carries a wrong one, so the join fails and the server
        // keeps no participant for 8002.
        start(callIntent("8002", "999999", "800200", "800201", true));
        waitForToast("Failed to join the meeting");
        assertTrue(activity.isFinishing());
        assertEquals(0, server.conference("8002").getAsJsonArray("participants").size());
    }

    @Test
    public void tokenIsRefreshedAtAThirdOfItsLifetime() throws Exception {
        join(GUEST);
        // settle(500) runs 25 rounds, or 250 ms of looper time. After 39 s more and settle(300),
        // which adds 150 ms, the looper is about 39.4 s in and the token must be unchanged. One
        // more second, to about 40.4 s, must bring a new token.
        settle(500);
        // The current token is read from the private field by reflection.
        String token = ReflectionHelpers.getField(activity, "roomToken");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        settle(300);
        assertEquals(token, ReflectionHelpers.getField(activity, "roomToken"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("refreshed", () -> !token.equals(ReflectionHelpers.getField(activity, "roomToken")));
    }

    @Test
    public void shareOnlyModeShowsTheReceivedShareAndLeavesOnConfirm() throws Exception {
        // A minimal sendonly VP8 offer, such as a PC sharing its screen would send.
        String pcOffer = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n";
        // Only the share extras are set, so the activity opens in share-only mode directly on the
        // share page.
        start(new Intent(app, CallActivity.class).putExtra("share_screen", true)
                .putExtra("share_screen_remote_sdp", pcOffer).putExtra("share_screen_SESSION_ID", "pc-7"));
        assertEquals("Receiving a screen shared from a PC", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewPager) view(R.id.call_viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.share_screen_view).getVisibility());
        // A Bluetooth disconnect and three seconds of looper time come before the back key, which
        // must still raise the stop-viewing dialog.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Stop viewing the shared screen?", ((TextView) dialogView(R.id.dialog_title)).getText().toString());
        // Confirming the dialog finishes the activity.
        dialogView(R.id.dialog_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The extras ConnectActivity puts on its intent, with the preference defaults. */
    private Intent callIntent(String room, String pin, String hostPin, String guestPin, boolean ifNeedPin) {
        // Every key except host_pin, guest_pin and pin_code carries this prefix. pin_code is
        // always null from this helper.
        String p = "org.appspot.apprtc.";
        return new Intent(app, CallActivity.class).putExtra(p + "ROOMID", room).putExtra(p + "ROOMPIN", pin)
                .putExtra("host_pin", hostPin).putExtra("guest_pin", guestPin).putExtra(p + "IF_NEED_PIN", ifNeedPin)
                .putExtra("pin_code", (String) null).putExtra(p + "LOOPBACK", false).putExtra(p + "VIDEO_CALL", true)
                .putExtra(p + "VIDEOCODEC", "VP8").putExtra(p + "HWCODEC", true).putExtra(p + "CAPTURETOTEXTURE", true)
                .putExtra(p + "AUDIOCODEC", "OPUS").putExtra(p + "AUDIO_BITRATE", 0).putExtra(p + "TRACING", false)
                .putExtra(p + "CMDLINE", false).putExtra(p + "RUNTIME", 0).putExtra(p + "DATA_CHANNEL_ENABLED", true)
                .putExtra(p + "ORDERED", true).putExtra(p + "MAX_RETRANSMITS_MS", -1).putExtra(p + "MAX_RETRANSMITS", -1)
                .putExtra(p + "PROTOCOL", "").putExtra(p + "NEGOTIATED", false).putExtra(p + "ID", -1);
    }

    private void start(Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views can be
        // clicked at once.
        controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        activity = controller.get();
    }

    private void join(String pin) throws Exception {
        start(callIntent(ROOM, pin, HOST, GUEST, false));
        // A hidden loading view is taken as the connected state. Tests that need a live call start
        // through here.
        waitFor("ICE connected", () -> view(R.id.loading).getVisibility() == View.GONE);
    }

    private JsonObject conference() {
        return server.conference(ROOM);
    }

    /**
     * Takes the first entry, so it assumes this device is the only participant.
     */
    private JsonObject participant() {
        return conference().getAsJsonArray("participants").get(0).getAsJsonObject();
    }

    private int presentationCalls() {
        int n = 0;
        for (JsonElement c : conference().getAsJsonArray("calls")) {
            JsonObject call = c.getAsJsonObject();
            // Counts only calls marked as receive presentations and acknowledged. Calls without
            // "present" are skipped.
            if (call.has("present") && call.get("present").getAsString().equals("receive") && call.get("acked").getAsBoolean()) n++;
        }
        return n;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** The panel (meet-info or stats) holding the view. */
    private View panelOf(int id) {
        View v = view(id);
        while (v.getParent() != view(R.id.call_viewpager).getParent()) v = (View) v.getParent();
        return v;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling runs what the click posted, so an assertion right after sees the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is showing. An id it lacks yields null, which the guest
        // hang-up test checks.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private void assertStopsGrowing(int id) throws Exception {
        // The first settle lets counts already in flight land. An unchanged text after another 1.2
        // s means the counter stopped.
        settle(1200);
        String before = text(id);
        settle(1200);
        assertEquals(before, text(id));
    }

    private void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text that is still
        // the latest also matches.
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void settle(long ms) throws Exception {
        // Each 20 ms step advances the main looper 10 ms and sleeps 20 ms. settle(1200) thus runs
        // 60 steps: 600 ms of looper time and at least 1.2 s of real time for the other threads.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }
}
