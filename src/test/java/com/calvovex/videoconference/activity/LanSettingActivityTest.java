/*
 * Exercises the Ethernet settings screen with EthernetStandIn registered and the DHCP lease
 * supplied through overridden dhcp.eth0 system properties. A test either leaves eth0 in DHCP or
 * gives it a static IpConfiguration before opening LanSettingActivity. It then drives the mode
 * dialog, the StaticIPInputActivity editor or the on/off switch. It checks both the configuration
 * EthernetStandIn holds and the texts shown. Shown addresses pass through shown, because what the
 * screen displays depends on whether the host's eth0 is connected. The last tests call the
 * activity's static helpers for mask, prefix, address and MAC conversion directly.
 */
package com.calvovex.videoconference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import server.EthernetStandIn;

@RunWith(RobolectricTestRunner.class)
public class LanSettingActivityTest {
    /**
     * Holds the eth0 configuration and enabled state; tests seed it before opening the screen and
     * read back what the screen applied.
     */
    private EthernetStandIn ethernet;

    static IpConfiguration staticConfig(String ip, int prefix, String gateway, String dns) {
        StaticIpConfiguration config = new StaticIpConfiguration();
        // The prefix is held as a length, so 20 is later shown as mask 255.255.240.0.
        config.ipAddress = new LinkAddress(LanSettingActivity.parseInet4Address(ip), prefix);
        config.gateway = LanSettingActivity.parseInet4Address(gateway);
        // A single DNS server is added.
        config.dnsServers.add(LanSettingActivity.parseInet4Address(dns));
        // Static assignment with no proxy settings and no proxy info.
        return new IpConfiguration(IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE, config, null);
    }

