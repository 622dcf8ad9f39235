/*
 * Guides network setup on a first-run screen with LAN and Wi-Fi tabs; focusing a tab swaps between
 * the Ethernet panel and a WifiFragment that is added on first use. The Ethernet panel reads the
 * current IP assignment from the system EthernetManager and offers DHCP or static. DHCP is applied
 * at once, while static opens StaticIPInputActivity and applies the returned IPInfo in
 * onActivityResult. Static configurations are built with direct constructors on SDK 23 and through
 * reflection otherwise, and every manager call goes through LanSettingActivity.callEthernet. Back
 * and Home are consumed, so the next button is the way forward.
 */
package com.calvovex.videoconference.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.widget.DialogUtil;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.fragment.WifiFragment;
import com.calvovex.videoconference.bean.IPInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetWorkSettingGuideActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

    private Button lanButton;
    private Button wifiButton;
    private Button nextButton;
    private TextView modeText;
    private View lanLayout;
    private View wifiContainer;
    private WifiFragment wifiFragment;
    private EthernetManager ethernetManager;
    /**
     * The last assignment read or set. It stays null until loadCurrentConfig succeeds; then
     * updateModeText leaves the label alone and showModeChooser treats it as static.
     */
    private IpConfiguration.IpAssignment ipAssignment;
    /**
     * Passed to StaticIPInputActivity as the current configuration and replaced by every load or
     * apply.
     */
    private IpConfiguration ipConfiguration;
    private StaticIpConfiguration staticIpConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_setting_guide_layout);

        lanButton = (Button) findViewById(R.id.btn_lan);
        lanButton.setOnFocusChangeListener(this);
        wifiButton = (Button) findViewById(R.id.btn_wifi);
        wifiButton.setOnFocusChangeListener(this);
        lanLayout = findViewById(R.id.ll_lan);
        lanLayout.setOnClickListener(this);
        lanLayout.setOnKeyListener(this);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        findViewById(R.id.ll_lan).setOnClickListener(this);
        modeText = (TextView) findViewById(R.id.txt_lan_mode);
        wifiContainer = findViewById(R.id.wifi_container);

        // The manager is fetched by the "ethernet" service name and cast. lanButton starts
        // selected so the DPAD-up handler has a target before any focus change.
        ethernetManager = (EthernetManager) getSystemService("ethernet");
        lanButton.setSelected(true);

        loadCurrentConfig();
    }

    /**
     * Builds a STATIC configuration through reflected constructors from a prefix length derived
     * from the netmask, plus IP, gateway and DNS parsed as IPv4. A null ipInfo does nothing. Any
     * reflective exception is printed and the rest of the block is skipped.
     */
    private void applyReflectedStaticIp(IPInfo ipInfo) {
        if (ipInfo != null) {
            try {
                Class[] IpParams = new Class[4];
                IpParams[0] = IpConfiguration.IpAssignment.class;
                IpParams[1] = IpConfiguration.ProxySettings.class;
                IpParams[2] = StaticIpConfiguration.class;
                IpParams[3] = ProxyInfo.class;

                // This four-argument signature must match the assignment, proxy settings, static
                // config and proxy info passed to newInstance below; proxy info is passed as null.
                Constructor constructor = IpConfiguration.class.getConstructor(IpParams);

                staticIpConfiguration = StaticIpConfiguration.class.getConstructor().newInstance();
                int prefixLength = LanSettingActivity.maskToPrefixLength(ipInfo.getNetmask());
                Inet4Address inetAddr = LanSettingActivity.parseInet4Address(ipInfo.getIp());
                staticIpConfiguration.ipAddress = new LinkAddress(inetAddr,prefixLength);
                Inet4Address gatewayAddr = LanSettingActivity.parseInet4Address(ipInfo.getGateway());
                staticIpConfiguration.gateway = gatewayAddr;
                Inet4Address dns = LanSettingActivity.parseInet4Address(ipInfo.getDns1());
                staticIpConfiguration.dnsServers.add(dns);
                // DNS2 is added only when non-empty, so an empty second DNS yields a single
                // server.
                if (!TextUtils.isEmpty(ipInfo.getDns2())) {
                    Inet4Address dns2 = LanSettingActivity.parseInet4Address(ipInfo.getDns2());
                    staticIpConfiguration.dnsServers.add(dns2);
                }
                ipConfiguration = (IpConfiguration) constructor.newInstance(IpConfiguration.IpAssignment.STATIC,IpConfiguration.ProxySettings.NONE,staticIpConfiguration,null);

                LanSettingActivity.callEthernet(ethernetManager, "setConfiguration", ipConfiguration);
                LanSettingActivity.callEthernet(ethernetManager, "setConfiguration", ipConfiguration);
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
    }
    /**
     * Reads the current Ethernet IP assignment through reflection and shows it.
     */
    private void loadCurrentConfig() {

        try {
            try {
                ipConfiguration = (IpConfiguration) LanSettingActivity.callEthernet(ethernetManager, "getConfiguration", null);
                // The method is looked up on the runtime class and made accessible so it can be
                // invoked even if it is not public.
                Method getIpAssignment = ipConfiguration.getClass().getDeclaredMethod("getIpAssignment");
                getIpAssignment.setAccessible(true);
                try {
                    ipAssignment = (IpConfiguration.IpAssignment)getIpAssignment.invoke(ipConfiguration);
                    // The label changes only after the assignment was read; on any failure it
                    // keeps its previous text.
                    updateModeText();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only DHCP and STATIC change the label; a null or other value leaves it unchanged.
     */
    private void updateModeText() {
        if (ipAssignment != null) {
            if (ipAssignment == IpConfiguration.IpAssignment.DHCP) {
                modeText.setText(R.string.dynamic_gain);
            } else if (ipAssignment == IpConfiguration.IpAssignment.STATIC) {
                modeText.setText(R.string.static_addr);
            }
        }
    }
    /**
     * The chooser preselects the current mode. When ipAssignment is DHCP the index is 0; for
     * STATIC, null or any other value it is 1. Picking index 1 always opens the static input
     * screen, and picking 0 from a non-DHCP state switches to DHCP.
     */
    private void showModeChooser() {

        final String[] modeStrings = new String[2];
        modeStrings[0] = getString(R.string.dynamic_gain);
        modeStrings[1] = getString(R.string.static_addr);

        final String currentMode;
        if (ipAssignment == IpConfiguration.IpAssignment.DHCP) {
            currentMode = getString(R.string.dynamic_gain);
        } else {
            currentMode = getString(R.string.static_addr);
        }

        List<String> modeList = new ArrayList<String>();
        for (String modeString : modeStrings) {
            modeList.add(modeString);
        }
        String title = getString(R.string.wlan_mode);
        int current = modeList.indexOf(currentMode);

        DialogUtil.showChoiceDialog(NetWorkSettingGuideActivity.this,
                title, modeList, current, which -> {
                    // Reselecting dynamic while DHCP is current does nothing; reselecting static
                    // still opens the input screen so the addresses can be edited.
                    if (currentMode.equals(modeStrings[which]) && currentMode.equals(getString(R.string.dynamic_gain))) {
                        return;
                    }
                    if (which == 1) {
                        Intent intent = new Intent(NetWorkSettingGuideActivity.this, StaticIPInputActivity.class);
                        intent.putExtra("ipconfig", ipConfiguration);
                        // Request code 1 is the one onActivityResult matches to apply the returned
                        // addresses.
                        startActivityForResult(intent, 1);
                    } else {
                        switchToDhcp();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_lan:
                showModeChooser();
                break;
            case R.id.btn_next:
                startActivity(new Intent(this,DefinitionSettingActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * A DHCP configuration carries no static part. ipAssignment and the label are updated inside
     * the try after setConfiguration, so they change only if that call did not throw.
     */
    private void switchToDhcp() {
        try {
            Class[] IpParams = new Class[4];
            IpParams[0] = IpConfiguration.IpAssignment.class;
            IpParams[1] = IpConfiguration.ProxySettings.class;
            IpParams[2] = StaticIpConfiguration.class;
            IpParams[3] = ProxyInfo.class;

            Constructor constructor = IpConfiguration.class.getConstructor(IpParams);
            ipConfiguration = (IpConfiguration) constructor.newInstance(IpConfiguration.IpAssignment.DHCP,IpConfiguration.ProxySettings.NONE,null,null);

            LanSettingActivity.callEthernet(ethernetManager, "setConfiguration", ipConfiguration);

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
     * Builds the static configuration with the public StaticIpConfiguration constructor, but
     * creates the LinkAddress through a reflected (InetAddress, int) constructor. After
     * setConfiguration, the five raw strings are also written to Settings.System keys.
     */
    public void applyStaticIp(IPInfo ipInfo) {
        ContentResolver cr = this.getContentResolver();

        Settings.System.getInt(cr, "ethernet_use_static_ip", 1);

        staticIpConfiguration = new StaticIpConfiguration();
        int prefixLength = LanSettingActivity.maskToPrefixLength(ipInfo.getNetmask());
        Inet4Address ip = LanSettingActivity.parseInet4Address(ipInfo.getIp());
        Inet4Address gatewayAddr = LanSettingActivity.parseInet4Address(ipInfo.getGateway());
        Inet4Address dns1 = LanSettingActivity.parseInet4Address(ipInfo.getDns1());

        Class linkAddrClass = null;
        try {
            linkAddrClass = Class.forName("android.net.LinkAddress");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Class[] linkAddrClassParams = new Class[2];
        linkAddrClassParams[0] = InetAddress.class;
        linkAddrClassParams[1] = int.class;
        Constructor linkAddrClassConstructor = null;
        try {
            linkAddrClassConstructor = linkAddrClass.getConstructor(linkAddrClassParams);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        Object[] linkAddrParams = new Object[2];
        linkAddrParams[0] = ip;
        linkAddrParams[1] = prefixLength;
        String dns2 = ipInfo.getDns2();

        try
        {
            assert linkAddrClassConstructor != null;
            // If this reflective construction throws, the exception is printed and ipAddress stays
            // unset while the rest of the configuration is still applied.
            staticIpConfiguration.ipAddress = (LinkAddress)linkAddrClassConstructor.newInstance(linkAddrParams);
        }
        catch(InstantiationException ie)
        {
            ie.printStackTrace();
        }
        catch(IllegalAccessException iae)
        {
            iae.printStackTrace();
        }
        catch(InvocationTargetException ite)
        {
            ite.printStackTrace();
        }
        staticIpConfiguration.gateway = gatewayAddr;
        staticIpConfiguration.dnsServers.add(dns1);
        // A non-empty DNS2 adds a second server; otherwise only DNS1 is used.
        if (!dns2.isEmpty()){
            Inet4Address dns = LanSettingActivity.parseInet4Address(dns2);
            staticIpConfiguration.dnsServers.add(dns);
        }
        ipConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE, staticIpConfiguration, null);
        try {
            LanSettingActivity.callEthernet(ethernetManager, "setConfiguration", ipConfiguration);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        // These writes run whether or not setConfiguration threw, because that exception is caught
        // above.
        Settings.System.putString(cr,"ethernet_static_ip",ipInfo.getIp());
        Settings.System.putString(cr,"ethernet_static_netmask",ipInfo.getNetmask());
        Settings.System.putString(cr,"ethernet_static_dns1",ipInfo.getDns1());
        Settings.System.putString(cr,"ethernet_static_dns2",ipInfo.getDns2());
        Settings.System.putString(cr,"ethernet_static_gateway",ipInfo.getGateway());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            nextButton.requestFocus();
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            IPInfo ipInfo = data.getParcelableExtra("ip_info");
            // Android 6.0 allows the direct API, other versions go through reflection
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                applyStaticIp(ipInfo);
            } else {
                applyReflectedStaticIp(ipInfo);
            }
            // Both paths only print a failure, so the mode shown is read back from the manager.
            loadCurrentConfig();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v.getId() == R.id.btn_lan) {
                lanButton.setSelected(true);
                wifiButton.setSelected(false);
                lanLayout.setVisibility(View.VISIBLE);
                wifiContainer.setVisibility(View.GONE);
            } else if (v.getId() == R.id.btn_wifi) {
                lanButton.setSelected(false);
                wifiButton.setSelected(true);
                lanLayout.setVisibility(View.GONE);
                wifiContainer.setVisibility(View.VISIBLE);

                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                if (wifiFragment == null) {
                    wifiFragment = new WifiFragment();
                    transaction.replace(R.id.wifi_container,wifiFragment);
                    transaction.commit();
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v.getId() == R.id.ll_lan && event.getAction() ==  KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                Button b;
                if (lanButton.isSelected()) {
                    b = lanButton;
                } else if (wifiButton.isSelected()) {
                    b = wifiButton;
                } else {
                    return true;
                }
                b.requestFocus();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
