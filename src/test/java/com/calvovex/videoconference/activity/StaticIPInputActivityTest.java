/*
 * Tests the static IP editor, which has five fields: address, netmask, gateway and two DNS
 * servers. The helpers build the editor with or without an "ipconfig" extra, type all five fields
 * and press OK, then read back the toast or the result. The tests cover prefilling from a given
 * configuration, returning an IPInfo result and remembering the entry for the next visit, one
 * validation message per bad field, and clamping an address segment above 255.
 */
package com.calvovex.videoconference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.IPInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StaticIPInputActivityTest {

    private static StaticIPInputActivity open(Intent intent) {
        return Robolectric.buildActivity(StaticIPInputActivity.class, intent).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Types the five fields and presses OK; returns the toast shown, or null. */
    private static String submit(StaticIPInputActivity editor, String ip, String mask, String gateway, String dns1, String dns2) {
        field(editor, R.id.edit_ip).setText(ip);
        field(editor, R.id.edit_net_mask).setText(mask);
        field(editor, R.id.edit_gateway).setText(gateway);
        field(editor, R.id.edit_dns1).setText(dns1);
        field(editor, R.id.edit_dns2).setText(dns2);
        // Clears earlier toasts, so a null return means OK produced no toast.
        ShadowToast.reset();
        editor.findViewById(R.id.btn_ok).performClick();
        // Runs anything the click posted to the main looper, so its toast or result is in place
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void prefillsFromTheCurrentStaticConfiguration() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaticIPInputActivity.class)
                .putExtra("ipconfig", LanSettingActivityTest.staticConfig("10.0.0.5", 20, "10.0.0.1", "9.9.9.9"));
        StaticIPInputActivity editor = open(intent);
        assertEquals("10.0.0.5", field(editor, R.id.edit_ip).getText().toString());
        assertEquals("255.255.240.0", field(editor, R.id.edit_net_mask).getText().toString());
        assertEquals("", field(editor, R.id.edit_dns2).getText().toString());
    }

    @Test
    public void validAddressIsReturnedAndRememberedForTheNextVisit() {
        // With no extra the editor opens without a configuration. An empty second DNS server is
        // accepted.
        StaticIPInputActivity editor = open(null);
        submit(editor, "10.0.0.5", "255.255.255.0", "10.0.0.1", "9.9.9.9", "");
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        IPInfo info = shadowOf(editor).getResultIntent().getParcelableExtra("ip_info");
        assertEquals("255.255.255.0", info.getNetmask());
        assertEquals("", info.getDns2());

        // A new editor, also opened without an extra, prefills the gateway from the previous
        // successful submit.
        assertEquals("10.0.0.1", field(open(null), R.id.edit_gateway).getText().toString());
    }

    @Test
    public void badOrMissingAddressesAreRefusedWithTheirMessage() {
        StaticIPInputActivity editor = open(null);
        // Each submit breaks exactly one field, and the expected message names that field. The
        // address, gateway and first DNS server must not be empty, but the second DNS server only
        // fails when it is filled in with a bad value such as "8.8".
        assertEquals(string(R.string.ip_none), submit(editor, "", "255.255.255.0", "10.0.0.1", "9.9.9.9", ""));
        assertEquals(string(R.string.ip_error), submit(editor, "10.0.0", "255.255.255.0", "10.0.0.1", "9.9.9.9", ""));
        assertEquals(string(R.string.mask_error), submit(editor, "10.0.0.5", "255.255.0", "10.0.0.1", "9.9.9.9", ""));
        assertEquals(string(R.string.gateway_none), submit(editor, "10.0.0.5", "255.255.255.0", "", "9.9.9.9", ""));
        assertEquals(string(R.string.dns_none), submit(editor, "10.0.0.5", "255.255.255.0", "10.0.0.1", "", ""));
        assertEquals(string(R.string.dns_error), submit(editor, "10.0.0.5", "255.255.255.0", "10.0.0.1", "9.9.9.9", "8.8"));
        // None of the refused submits closes the editor.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void segmentAbove255IsCutTo255() {
        StaticIPInputActivity editor = open(null);
        // The check happens while the text is set, not on OK. The last segment, 300, is rewritten
        // as 255 and the format error toast is shown.
        field(editor, R.id.edit_ip).setText("10.0.0.300");
        assertEquals("10.0.0.255", field(editor, R.id.edit_ip).getText().toString());
        assertEquals(string(R.string.ip_format_error), ShadowToast.getTextOfLatestToast());
    }
}
