/*
 * Tests the Wi-Fi settings activity against Robolectric's shadow WifiManager. setUp grants
 * location and sets four scan results. open builds the activity and idles the main looper, and
 * rows flattens each visible list row to "ssid|state|lock" text for comparison. Tests click rows
 * to join networks, directly for open ones or through the password activity, whose result is
 * handed back by hand. They also toggle the Wi-Fi switch. The static helpers take the activity as
 * a parameter, so other tests in the package can reuse them.
 */
package com.calvovex.videoconference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.videoconference.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingActivityTest {
    /**
     * The shadowed WifiManager from setUp, read to check connections and enabled state.
     */
    private WifiManager wifi;

    /**
     * BSSID is derived from the level so each result differs. Level -70 gives "…:46" and -30 gives
     * "…:1e".
     */
    public static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:" + Integer.toHexString(-level);
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** Grants location, as a user does at the prompt, and gives the scan list the device sees. */
    static WifiManager wifiWithNetworks() {
        // Granted before the activity opens, so a location permission check passes at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Two "Office" entries (-70 and -40), "Cafe" at -50 and an empty name at -30. The first
        // test expects one Office row, then Cafe, and no row for the empty name.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Office", "[WPA2-PSK-CCMP][ESS]", -70),
                scan("Cafe", "[ESS]", -50),
                scan("Office", "[WPA2-PSK-CCMP][ESS]", -40),
                scan("", "[ESS]", -30)));
        return wifi;
    }

    /** Each listed network as "ssid|state|lock shown". */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list_wifi);
        List<String> rows = new ArrayList<>();
        // The visibility test runs on every pass, so a hidden list gives no rows, as when Wi-Fi is
        // off.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, which reflects the current
            // adapter data.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txt_wifi_ssid)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.txt_wifi_state)).getText() + "|"
                    + (row.findViewById(R.id.img_wifi_lock).getVisibility() == View.VISIBLE));
        }
        return rows;
    }

    static void clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list_wifi);
        // The position is passed as the id too. Idling afterwards runs work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        wifi = wifiWithNetworks();
    }

    private WifiSettingActivity open() {
        WifiSettingActivity activity = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
        // Runs work the activity posted during setup, such as filling the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsScannedNetworksOncePerNameStrongestFirst() {
        // Office's strongest entry (-40) beats Cafe (-50), so Office is first. Only WPA2 Office
        // shows the lock.
        assertEquals(Arrays.asList("Office||true", "Cafe||false"), rows(open()));
    }

    @Test
    public void securedNetworkAsksForThePasswordAndConnects() {
        WifiSettingActivity activity = open();
        // Row 0 is the secured Office network, so a password screen is started instead of a direct
        // join.
        clickRow(activity, 0);

        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputWifiPwdActivity.class.getName(), ask.getComponent().getClassName());
        InputWifiPwdActivity pwd = Robolectric.buildActivity(InputWifiPwdActivity.class, ask).setup().get();
        ((EditText) pwd.findViewById(R.id.edit_wifi_pwd)).setText(" secret99 ");
        pwd.findViewById(R.id.btn_next).performClick();
        // The two activities are built separately, so the password screen's result is handed back
        // by hand.
        shadowOf(activity).receiveResult(ask, shadowOf(pwd).getResultCode(), shadowOf(pwd).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("\"Office\"", wifi.getConnectionInfo().getSSID());
        // The spaces around " secret99 " are trimmed, and both the SSID and the key are stored in
        // quotes.
        assertEquals("\"secret99\"", shadowOf(wifi).getWifiConfiguration(wifi.getConnectionInfo().getNetworkId()).preSharedKey);
        assertEquals("Office|Connected|true", rows(activity).get(0));
    }

    @Test
    public void openNetworkConnectsAtOnce() {
        WifiSettingActivity activity = open();
        // Row 1 is the open Cafe network.
        clickRow(activity, 1);

        // An open network needs no password screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("\"Cafe\"", wifi.getConnectionInfo().getSSID());
        assertEquals("Cafe|Connected|false", rows(activity).get(1));
    }

    @Test
    public void refusedNetworkIsReportedAndNotJoined() {
        // addNetwork fails, so the click reports the failure and the row gets no Connected state.
        shadowOf(wifi).setAddNetworkFailure();
        WifiSettingActivity activity = open();
        clickRow(activity, 1);

        assertEquals("Could not connect", ShadowToast.getTextOfLatestToast());
        assertEquals("Cafe||false", rows(activity).get(1));
    }

    @Test
    public void switchTurnsWifiOffAndOn() {
        WifiSettingActivity activity = open();
        View button = activity.findViewById(R.id.btn_wifi_switch);
        TextView tip = activity.findViewById(R.id.txt_wifi_tip);

        // The first tap turns Wi-Fi off, hides the list and shows the off tip.
        button.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.btn_switch_off, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals("Wi-Fi is off", tip.getText().toString());
        assertTrue(rows(activity).isEmpty());

        button.performClick();
        // Idling after switching on lets the list refill with the two networks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.btn_switch_on, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(2, rows(activity).size());
    }
}
