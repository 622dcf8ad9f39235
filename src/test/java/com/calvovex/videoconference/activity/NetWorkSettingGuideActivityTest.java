/*
 * Tests the first-run network guide screen with a fake Ethernet binder (EthernetStandIn) and the
 * Wi-Fi networks seeded by WifiSettingActivityTest. They reuse LanSettingActivityTest helpers to
 * pick dialog lines, type a static address and read labels. The tests check the LAN mode label,
 * switching between the LAN and Wi-Fi tabs by focus, the configuration written for eth0, the case
 * where the service refuses a configuration, and the handling of the back and next keys.
 */
package com.calvovex.videoconference.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.net.IEthernetManager;
import android.net.IpConfiguration;

import com.calvovex.videoconference.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;

import server.EthernetStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetWorkSettingGuideActivityTest {
    private EthernetStandIn ethernet;

    @Before
    public void setUp() {
        // Registers the fake Ethernet service. Each test later reads what the screen wrote through
        // getConfiguration("eth0").
        ethernet = EthernetStandIn.register();
        // Seeds the Wi-Fi networks that the Wi-Fi tab is expected to list, Office and Cafe.
        WifiSettingActivityTest.wifiWithNetworks();
    }

    private NetWorkSettingGuideActivity open() {
        NetWorkSettingGuideActivity activity = Robolectric.buildActivity(NetWorkSettingGuideActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so labels and lists are filled
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheLanMode() {
        // The helper takes an address, a prefix length (24 here), a gateway and a DNS server. The
        // screen must show this configuration as "Static IP".
        ethernet.setConfiguration("eth0", LanSettingActivityTest.staticConfig("10.0.0.5", 24, "10.0.0.1", "9.9.9.9"));
        assertEquals("Static IP", LanSettingActivityTest.text(open(), R.id.txt_lan_mode));
    }

    @Test
    public void wifiTabListsNetworksAndLanTabComesBack() {
        NetWorkSettingGuideActivity activity = open();
        // Tabs switch on focus, not on click. Idling afterwards lets the Wi-Fi list fill before it
        // is read.
        activity.findViewById(R.id.btn_wifi).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_lan).getVisibility());
        // Each row is rendered by the helper as name, "||", then a flag, in the order the screen
        // lists them.
        assertEquals(Arrays.asList("Office||true", "Cafe||false"), WifiSettingActivityTest.rows(activity));

        activity.findViewById(R.id.btn_lan).requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_lan).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wifi_container).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_lan).isSelected());
    }

    @Test
    public void lanModeChoiceAppliesStaticThenDhcp() {
        NetWorkSettingGuideActivity activity = open();
        activity.findViewById(R.id.ll_lan).performClick();
        // Picks the second line of the mode dialog, which the following checks confirm is static
        // IP.
        LanSettingActivityTest.pickInDialog(1);
        LanSettingActivityTest.enterStaticAddress(activity, "10.0.0.5", "255.255.255.0", "10.0.0.1", "9.9.9.9");
        assertEquals("10.0.0.5/24", ethernet.getConfiguration("eth0").staticIpConfiguration.ipAddress.toString());
        assertEquals("Static IP", LanSettingActivityTest.text(activity, R.id.txt_lan_mode));
        // After a static address is applied, focus moves to the next button.
        assertTrue(activity.findViewById(R.id.btn_next).isFocused());

        activity.findViewById(R.id.ll_lan).performClick();
        // The first line of the dialog switches back to DHCP, and the label follows.
        LanSettingActivityTest.pickInDialog(0);
        assertEquals(IpConfiguration.IpAssignment.DHCP, ethernet.getConfiguration("eth0").ipAssignment);
        assertEquals("Automatic (DHCP)", LanSettingActivityTest.text(activity, R.id.txt_lan_mode));
    }

    /** An Ethernet service that refuses every new configuration. */
    static void refuseConfigurations() {
        // Registering a second service under the name "ethernet" replaces the fake from setUp, so
        // every write throws SecurityException.
        ShadowServiceManager.addBinderService("ethernet", IEthernetManager.class, new EthernetStandIn() {
            @Override
            public void setConfiguration(String iface, IpConfiguration config) {
                throw new SecurityException("refused");
            }
        });
    }

    @Test
    public void refusedStaticAddressKeepsTheModeShown() {
        refuseConfigurations();
        NetWorkSettingGuideActivity activity = open();
        activity.findViewById(R.id.ll_lan).performClick();
        LanSettingActivityTest.pickInDialog(1);
        LanSettingActivityTest.enterStaticAddress(activity, "10.0.0.5", "255.255.255.0", "10.0.0.1", "9.9.9.9");
        // The write was refused, so the label must keep showing the mode already in place (DHCP)
        // rather than the one the user picked.
        assertEquals("Automatic (DHCP)", LanSettingActivityTest.text(activity, R.id.txt_lan_mode));
    }

    @Test
    public void nextOpensTheDefinitionScreenAndBackIsIgnored() {
        NetWorkSettingGuideActivity activity = open();
        // onKeyDown returns true for back, which consumes the key, so the guide cannot be left
        // that way.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Next opens DefinitionSettingActivity and finishes the guide, so the guide is not left on
        // the back stack.
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(DefinitionSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
