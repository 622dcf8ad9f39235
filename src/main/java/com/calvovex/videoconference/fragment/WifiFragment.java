/*
 * Shows scanned Wi-Fi networks and connects to the one clicked. A broadcast receiver, registered
 * only between onResume and onPause, calls refresh on scan, Wi-Fi state and network state changes;
 * refresh rebuilds the networks list that WifiAdapter draws, and the tip text covers an empty
 * list. A click on a WEP/PSK network goes through the password screen and finishes in
 * onActivityResult, while an open network connects at once. connect replaces any saved
 * configuration for the same SSID before enabling the new one.
 */
package com.calvovex.videoconference.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.activity.InputWifiPwdActivity;
import com.mobile.widget.TipToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the scanned Wi-Fi networks (one row per SSID, strongest first) and connects to the one
 * clicked; a WEP/PSK network asks for its password through InputWifiPwdActivity first.
 */
public class WifiFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final int REQUEST_WIFI_PWD = 2;
    private static final int REQUEST_LOCATION = 3;

    private WifiManager wifiManager;
    private ListView listView;
    private TextView tipText;
    private final List<ScanResult> networks = new ArrayList<>();
    private WifiAdapter adapter;
    /**
     * Set when a scan-results broadcast arrives and cleared when Wi-Fi is off or toggled; it picks
     * the "scanning" or "none found" tip for an empty list.
     */
    private boolean scanned;
    /**
     * Keeps the location permission request to once per fragment instance, even after a denial.
     */
    private boolean askedLocation;
    /**
     * Holds the clicked network across the password screen until onActivityResult.
     */
    private String pendingSsid;
    private String pendingCapabilities;
    /**
     * Last SSID passed to connect; its row shows "connecting" unless it is already the connected
     * network.
     */
    private String connectingSsid;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // A state change to enabled starts a scan, because the list stays empty until one
                // finishes; a network state change only refreshes the connected and connecting
                // labels.
                scanned = true;
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) && getWifiManager().isWifiEnabled()) {
                getWifiManager().startScan();
            }
            refresh();
        }
    };

    private WifiManager getWifiManager() {
        if (wifiManager == null) {
            // Uses the application context; getActivity() is dereferenced, so the first call must
            // come while the fragment is attached.
            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        return getWifiManager().isWifiEnabled();
    }

    /**
     * Asks for the opposite state; returns the new state if the system accepted, else the old one.
     */
    public boolean toggleWifi() {
        boolean enabled = isWifiEnabled();
        // setWifiEnabled returns false when the system refuses, so the old state is kept: enabled
        // false and refused stays false, and no scan is started.
        if (getWifiManager().setWifiEnabled(!enabled)) {
            enabled = !enabled;
        }
        scanned = false;
        if (enabled) {
            getWifiManager().startScan();
        }
        refresh();
        return enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_fragment_layout, container, false);
        listView = (ListView) view.findViewById(R.id.list_wifi);
        tipText = (TextView) view.findViewById(R.id.txt_wifi_tip);
        adapter = new WifiAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(receiver, filter);
        // Scan results on a device need the location permission; the list does not wait for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !askedLocation
                && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askedLocation = true;
            // The list does not wait for the answer; the next broadcast or onResume refreshes it.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        refresh();
        if (isWifiEnabled()) {
            getWifiManager().startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registerReceiver in onResume; unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScanResult network = networks.get(position);
        String caps = network.capabilities == null ? "" : network.capabilities;
        // A click on the network already connected does nothing.
        if (isConnected(network.SSID)) {
            return;
        }
        // WEP and PSK are tested first: "[WPA2-PSK-CCMP][ESS]" asks for a password, while
        // "[WPA2-EAP-CCMP]" reaches the isSecured branch and only shows the failure toast.
        if (caps.contains("PSK") || caps.contains("WEP")) {
            pendingSsid = network.SSID;
            pendingCapabilities = caps;
            Intent intent = new Intent(getActivity(), InputWifiPwdActivity.class);
            intent.putExtra("wifi_ssid", network.SSID);
            startActivityForResult(intent, REQUEST_WIFI_PWD);
        } else if (isSecured(caps)) {
            // EAP / SAE-only networks need more than a password.
            TipToast.make(getActivity()).show(R.string.wifi_connect_failed);
        } else {
            connect(network.SSID, caps, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled screens and a missing result intent; the pending
        // network from the click supplies SSID and capabilities.
        if (requestCode == REQUEST_WIFI_PWD && resultCode == Activity.RESULT_OK && data != null && pendingSsid != null) {
            connect(pendingSsid, pendingCapabilities, data.getStringExtra("wifi_pwd"));
        }
    }

    private void connect(String ssid, String caps, String password) {
        // PSK gets the quoted password as pre-shared key; anything else uses no key management,
        // with WEP adding the quoted password in key slot 0.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        if (caps.contains("PSK")) {
            config.preSharedKey = quote(password);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (caps.contains("WEP")) {
                config.wepKeys[0] = quote(password);
                config.wepTxKeyIndex = 0;
            }
        }
        // Drops every saved configuration with the same quoted SSID, so the one added next is the
        // only entry for this network.
        List<WifiConfiguration> saved = getWifiManager().getConfiguredNetworks();
        if (saved != null) {
            for (WifiConfiguration old : saved) {
                if (config.SSID.equals(old.SSID)) {
                    getWifiManager().removeNetwork(old.networkId);
                }
            }
        }
        int networkId = getWifiManager().addNetwork(config);
        // addNetwork returns -1 when the system rejects the configuration; connectingSsid then
        // keeps its old value.
        if (networkId == -1) {
            TipToast.make(getActivity()).show(R.string.wifi_connect_failed);
            return;
        }
        connectingSsid = ssid;
        // Passing true disables the other saved networks so this one is chosen, then reconnect
        // asks the system to connect.
        getWifiManager().enableNetwork(networkId, true);
        getWifiManager().reconnect();
        refresh();
    }

    private void refresh() {
        // Before onCreateView builds the views there is nothing to fill, e.g. toggleWifi called
        // early.
        if (listView == null) {
            return;
        }
        // Rebuilt on each call: one entry per non-empty SSID, keeping the strongest result; levels
        // -70 and -50 for one SSID keep -50, which then sorts ahead of another SSID at -80.
        networks.clear();
        if (!isWifiEnabled()) {
            scanned = false;
            tipText.setText(R.string.wifi_off);
        } else {
            List<ScanResult> results = getWifiManager().getScanResults();
            Map<String, ScanResult> strongest = new HashMap<>();
            if (results != null) {
                for (ScanResult result : results) {
                    ScanResult known = strongest.get(result.SSID);
                    // Results with an empty SSID are never stored, so hidden networks never
                    // appear.
                    if (!TextUtils.isEmpty(result.SSID) && (known == null || result.level > known.level)) {
                        strongest.put(result.SSID, result);
                    }
                }
            }
            networks.addAll(strongest.values());
            // Levels are small negative dBm values, so the subtraction cannot overflow; a higher
            // level sorts first.
            Collections.sort(networks, (a, b) -> b.level - a.level);
            // Only shown when the list is empty: "scanning" until the first results broadcast,
            // then "none found".
            tipText.setText(scanned ? R.string.wifi_none_found : R.string.wifi_scanning);
        }
        adapter.notifyDataSetChanged();
        // Exactly one of the list and the tip is visible.
        listView.setVisibility(networks.isEmpty() ? View.GONE : View.VISIBLE);
        tipText.setVisibility(networks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean isConnected(String ssid) {
        WifiInfo info = getWifiManager().getConnectionInfo();
        // WifiInfo.getSSID returns a UTF-8 name in quotes, so the scanned SSID is quoted before
        // comparing.
        return info != null && quote(ssid).equals(info.getSSID());
    }

    private static boolean isSecured(String caps) {
        // Any of the four markers counts as secured; this sets the lock icon and sends
        // EAP/SAE-only networks to the failure toast.
        return caps.contains("WEP") || caps.contains("PSK") || caps.contains("EAP") || caps.contains("SAE");
    }

    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    private class WifiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return networks.size();
        }

        @Override
        public Object getItem(int position) {
            return networks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given, inflating a row only for a new view.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_item_layout, parent, false);
            ScanResult network = networks.get(position);
            String caps = network.capabilities == null ? "" : network.capabilities;
            ((TextView) row.findViewById(R.id.txt_wifi_ssid)).setText(network.SSID);
            TextView state = (TextView) row.findViewById(R.id.txt_wifi_state);
            if (isConnected(network.SSID)) {
                state.setText(R.string.status_connected);
            } else if (network.SSID.equals(connectingSsid)) {
                state.setText(R.string.wifi_connecting);
            } else {
                state.setText("");
            }
            row.findViewById(R.id.img_wifi_lock).setVisibility(isSecured(caps) ? View.VISIBLE : View.INVISIBLE);
            ((ImageView) row.findViewById(R.id.img_wifi_level)).setImageLevel(WifiManager.calculateSignalLevel(network.level, 4));
            return row;
        }
    }
}