    /** The value a field shows: the screens show 0.0.0.0 while the host's eth0 has no IPv4 address. */
    static String shown(String value) {
        return LanSettingActivity.isEth0Connected() ? value : "0.0.0.0";
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks a row of the list dialog on screen, as a user does. */
    static void pickInDialog(int position) {
        // Positions follow the mode dialog's rows: 0 picks DHCP and 1 picks Static IP, as the
        // tests below use them.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(position);
        // Idling the main looper runs work the click posted, so the screen is updated before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the IP editor the screen started, presses OK and hands its result back. */
    static void enterStaticAddress(Activity caller, String ip, String mask, String gateway, String dns1) {
        // The screen must have started the editor; its intent is reused both to build the editor
        // and to match the result back.
        Intent editorIntent = shadowOf(caller).getNextStartedActivity();
        assertEquals(StaticIPInputActivity.class.getName(), editorIntent.getComponent().getClassName());
        StaticIPInputActivity editor = Robolectric.buildActivity(StaticIPInputActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_ip)).setText(ip);
        ((EditText) editor.findViewById(R.id.edit_net_mask)).setText(mask);
        ((EditText) editor.findViewById(R.id.edit_gateway)).setText(gateway);
        ((EditText) editor.findViewById(R.id.edit_dns1)).setText(dns1);
        ((EditText) editor.findViewById(R.id.edit_dns2)).setText("");
        editor.findViewById(R.id.btn_ok).performClick();
        // The editor's result code and intent are delivered to the caller by hand, as the answer
        // to editorIntent.
        shadowOf(caller).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Registered anew before each test; the tests seed and read it through this field.
        ethernet = EthernetStandIn.register();
        // The lease the screen shows in DHCP mode: address, mask, gateway and two DNS servers.
        ShadowSystemProperties.override("dhcp.eth0.ipaddress", "192.168.1.23");
        ShadowSystemProperties.override("dhcp.eth0.mask", "255.255.255.0");
        ShadowSystemProperties.override("dhcp.eth0.gateway", "192.168.1.1");
        ShadowSystemProperties.override("dhcp.eth0.dns1", "192.168.1.1");
        ShadowSystemProperties.override("dhcp.eth0.dns2", "8.8.4.4");
    }

    private LanSettingActivity open() {
        return Robolectric.buildActivity(LanSettingActivity.class).setup().get();
    }

    @Test
    public void showsDhcpModeWithTheLeasedAddress() {
        LanSettingActivity activity = open();
        assertEquals("Automatic (DHCP)", text(activity, R.id.txt_mode));
        assertEquals(shown("192.168.1.23"), text(activity, R.id.txt_ip));
        // dns2 is checked as well, because it is the one lease value not shared with the gateway.
        assertEquals(shown("8.8.4.4"), text(activity, R.id.txt_dns2));
        // ic_ip is visible only in static mode.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ic_ip).getVisibility());
    }

    @Test
    public void showsStaticModeWithTheConfiguredAddress() {
        // A prefix of 20 tests the mask conversion on a boundary inside an octet.
        ethernet.setConfiguration("eth0", staticConfig("10.0.0.5", 20, "10.0.0.1", "9.9.9.9"));
        LanSettingActivity activity = open();
        assertEquals("Static IP", text(activity, R.id.txt_mode));
        assertEquals(shown("10.0.0.5"), text(activity, R.id.txt_ip));
        assertEquals(shown("255.255.240.0"), text(activity, R.id.txt_mask));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_ip).getVisibility());
    }

    @Test
    public void choosingStaticAppliesTheEnteredAddress() {
        LanSettingActivity activity = open();
        activity.findViewById(R.id.ll_mode).performClick();
        // Row 1 selects Static IP, which opens the address editor instead of applying anything at
        // once.
        pickInDialog(1);
        enterStaticAddress(activity, "10.0.0.5", "255.255.255.0", "10.0.0.1", "9.9.9.9");

        IpConfiguration held = ethernet.getConfiguration("eth0");
        assertEquals(IpConfiguration.IpAssignment.STATIC, held.ipAssignment);
        assertEquals("10.0.0.5/24", held.staticIpConfiguration.ipAddress.toString());
        assertEquals("10.0.0.1", held.staticIpConfiguration.gateway.getHostAddress());
        assertEquals(1, held.staticIpConfiguration.dnsServers.size());
        assertEquals("Static IP", text(activity, R.id.txt_mode));
        assertEquals(shown("10.0.0.5"), text(activity, R.id.txt_ip));
    }

    @Test
    public void refusedStaticAddressKeepsDhcpShown() {
        // With configurations refused, the static choice must not be shown as applied.
        NetWorkSettingGuideActivityTest.refuseConfigurations();
        LanSettingActivity activity = open();
        activity.findViewById(R.id.ll_mode).performClick();
        pickInDialog(1);
        enterStaticAddress(activity, "10.0.0.5", "255.255.255.0", "10.0.0.1", "9.9.9.9");
        assertEquals("Automatic (DHCP)", text(activity, R.id.txt_mode));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ic_ip).getVisibility());
    }

    @Test
    public void choosingDhcpAppliesDhcpAndShowsTheLeaseWhenItArrives() {
        ethernet.setConfiguration("eth0", staticConfig("10.0.0.5", 24, "10.0.0.1", "9.9.9.9"));
        LanSettingActivity activity = open();
        activity.findViewById(R.id.ll_mode).performClick();
        // Row 0 applies DHCP at once, with no editor.
        pickInDialog(0);

        assertEquals(IpConfiguration.IpAssignment.DHCP, ethernet.getConfiguration("eth0").ipAssignment);
        assertEquals("Automatic (DHCP)", text(activity, R.id.txt_mode));
        // Until a lease arrives, the address reads Obtaining… rather than the old static address.
        assertEquals("Obtaining…", text(activity, R.id.txt_ip));

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.net.ethernet.ETHERNET_STATE_CHANGED").putExtra("ETHERNET_state", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown("192.168.1.23"), text(activity, R.id.txt_ip));
    }

    @Test
    public void addressRowsOpenTheEditorOnlyInStaticMode() {
        LanSettingActivity dhcp = open();
        dhcp.findViewById(R.id.ll_ip).performClick();
        // In DHCP mode the address rows are not editable, so the click starts nothing.
        assertNull(shadowOf(dhcp).getNextStartedActivity());

        ethernet.setConfiguration("eth0", staticConfig("10.0.0.5", 24, "10.0.0.1", "9.9.9.9"));
        LanSettingActivity stat = open();
        stat.findViewById(R.id.ll_gateway).performClick();
        Intent editor = shadowOf(stat).getNextStartedActivity();
        // The editor receives the current configuration in the ipconfig extra.
        assertEquals("10.0.0.5/24", ((IpConfiguration) editor.getParcelableExtra("ipconfig")).staticIpConfiguration.ipAddress.toString());
    }

    @Test
    public void switchTurnsEthernetOffAndOn() {
        LanSettingActivity activity = open();
        // The first press disables Ethernet and replaces the address rows with the disabled
        // notice.
        activity.findViewById(R.id.btn_wlan_switch).performClick();
        assertFalse(ethernet.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_wlan_disable).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_all_view).getVisibility());

        activity.findViewById(R.id.btn_wlan_switch).performClick();
        assertTrue(ethernet.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_all_view).getVisibility());
        // Re-enabling shows DHCP, because this test set no static configuration.
        assertEquals("Automatic (DHCP)", text(activity, R.id.txt_mode));
    }

    @Test
    public void maskAndPrefixConvertBothWays() {
        assertEquals(24, LanSettingActivity.maskToPrefixLength("255.255.255.0"));
        assertEquals(20, LanSettingActivity.maskToPrefixLength("255.255.240.0"));
        // Three octets are not a mask and give 0, not an exception.
        assertEquals(0, LanSettingActivity.maskToPrefixLength("255.255.0"));
        // A bare number is taken as a prefix length as it is.
        assertEquals(24, LanSettingActivity.maskToPrefixLength("24"));
        assertEquals("255.255.255.0", LanSettingActivity.prefixLengthToMask(24));
        // 20 ones fill two octets and the four high bits of the third: 11110000 is 240.
        assertEquals("255.255.240.0", LanSettingActivity.prefixLengthToMask(20));
        assertEquals("128.0.0.0", LanSettingActivity.prefixLengthToMask(1));
        assertEquals("255.255.255.255", LanSettingActivity.prefixLengthToMask(32));
    }

    @Test
    public void onlyNumericIpv4AddressesParse() {
        assertEquals("192.168.1.7", LanSettingActivity.parseInet4Address("192.168.1.7").getHostAddress());
        // IPv6 text and host names give null, so only dotted numeric IPv4 parses.
        assertNull(LanSettingActivity.parseInet4Address("fe80::1"));
        assertNull(LanSettingActivity.parseInet4Address("router.local"));
    }

    @Test
    public void macAddressIsLowercaseColonHex() {
        // Each byte becomes two lowercase hex digits, read as unsigned: -1 is ff and 10 is 0a.
        assertEquals("00:0a:ff:7f", LanSettingActivity.toMacString(new byte[]{0, 10, -1, 127}));
    }
}
