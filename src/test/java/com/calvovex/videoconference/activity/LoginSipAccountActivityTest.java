/*
 * Robolectric tests that drive the SIP login screen against the test server from ServerTest,
 * always as account 1001 with the device name tvbox1001. Each test fills the account, name and
 * password fields, clicks login, and waits for the success or failure toast. It then checks the
 * static ApiClient.loggedIn flag, the stored device preferences, which panel is shown, the started
 * TokenService, and how many tokens the server holds for 1001.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.ServerTest;
import com.calvovex.videoconference.api.ApiClient;
import com.calvovex.videoconference.service.TokenService;
import com.calvovex.videoconference.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginSipAccountActivityTest extends ServerTest {
    private LoginSipAccountActivity activity;

    @Before
    public void setUp() {
        // The flag is static, so it is cleared before the activity is built and each test starts
        // logged out, whatever an earlier test left.
        ApiClient.loggedIn = false;
        // The from_setting extra set to true matches what the settings screen sends when its SIP
        // login button opens this screen.
        activity = Robolectric.buildActivity(LoginSipAccountActivity.class,
                new Intent().putExtra("from_setting", true)).setup().get();
    }

    private void login(String password, int toast) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_account)).setText("1001");
        ((EditText) activity.findViewById(R.id.et_name)).setText("tvbox1001");
        ((EditText) activity.findViewById(R.id.et_pw)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // The login answer arrives asynchronously, so the test polls until the expected toast is
        // the latest one instead of asserting right after the click.
        waitFor(activity.getString(toast), () -> activity.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the number of entries in the tokens array of the server's registration record for
     * 1001, which starts at zero.
     */
    private int liveTokens() {
        return server.registrations().getAsJsonObject("1001").getAsJsonArray("tokens").size();
    }

    @Test
    public void goodCredentialsLogInAndStartRegistration() throws Exception {
        login("secret1001", R.string.sip_success_tip);
        assertTrue(ApiClient.loggedIn);
        assertEquals("1001", PrefUtils.getString(app, "device_account"));
        assertEquals("secret1001", PrefUtils.getString(app, "device_pw"));
        // The stored name comes from the server's reply, not from the typed tvbox1001.
        assertEquals("Meeting Room A", PrefUtils.getString(app, "device_name"));
        // On success the rl_un_login panel is shown, with the account label reading "Account:
        // 1001".
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_un_login).getVisibility());
        assertEquals("Account: 1001", ((TextView) activity.findViewById(R.id.tv_account)).getText().toString());
        // The login must start TokenService, and the server then records exactly one token.
        assertEquals(TokenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, liveTokens());
    }

    @Test
    public void badCredentialsShowFailure() throws Exception {
        login("wrong", R.string.sip_failed_tip);
        assertFalse(ApiClient.loggedIn);
        assertEquals("", PrefUtils.getString(app, "device_account"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_login).getVisibility());
    }

    @Test
    public void longCredentialsStillReachTheServer() throws Exception {
        // The password is wrong and long, so this expects the failure toast. It exists only to
        // prove the request was still sent.
        login("a-long-password-for-the-meeting-room-on-floor-two", R.string.sip_failed_tip);
        // The server counted exactly one request for 1001, so the client did not reject the long
        // input before sending it.
        assertEquals(1, server.registrations().getAsJsonObject("1001").get("requests").getAsInt());
    }

    @Test
    public void logoutReleasesTheToken() throws Exception {
        login("secret1001", R.string.sip_success_tip);
        activity.findViewById(R.id.btn_logout).performClick();
        assertEquals(activity.getString(R.string.out_login_success), ShadowToast.getTextOfLatestToast());
        assertFalse(ApiClient.loggedIn);
        assertTrue(activity.isFinishing());
        // The token is released asynchronously after logout, so the test waits for the server's
        // count to drop to zero.
        waitFor("released", () -> liveTokens() == 0);
    }
}
