/*
 * Runs TokenService under Robolectric against the inherited test server, using the account,
 * username and password stored in PrefUtils. start writes those preferences and starts the
 * service. register waits until the server shows one open stream and two tokens for the account,
 * and a token is stored locally. Tests then act on the server (incoming or cancelled calls, a
 * token release) or advance main-looper time to reach the retry after a refusal and the 60-second
 * refresh. They check ApiClient.loggedIn, MeetApplication.logoutState, started activities and the
 * server's per-account counts.
 */
package com.calvovex.videoconference.service;

import android.content.Intent;
import android.os.Looper;

import com.calvovex.videoconference.MeetApplication;
import com.calvovex.videoconference.ServerTest;
import com.calvovex.videoconference.activity.DialogActivity;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.util.TokenManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SIP registration: TokenService with the credentials the login screen stores. */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest extends ServerTest {
    /**
     * Key for the server's registration data and the target of its calls.
     */
    private static final String ACCOUNT = "1001";
    /**
     * Set by start, which every test calls. tearDown destroys it, so a running service does not
     * carry into the next test.
     */
    private ServiceController<TokenService> service;

    @Before
    public void setUp() {
        // Static state is reset, so a value left by an earlier test cannot satisfy a wait here.
        ApiClient.loggedIn = false;
        MeetApplication.logoutState = -1;
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void startGetsATokenOpensTheStreamAndRefreshes() throws Exception {
        register();
        // Two tokens at the server, as the test name says: the one requested and the one from the
        // refresh. The stored token must be one of them.
        assertEquals(2, account().getAsJsonArray("tokens").size());
        assertTrue(account().getAsJsonArray("tokens").toString().contains(PrefUtils.getString(app, "token")));
    }

    @Test
    public void anIncomingCallOpensTheRingingScreenAndCancelClosesIt() throws Exception {
        register();
        assertTrue(server.incomingCall(ACCOUNT, "Meeting Room B", "800201"));
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent. The short-circuit stops a found
        // intent from being replaced by a later poll.
        waitFor("ringing screen", () -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DialogActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("Meeting Room B", started[0].getStringExtra("name"));
        assertEquals("800201", started[0].getStringExtra("password"));
        // Needed because the activity is started from the service's context, not from an activity.
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The ringing screen is built, so the cancel has a live activity to finish.
        DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, started[0]).setup().get();
        assertTrue(server.cancelCall(ACCOUNT));
        waitFor("screen closed", screen::isFinishing);
    }

    @Test
    public void inRefuseModeAnIncomingCallIsRefusedWithoutRinging() throws Exception {
        // The refuse mode named by the test.
        PrefUtils.putInt(app, "answer_mode", 3);
        register();
        server.incomingCall(ACCOUNT, "Meeting Room B", "800201");
        waitFor("refused", () -> server.callingResults().size() == 1);
        JsonObject result = server.callingResults().get(0).getAsJsonObject();
        assertEquals("800201", result.get("remoteSn").getAsString());
        // The refusal is reported back with the call's "800201" as remoteSn and code "0".
        assertEquals("0", result.get("code").getAsString());
        // Runs anything posted to the main thread before checking that no screen was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongCredentialsLeaveItLoggedOutAndItRetries() throws Exception {
        start("a-long-wrong-password-for-the-meeting-room-on-floor-two");
        // The requests count reaching 1 means the first token request was refused.
        waitFor("refused", () -> account().get("requests").getAsInt() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ApiClient.loggedIn);
        // Advancing four seconds of looper time reaches the scheduled retry, which makes a second
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("retried", () -> account().get("requests").getAsInt() >= 2);
        assertFalse(ApiClient.loggedIn);
        // No stream is ever opened without a token.
        assertEquals(0, account().get("streams").getAsInt());
    }

    @Test
    public void theNextRefreshUsesAndStoresTheNewToken() throws Exception {
        register();
        String token = PrefUtils.getString(app, "token");
        // Sixty seconds of looper time reaches the refresh, which stores a different token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("new token stored", () -> !token.equals(PrefUtils.getString(app, "token")));
    }

    @Test
    public void aRetryPendingWhenTheServiceEndsIsDropped() throws Exception {
        start("wrong");
        // Waits for the service's failure log, which shows the retry has been scheduled.
        waitFor("refused", () -> ShadowLog.getLogsForTag("TokenService").stream().anyMatch(l -> l.msg.contains("requestTokenFailed")));
        // Destroyed before the four seconds pass. The sleep gives any background request time to
        // reach the server before the count is read.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(500);
        assertEquals(1, account().get("requests").getAsInt());
    }

    @Test
    public void theLogoutFlagStopsTheServiceAtItsNextRefresh() throws Exception {
        register();
        // At the next refresh, this flag stops the service and is reset to -1.
        MeetApplication.logoutState = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ApiClient.loggedIn);
        assertEquals(-1, MeetApplication.logoutState);
        // the stream is closed: a call placed now rings nowhere
        server.incomingCall(ACCOUNT, "Meeting Room B", "800201");
        // Gives the server time to try delivering the call, so an open stream would have started a
        // screen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aStreamDroppedByALogoutElsewhereLogsOutUntilTheNextRefreshRegistersAgain() throws Exception {
        register();
        String token = PrefUtils.getString(app, "token");
        // A separate TokenManager releases the service's token, as another login would. The
        // callbacks are left empty.
        new TokenManager(app, new TokenManager.TokenCallback() {
            public void onRequestTokenSuccess(String t) { }
            public void onRequestTokenFailed(String e) { }
            public void onRefreshTokenSuccess(String t, String n, String x) { }
            public void onRefreshTokenFailed(String e) { }
        }).releaseToken(null, ACCOUNT, token);
        // Dropping the stream clears both the logged-in flag and the stored token.
        waitFor("stream dropped", () -> !ApiClient.loggedIn && PrefUtils.getString(app, "token").isEmpty());
        assertEquals(0, account().get("streams").getAsInt());

        // The next 60-second refresh registers again and stores a new token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("registered again", () -> ApiClient.loggedIn && account().get("streams").getAsInt() == 1);
        assertFalse(token.equals(PrefUtils.getString(app, "token")));
    }

    private void start(String password) {
        PrefUtils.putString(app, "device_account", ACCOUNT);
        PrefUtils.putString(app, "device_username", "tvbox1001");
        PrefUtils.putString(app, "device_pw", password);
        // startCommand with flags 0 and startId 1.
        service = Robolectric.buildService(TokenService.class).create().startCommand(0, 1);
    }

    private void register() throws Exception {
        start("secret1001");
        // All four conditions must hold together: logged in, one stream, two tokens and a stored
        // token.
        waitFor("registered", () -> ApiClient.loggedIn && account().get("streams").getAsInt() == 1
                && account().getAsJsonArray("tokens").size() == 2 && !PrefUtils.getString(app, "token").isEmpty());
    }

    private JsonObject account() {
        // The server's registrations keyed by account.
        return server.registrations().getAsJsonObject(ACCOUNT);
    }
}
