/*
 * Android settings screen for the wired eth0 interface. It shows the MAC, the on/off switch, the
 * addressing mode and the IPv4 fields, and lets the user toggle ethernet, choose DHCP or static
 * addressing, and enter static values. The EthernetManager system service is driven mostly by
 * reflection through callEthernet. On API 23, the on/off state lives in Settings.System, and
 * static values are also copied there. loadCurrentConfiguration fills the shared ipConfig and
 * ipAssignment fields, and the click handlers, the state broadcast receiver and applyCurrentConfig
 * branch on ipAssignment to show either system-property DHCP values or the static configuration.
 */
package com.calvovex.videoconference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.widget.DialogUtil;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.IPInfo;
import com.calvovex.videoconference.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every clickable row and the switch are wired to onClick in onCreate, so all user actions go
 * through its single switch on the view id.
 */
public class LanSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Container for all address rows; it and wlanDisableText are always toggled together, so
     * exactly one of them is visible.
     */
    private View allView;
    private TextView modeText;
    private TextView macText;
    private TextView ipText;
    private TextView maskText;
    private TextView gatewayText;
    private TextView dns1Text;
    private TextView dns2Text;
    private TextView wlanDisableText;
    private ImageView ipIcon;
    private ImageView maskIcon;
    private ImageView gatewayIcon;
    private ImageView dns1Icon;
    private ImageView dns2Icon;
    private Button wlanSwitch;
    /**
     * Fetched in onCreate; it must be set before isEthernetEnabled, setEthernetEnabled or any
     * callEthernet call, all of which reflect on its class.
     */
    private EthernetManager ethernetManager;
    /**
     * Mirrors the switch state; onClick flips it before pushing it to setEthernetEnabled, so the
     * button image and the system state change together.
     */
    private boolean wlanEnabled;
    private IntentFilter intentFilter;
    /**
     * Last configuration read from or written to the manager; it is passed to
     * StaticIPInputActivity and read by showStaticInfo for the displayed static values.
     */
    private IpConfiguration ipConfig;
    /**
     * Stays null until loadCurrentConfiguration succeeds; it decides which view is drawn, how
     * broadcasts are handled and whether address rows open the editor.
     */
    private IpConfiguration.IpAssignment ipAssignment;
    private Handler handler = new Handler();

    /**
     * Written only by showDhcpInfo, and static, so the last values read are shared by every
     * instance of this screen.
     */
    private static String dhcpIp;
    private static String dhcpMask;
    private static String dhcpGateway;
    private static String dhcpDns1;
    private static String dhcpDns2;
    /**
     * Rebuilt from scratch by each apply path before being wrapped into ipConfig.
     */
    private StaticIpConfiguration staticConfig;

    /**
     * Formats bytes as lowercase two-digit hex joined by colons, e.g. {0x00, 0x1A, (byte) 0xFF}
     * gives "00:1a:ff"; an empty array gives "".
     */
    public static String toMacString(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i];
            String hex;
            // Values 0 to 15 would print as one hex digit, so a leading zero is added: 5 becomes
            // "05".
            if (value >= 0 && value < 0x10){
                hex = "0" + Integer.toHexString(value);
            }else{
                if(value < 0){
                    // Java bytes are signed, so 0xFF arrives as -1; adding 256 gives 255 and
                    // prints "ff".
                    value += 256;
                }
                hex = Integer.toHexString(value);
            }
            s.append(hex);
            if(i != bytes.length-1){
                s.append(":");
            }
        }
        return s.toString();
    }

    /**
     * Returns null for anything that is not a numeric IPv4 literal, so callers can get null
     * addresses in their configurations.
     */
    public static Inet4Address parseInet4Address(String ip) {
        Inet4Address rst = null;
        try {
            // An IPv6 literal parses, but the cast to Inet4Address throws ClassCastException,
            // which is caught and turned into null.
            rst = (Inet4Address) NetworkUtils.numericToInetAddress(ip);
        } catch (IllegalArgumentException | ClassCastException e) {
            rst = null;
        }
        return rst;
    }

    public static int maskToPrefixLength(String ip) {
        Pattern pat = Pattern.compile("(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$");
        Matcher mat = pat.matcher(ip);
        int count = 0;
        // Invalid input is logged and gives 0, which callers then use as the prefix length without
        // further checks.
        if (!mat.matches()) {
            Logger.error("LanSettingActivity", "subMask is error");
            return count;
        }
        String[] octets = ip.split("\\.");
        // A bare number is already the prefix length.
        if (octets.length == 1) {
            return Integer.parseInt(ip);
        }
        for (int i = 0; i < octets.length; i++) {
            int octet = Integer.parseInt(octets[i]);
            // Only the count of '1' digits matters, so the reversal leaves the result unchanged:
            // 255 gives "11111111" and 8 bits, and 0 gives "0" and none.
            StringBuffer bits = new StringBuffer(Integer.toBinaryString(octet));
            String out = bits.reverse().toString();
            int setBits = 0;

            for(int bitIndex = 0; bitIndex < out.length(); ++bitIndex) {
                // Jumps to the next '1' at or after bitIndex, and the loop's ++bitIndex then moves past
                // it, so each set bit is counted once.
                bitIndex = out.indexOf("1", bitIndex);
                if (bitIndex == -1) {
                    break;
                }

                ++setBits;
            }

            count += setBits;
        }

        return count;
    }

    /**
     * Static-address path for platforms other than API 23. It builds IpConfiguration and
     * StaticIpConfiguration through their public constructors found by reflection, then sets the
     * configuration on the manager. A null ipInfo is ignored.
     */
    private void applyStaticIpReflective(IPInfo ipInfo) {
        if (ipInfo == null) {
            return;
        }
        try {
            Constructor<IpConfiguration> cst = IpConfiguration.class.getConstructor(IpConfiguration.IpAssignment.class,
                    IpConfiguration.ProxySettings.class,
                    StaticIpConfiguration.class,
                    ProxyInfo.class);
            staticConfig =  StaticIpConfiguration.class.getConstructor().newInstance();

            // A mask that fails validation yields prefix length 0 here, not an error.
            int prefixLength = maskToPrefixLength(ipInfo.getNetmask());
            InetAddress addr = parseInet4Address(ipInfo.getIp());
            staticConfig.ipAddress = new LinkAddress(addr, prefixLength);
            InetAddress gate = parseInet4Address(ipInfo.getGateway());
            staticConfig.gateway = gate;
            InetAddress dns1 = parseInet4Address(ipInfo.getDns1());
            // DNS 1 is always added, even when parsing returned null; DNS 2 is added only when a
            // non-empty string was given.
            staticConfig.dnsServers.add(dns1);
            if (!TextUtils.isEmpty(ipInfo.getDns2())) {
                InetAddress dns2 = parseInet4Address(ipInfo.getDns2());
                staticConfig.dnsServers.add(dns2);
            }
            // No proxy is passed, and STATIC mode carries the freshly built static configuration.
            ipConfig = cst.newInstance(IpConfiguration.IpAssignment.STATIC,
                    IpConfiguration.ProxySettings.NONE,
                    staticConfig,null);
            try {
                callEthernet(ethernetManager, "setConfiguration", ipConfig);
                callEthernet(ethernetManager, "setConfiguration", ipConfig);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23 the switch state is kept in the "ethernet_open" system setting, the same key
     * isEthernetEnabled reads. Elsewhere the manager's declared setEthernetEnabled(boolean) is
     * invoked, and reflection errors are only printed.
     */
    private void setEthernetEnabled(boolean enable) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            if (enable) {
                Settings.System.putInt(getContentResolver(), "ethernet_open", 1);
            } else {
                Settings.System.putInt(getContentResolver(), "ethernet_open", 0);
            }
            return;
        }
        try {
            // getDeclaredMethod looks only at the manager's own class, and setAccessible lets a
            // non-public method be called.
            Method setEthernetEnabled = ethernetManager.getClass().getDeclaredMethod("setEthernetEnabled", boolean.class);
            if (setEthernetEnabled != null) {
                setEthernetEnabled.setAccessible(true);
                try {
                    setEthernetEnabled.invoke(ethernetManager, enable);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static String prefixLengthToMask(int prefix) {
        StringBuilder buff = new StringBuilder();
        int fullOctets = prefix / 8;// 包含的 255的个数
        int remainder = prefix % 8;// 不能构成255的余位

        int sum = 0;
        // Adds the top remainder bits of an octet: a remainder of 4 sums 2^7+2^6+2^5+2^4 =
        // 128+64+32+16 = 240, and a remainder of 0 sums nothing.
        for (int i = 8; i > 8 - remainder; i--) {
            sum += Math.pow(2, i - 1);
        }

        if (fullOctets == 0) {
            buff.append(sum + ".0.0.0");
        } else if (fullOctets == 1) {
            buff.append("255." + sum + ".0.0");
        } else if (fullOctets == 2) {
            buff.append("255.255." + sum + ".0");
        } else if (fullOctets == 3) {
            buff.append("255.255.255." + sum);
        } else if (fullOctets == 4) {
            buff.append("255.255.255.255");
        } else {
            return null;
        }
        return buff.toString();
    }

    /**
     * Used for DHCP mode by the receiver and by showModeDialog; only the two handled state values
     * change the screen.
     */
    private void showEthernetState(int curEtherState) {
        Logger.debug("LanSettingActivity", "curEtherState" + curEtherState);
        switch (curEtherState) {
            // -1 is also the value the receiver gets when the broadcast has no state extra, so
            // such a broadcast refreshes the DHCP fields.
            case -1:
                showDhcpInfo();
                break;
            case 10:
                // address info is still being obtained
                String unknown = getResources().getString(R.string.ethernet_info_getting);
                ipText.setText(unknown);
                maskText.setText(unknown);
                gatewayText.setText(unknown);
                dns1Text.setText(unknown);
                dns2Text.setText(unknown);
                break;
            // Any other state leaves the displayed fields untouched.
            default:
                break;
        }
    }

    /**
     * Reacts only to the ethernet state broadcast registered in onCreate. In DHCP mode the state
     * value picks the display, in STATIC mode the static values are redrawn, and with ipAssignment
     * null nothing happens.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("LanSettingActivity", "Action " + action);
            if ("android.net.ethernet.ETHERNET_STATE_CHANGED".equals(action)) {
                int curEtherState = intent.getIntExtra("ETHERNET_state", -1);
                Logger.debug("LanSettingActivity", "Action " + action + " : " + curEtherState);

                if (ipAssignment == IpConfiguration.IpAssignment.DHCP) {
                    showEthernetState(curEtherState);
                } else if (ipAssignment == IpConfiguration.IpAssignment.STATIC) {
                   showStaticInfo();
                }
            }

        }
    };

    /**
     * Returns "" when no interface has the display name "eth0" or interface enumeration fails.
     */
    public static String getMacAddress() {
        String macSerial = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if ("eth0".equals(networkInterface.getDisplayName())) {
                    byte[] mac = networkInterface.getHardwareAddress();
                    macSerial = toMacString(mac);
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return macSerial;
    }

    /**
     * True as soon as eth0 has any non-loopback IPv4 address; it logs every IPv4 address it visits
     * on every interface until then.
     */
    public static boolean isEth0Connected() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // IPv6 addresses are skipped, so an eth0 with only IPv6 addresses counts as
                    // not connected.
                    if (inetAddress instanceof Inet6Address) {
                        continue;
                    }
                    String ip = inetAddress.getHostAddress();
                    Logger.debug("getAllNetInterface", "getAllNetInterface,available interface:" + intf.getName() + "," + "address:" + ip);
                    if (!inetAddress.isLoopbackAddress() && intf.getName().equals("eth0")) {
                        return true;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound first, because the later state checks write into them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wlan_setting_layout);
        View selectMode = findViewById(R.id.ll_mode);
        selectMode.setOnClickListener(this::onClick);
        selectMode.requestFocus();
        allView = findViewById(R.id.ll_all_view);
        findViewById(R.id.ll_mac).setOnClickListener(this::onClick);
        findViewById(R.id.ll_ip).setOnClickListener(this::onClick);
        findViewById(R.id.ll_mask).setOnClickListener(this::onClick);
        findViewById(R.id.ll_gateway).setOnClickListener(this::onClick);
        findViewById(R.id.ll_dns1).setOnClickListener(this::onClick);
        findViewById(R.id.ll_dns2).setOnClickListener(this::onClick);
        wlanSwitch = findViewById(R.id.btn_wlan_switch);
        wlanSwitch.setOnClickListener(this::onClick);

        modeText = findViewById(R.id.txt_mode);
        macText = findViewById(R.id.txt_mic);
        ipText = findViewById(R.id.txt_ip);
        maskText = findViewById(R.id.txt_mask);
        gatewayText = findViewById(R.id.txt_gateway);
        dns1Text = findViewById(R.id.txt_dns1);
        dns2Text = findViewById(R.id.txt_dns2);
        wlanDisableText = findViewById(R.id.txt_wlan_disable);
        ipIcon = findViewById(R.id.ic_ip);
        maskIcon = findViewById(R.id.ic_mask);
        gatewayIcon = findViewById(R.id.ic_gateway);
        dns1Icon = findViewById(R.id.ic_dns1);
        dns2Icon = findViewById(R.id.ic_dns2);

        macText.setText(getMacAddress());
        // The manager is obtained here, before isEthernetEnabled and applyCurrentConfig, which
        // both need it.
        ethernetManager = (EthernetManager) getSystemService("ethernet");
        intentFilter = new IntentFilter("android.net.ethernet.ETHERNET_STATE_CHANGED");
        // Registered before the first read of the configuration; onDestroy unregisters the same
        // receiver.
        registerReceiver(receiver, intentFilter);

        // The initial switch state decides whether the address rows are shown and filled, or the
        // disabled message is shown instead.
        wlanEnabled = isEthernetEnabled();
        wlanSwitch.setBackgroundResource(wlanEnabled ? R.drawable.btn_switch_on : R.drawable.btn_switch_off);
        if(wlanEnabled){
            wlanDisableText.setVisibility(View.GONE);
            allView.setVisibility(View.VISIBLE);
            applyCurrentConfig();
        }else{
            allView.setVisibility(View.INVISIBLE);
            wlanDisableText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Re-reads mode and configuration from the manager, then draws the matching view; with an
     * unknown mode the fields keep whatever they showed.
     */
    private void applyCurrentConfig() {
        loadCurrentConfiguration();
        if(ipAssignment == null){
            return;
        }
        if (ipAssignment == IpConfiguration.IpAssignment.DHCP) {
            showDhcpInfo();
        } else if (ipAssignment == IpConfiguration.IpAssignment.STATIC) {
            showStaticInfo();
        }
    }

    /**
     * Fetches the current IpConfiguration, then reads its assignment by reflection. Reflection
     * errors are printed and leave the fields set before the failure in place.
     */
    private void loadCurrentConfiguration() {
        try {
            try {
                // A null cfg makes callEthernet call getConfiguration, with or without "eth0"
                // depending on what the manager declares.
                ipConfig = (IpConfiguration) callEthernet(ethernetManager, "getConfiguration", null);
                Method getIpAssignment = ipConfig.getClass().getDeclaredMethod("getIpAssignment");
                getIpAssignment.setAccessible(true);
                // Any exception from getConfiguration or getIpAssignment reaches the catches
                // below, wrapped in InvocationTargetException.
                ipAssignment = (IpConfiguration.IpAssignment)getIpAssignment.invoke(ipConfig);
                updateModeText();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_wlan_switch:
                // The new state is applied before the UI changes; turning on also reloads the
                // configuration so the fields are current.
                wlanEnabled = !wlanEnabled;
                setEthernetEnabled(wlanEnabled);
                if(wlanEnabled){
                    wlanSwitch.setBackgroundResource(R.drawable.btn_switch_on);
                    wlanDisableText.setVisibility(View.GONE);
                    allView.setVisibility(View.VISIBLE);
                    applyCurrentConfig();
                }else{
                    wlanSwitch.setBackgroundResource(R.drawable.btn_switch_off);
                    wlanDisableText.setVisibility(View.VISIBLE);
                    allView.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.ll_mode:
                showModeDialog();
                break;
            // The MAC row is clickable but does nothing.
            case R.id.ll_mac:
                break;
            case R.id.ll_ip:
            case R.id.ll_mask:
            case R.id.ll_gateway:
            case R.id.ll_dns1:
            case R.id.ll_dns2:
                // Address rows open the editor only in STATIC mode; request code 1 is the one
                // onActivityResult accepts.
                if (ipAssignment == IpConfiguration.IpAssignment.STATIC) {
                    Intent intent = new Intent(LanSettingActivity.this, StaticIPInputActivity.class);
                    intent.putExtra("ipconfig",ipConfig);
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }

    /**
     * Shows a two-item list, dynamic at index 0 and static at index 1, with the current mode
     * preselected.
     */
    private void showModeDialog() {
        ArrayList<String> modeList = new ArrayList<>();
        modeList.add(getString(R.string.dynamic_gain));
        modeList.add(getString(R.string.static_addr));
        final String currentMode;
        // Any mode other than DHCP, including an unknown null mode, preselects the static entry.
        if(ipAssignment == IpConfiguration.IpAssignment.DHCP){
            currentMode = getString(R.string.dynamic_gain);
        }else{
            currentMode = getString(R.string.static_addr);
        }
        DialogUtil.showListDialog(this, getString(R.string.wlan_mode), modeList, modeList.indexOf(currentMode), position -> {
                    // Re-choosing DHCP while already in DHCP does nothing, but choosing static
                    // always opens the editor, so it also serves to edit existing static values.
                    if(currentMode.equals(modeList.get(position)) &&
                            currentMode.equals(getString(R.string.dynamic_gain))){
                        return;
                    }
                    // The static choice only starts the editor; ipAssignment changes once
                    // onActivityResult reloads the configuration.
                    if(position == 1){
                        Intent intent = new Intent(LanSettingActivity.this, StaticIPInputActivity.class);
                        intent.putExtra("ipconfig",ipConfig);
                        startActivityForResult(intent, 1);
                    }else{
                        // The placeholder text is shown first and stays until a later refresh,
                        // such as a state broadcast.
                        showEthernetState(10);
                        switchToDhcp();
                    }
                    // After the static choice this still shows the old mode, because ipAssignment
                    // is unchanged until the editor result arrives.
                    updateModeText();
                }
        );
    }

    private void updateModeText() {
        if(ipAssignment == null){
            return;
        }
        if(ipAssignment == IpConfiguration.IpAssignment.DHCP){
            modeText.setText(R.string.dynamic_gain);
        }else if(ipAssignment == IpConfiguration.IpAssignment.STATIC){
            modeText.setText(R.string.static_addr);
        }
    }

    /**
     * Applies a DHCP configuration with no proxy and no static part, then sets ipAssignment
     * locally rather than reading it back. If reflection fails, the mode and the text keep their
     * previous values.
     */
    private void switchToDhcp() {
        try {
            Constructor<IpConfiguration> cst = IpConfiguration.class.getConstructor(IpConfiguration.IpAssignment.class,
                    IpConfiguration.ProxySettings.class,
                    StaticIpConfiguration.class,
                    ProxyInfo.class);
            ipConfig = cst.newInstance(IpConfiguration.IpAssignment.DHCP,
                    IpConfiguration.ProxySettings.NONE,
                    null,null);
            callEthernet(ethernetManager, "setConfiguration", ipConfig);
            ipAssignment = IpConfiguration.IpAssignment.DHCP;
            updateModeText();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Icons mark the rows as editable, which matches onClick opening the editor only in STATIC
     * mode.
     */
    private void showStaticInfo() {
        ipIcon.setVisibility(View.VISIBLE);
        maskIcon.setVisibility(View.VISIBLE);
        gatewayIcon.setVisibility(View.VISIBLE);
        dns1Icon.setVisibility(View.VISIBLE);
        dns2Icon.setVisibility(View.VISIBLE);
        if (!isEth0Connected()) {
            ipText.setText("0.0.0.0");
            maskText.setText("0.0.0.0");
            gatewayText.setText("0.0.0.0");
            dns1Text.setText("0.0.0.0");
            dns2Text.setText("0.0.0.0");
        } else {
            if(ipConfig != null) {
                // Values come from the stored static configuration, not from the live interface.
                ipText.setText(ipConfig.staticIpConfiguration.ipAddress.getAddress().getHostAddress());
                maskText.setText(prefixLengthToMask(ipConfig.staticIpConfiguration.ipAddress.getPrefixLength()));
                gatewayText.setText(ipConfig.staticIpConfiguration.gateway.getHostAddress());
                dns1Text.setText(ipConfig.staticIpConfiguration.dnsServers.get(0).getHostAddress());
                // With only one DNS server the second field shows 0.0.0.0, as an unset DHCP value
                // does.
                if (ipConfig.staticIpConfiguration.dnsServers.size() > 1) {
                    dns2Text.setText(ipConfig.staticIpConfiguration.dnsServers.get(1).getHostAddress());
                } else {
                    dns2Text.setText("0.0.0.0");
                }
            }

        }
    }

    private void showDhcpInfo(){
        // Icons are hidden because DHCP rows do not open the editor.
        ipIcon.setVisibility(View.INVISIBLE);
        maskIcon.setVisibility(View.INVISIBLE);
        gatewayIcon.setVisibility(View.INVISIBLE);
        dns1Icon.setVisibility(View.INVISIBLE);
        dns2Icon.setVisibility(View.INVISIBLE);
        final String ifname = "eth0";
        if (!isEth0Connected()) {
            ipText.setText("0.0.0.0");
            maskText.setText("0.0.0.0");
            gatewayText.setText("0.0.0.0");
            dns1Text.setText("0.0.0.0");
            dns2Text.setText("0.0.0.0");
        } else {
            String prop = "dhcp." + ifname + ".ipaddress";
            String result = SystemProperties.get(prop);
            dhcpIp = result != null && !result.equals("") ? result : "0.0.0.0";
            ipText.setText(dhcpIp);
            prop = "dhcp." + ifname + ".mask";
            result = SystemProperties.get(prop);
            dhcpMask = result != null && !result.equals("") ? result : "0.0.0.0";
            maskText.setText(dhcpMask);
            prop = "dhcp." + ifname + ".gateway";
            result = SystemProperties.get(prop);
            dhcpGateway = result != null && !result.equals("") ? result : "0.0.0.0";
            gatewayText.setText(dhcpGateway);
            prop = "dhcp." + ifname + ".dns1";
            result = SystemProperties.get(prop);
            dhcpDns1 = result != null && !result.equals("") ? result : "0.0.0.0";
            dns1Text.setText(dhcpDns1);
            prop = "dhcp." + ifname + ".dns2";
            result = SystemProperties.get(prop);
            dhcpDns2 = result != null && !result.equals("") ? result : "0.0.0.0";
            dns2Text.setText(dhcpDns2);
        }
    }


    /**
     * On API 23 the "ethernet_open" setting is read with a default of 0, so an unset value counts
     * as off. Elsewhere the manager's declared getEthernetIfaceState must return 1.
     */
    private boolean isEthernetEnabled() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            return Settings.System.getInt(getContentResolver(), "ethernet_open", 0) == 1;
        }
        try {
            Method getEthernetIfaceState = ethernetManager.getClass().getDeclaredMethod("getEthernetIfaceState");
            if (getEthernetIfaceState != null) {
                getEthernetIfaceState.setAccessible(true);
                try {
                    return 1 == ((Integer) getEthernetIfaceState.invoke(ethernetManager)).intValue();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // If the reflective lookup or call fails, ethernet is reported as enabled.
        return true;
    }

    /**
     * Static-address path used on API 23. It builds the configuration directly, applies it through
     * callEthernet, then copies the raw input strings into the ethernet_static_* system settings.
     */
    public void applyStaticIp(IPInfo ipInfo) {
        Settings.System.getInt(getContentResolver(), "ethernet_use_static_ip", 1);

        staticConfig = new StaticIpConfiguration();
        int prefixLength = maskToPrefixLength(ipInfo.getNetmask());
        InetAddress inetAddress = parseInet4Address(ipInfo.getIp());
        InetAddress gateWayAddress = parseInet4Address(ipInfo.getGateway());
        InetAddress dnsAddress1 = parseInet4Address(ipInfo.getDns1());
        // The second DNS entry is tested with isEmpty below, so it must not be null here.
        String dns2 = ipInfo.getDns2();

        Class<?> linkAddressClass = null;
        try {
            linkAddressClass = Class.forName("android.net.LinkAddress");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        // LinkAddress is created through its (InetAddress, int) constructor found by reflection;
        // failures are printed and leave ipAddress unset.
        Constructor<?> linkAddressConstructor = null;
        try {
            linkAddressConstructor = linkAddressClass.getConstructor(InetAddress.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        Object[] linkAddressConArgs = {inetAddress, prefixLength};
        try {
            assert linkAddressConstructor != null;
            staticConfig.ipAddress = (LinkAddress) linkAddressConstructor.newInstance(linkAddressConArgs);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        staticConfig.gateway = gateWayAddress;
        staticConfig.dnsServers.add(dnsAddress1);
        if (!dns2.isEmpty()) {
            staticConfig.dnsServers.add(parseInet4Address(dns2));
        }

        ipConfig = new IpConfiguration(IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE, staticConfig, null);
        try {
            callEthernet(ethernetManager, "setConfiguration", ipConfig);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        // The settings receive the strings as typed, not the parsed addresses, and are written
        // even if setConfiguration failed.
        Settings.System.putString(getContentResolver(), "ethernet_static_ip", ipInfo.getIp());
        Settings.System.putString(getContentResolver(), "ethernet_static_netmask", ipInfo.getNetmask());
        Settings.System.putString(getContentResolver(), "ethernet_static_dns1", ipInfo.getDns1());
        Settings.System.putString(getContentResolver(), "ethernet_static_dns2", ipInfo.getDns2());
        Settings.System.putString(getContentResolver(), "ethernet_static_gateway", ipInfo.getGateway());
    }

    /**
     * Calls the manager's getConfiguration() (cfg null) or setConfiguration(cfg) by reflection;
     * frameworks that lack that form (API 28+) get the per-interface form for "eth0".
     */
    static Object callEthernet(Object ethernetManager, String name, IpConfiguration cfg) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // With no cfg the lookup is for a no-argument method, otherwise for one taking an
        // IpConfiguration; the arguments must match these types by position.
        Object[] args = cfg == null ? new Object[0] : new Object[]{cfg};
        Method method;
        try {
            method = ethernetManager.getClass().getDeclaredMethod(name, cfg == null ? new Class[0] : new Class[]{IpConfiguration.class});
        } catch (NoSuchMethodException e) {
            // The fallback puts the interface name first, so getConfiguration becomes
            // getConfiguration("eth0") and setConfiguration becomes setConfiguration("eth0", cfg).
            args = cfg == null ? new Object[]{"eth0"} : new Object[]{"eth0", cfg};
            method = ethernetManager.getClass().getDeclaredMethod(name, cfg == null ? new Class[]{String.class} : new Class[]{String.class, IpConfiguration.class});
        }
        method.setAccessible(true);
        // A failing second lookup or an exception thrown inside the invoked method propagates to
        // the caller, which prints it.
        return method.invoke(ethernetManager, args);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only editor results launched with request code 1 and confirmed with RESULT_OK are
        // applied.
        if(requestCode == 1 && resultCode == RESULT_OK && data != null){
            IPInfo ipInfo = data.getParcelableExtra("ip_info");
            // API 23 uses the direct path that also writes the system settings; other versions use
            // the reflective path.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                applyStaticIp(ipInfo);
            } else {
                applyStaticIpReflective(ipInfo);
            }
            // The apply step only prints its errors, so the mode and fields shown are read back
            // from the manager.
            applyCurrentConfig();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver in onCreate, so broadcasts stop reaching this finished
        // screen.
        unregisterReceiver(receiver);
    }
}
