/*
 * A form for a static IPv4 setup: address, netmask, gateway, a required DNS1 and an optional DNS2.
 * onCreate fills the fields from the static part of an IpConfiguration passed as "ipconfig".
 * Without one, it uses values saved in PrefUtils. It then attaches a TextWatcher to every field
 * that runs formatIpInput to clamp octets above 255 while typing. OK runs submitStaticIp, which
 * checks the fields in order and stops at the first problem with a toast. Otherwise it saves the
 * values to preferences and returns an IPInfo as the result. Cancel returns RESULT_CANCELED.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.net.IpConfiguration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.mobile.widget.TipToast;
import com.calvovex.videoconference.BaseActivity;
import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.IPInfo;
import com.calvovex.videoconference.util.Logger;
import com.calvovex.videoconference.util.PrefUtils;

public class StaticIPInputActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private EditText dns1EditText;
    private EditText dns2EditText;
    private EditText gatewayEditText;
    private EditText ipEditText;
    /**
     * Read only in onCreate to fill the form. It is null when the caller passes no "ipconfig"
     * extra.
     */
    private IpConfiguration ipConfiguration;
    private EditText maskEditText;

    /**
     * Called after every edit with the field and the watcher that fired. If any dot-separated
     * block is over 255, the text is rebuilt with each such block, or any block longer than three
     * characters, replaced by "255". A toast is shown for each replaced block. For example,
     * "192.168.300" becomes "192.168.255" with the caret unchanged. "10.2560" becomes "10.255" and
     * the caret moves back one.
     */
    private void formatIpInput(final EditText editText, TextWatcher ipInputTextWatcher) {
        String input = editText.getText().toString();
        boolean failed = false;
        int selection = editText.getSelectionStart();
        // Empty text and text ending in '.' are left alone. split drops trailing empty strings, so
        // rebuilding "1.300." would lose the final dot.
        if (!TextUtils.isEmpty(input) && !input.endsWith(".")) {
            String[] ips = input.split("\\.");
            int i = 0;
            while (true) {
                if (i >= ips.length) {
                    break;
                }
                // Empty blocks, as from "1..2", are skipped rather than parsed.
                if (!"".equals(ips[i]) && Integer.parseInt(ips[i]) > 255) {
                    failed = true;
                    break;
                }
                i++;
            }
            if (failed) {
                // The watcher is detached around setText. Otherwise the rewrite would call this
                // method again from afterTextChanged.
                editText.removeTextChangedListener(ipInputTextWatcher);
                StringBuffer stringBuffer = new StringBuffer();
                for (int j = 0; j < ips.length; j++) {
                    if (!"".equals(ips[j]) && (ips[j].length() > 3 || Integer.parseInt(ips[j]) > 255)) {
                        showToast(R.string.ip_format_error);
                        stringBuffer.append("255");
                        if (j < ips.length - 1) {
                            stringBuffer.append(".");
                        }
                        // A four-character block is replaced by three characters, so the caret
                        // moves back one. Three-digit blocks keep their length.
                        if (ips[j].length() > 3) {
                            selection--;
                        }
                    } else {
                        stringBuffer.append(ips[j]);
                        if (j < ips.length - 1) {
                            stringBuffer.append(".");
                        }
                    }
                }
                editText.setText(stringBuffer.toString());
                editText.addTextChangedListener(ipInputTextWatcher);
                // The caret position is copied to a final local so the delayed Runnable can use
                // it. It is applied 100 ms after the rewrite.
                final int tmpSelect = selection;
                editText.postDelayed(new Runnable() {
                    public void run() {
                        editText.setSelection(tmpSelect);
                    }
                }, 100);
            }
        }
    }

    private boolean isValidIpAddress(String ipAddress) {
        boolean result = false;
        int blockCount = 0;
        int start = 0;
        int end = ipAddress.indexOf('.');
        while (start <= ipAddress.length()) {
            // No further dot means this is the last block, which runs to the end of the string.
            if (-1 == end) {
                end = ipAddress.length();
            }
            try {
                int block = Integer.parseInt(ipAddress.substring(start, end));
                if (block > 255 || block < 0) {
                    Logger.debug("EthernetIP", "isValidIpAddress() : invalid 'block', block = " + block);
                    return false;
                }
                blockCount++;
                start = end + 1;
                end = ipAddress.indexOf('.', start);
            } catch (NumberFormatException e) {
                Logger.debug("EthernetIP", "isValidIpAddress() : e = " + e);
                return false;
            }
        }
        if (blockCount == 4) {
            result = true;
        }
        return result;
    }

    /**
     * Checks fields in a fixed order: IP, mask, gateway and DNS1 must be non-empty and valid, and
     * DNS2 must be valid only if given. Only the first failure shows a toast, and nothing is saved
     * or returned in that case.
     */
    private void submitStaticIp() {
        String ip = this.ipEditText.getText().toString().trim();
        String mask = this.maskEditText.getText().toString().trim();
        String gateway = this.gatewayEditText.getText().toString().trim();
        String dns1 = this.dns1EditText.getText().toString().trim();
        String dns2 = this.dns2EditText.getText().toString().trim();
        if (TextUtils.isEmpty(ip)) {
            TipToast.getInstance(this).show(R.string.ip_none);
        } else if (!isValidIpAddress(ip)) {
            TipToast.getInstance(this).show(R.string.ip_error);
        } else if (TextUtils.isEmpty(mask)) {
            TipToast.getInstance(this).show(R.string.mask_none);
        } else if (!isValidIpAddress(mask)) {
            TipToast.getInstance(this).show(R.string.mask_error);
        } else if (TextUtils.isEmpty(gateway)) {
            TipToast.getInstance(this).show(R.string.gateway_none);
        } else if (!isValidIpAddress(gateway)) {
            TipToast.getInstance(this).show(R.string.gateway_error);
        } else if (TextUtils.isEmpty(dns1)) {
            TipToast.getInstance(this).show(R.string.dns_none);
        } else if (!TextUtils.isEmpty(dns1) && !isValidIpAddress(dns1)) {
            TipToast.getInstance(this).show(R.string.dns_error);
        } else if (!TextUtils.isEmpty(dns2) && !isValidIpAddress(dns2)) {
            TipToast.getInstance(this).show(R.string.dns_error);
        } else {
            // These keys are the ones onCreate reads back, including the spelling "STATC_DNS1". A
            // change to a key on either side must be made on both.
            PrefUtils.putString(this, "STATIC_IP", ip);
            PrefUtils.putString(this, "STATIC_MASK", mask);
            PrefUtils.putString(this, "STATIC_GATEWAY", gateway);
            if (!TextUtils.isEmpty(dns1)) {
                PrefUtils.putString(this, "STATC_DNS1", dns1);
            }
            // An empty DNS2 is not written, so any earlier saved "STATIC_DNS2" stays in place and
            // fills the form next time.
            if (!TextUtils.isEmpty(dns2)) {
                PrefUtils.putString(this, "STATIC_DNS2", dns2);
            }
            IPInfo ipInfo = new IPInfo();
            ipInfo.setIp(ip);
            ipInfo.setNetmask(mask);
            ipInfo.setGateway(gateway);
            ipInfo.setDns1(dns1);
            ipInfo.setDns2(dns2);
            // The caller receives the values as the "ip_info" extra with RESULT_OK. Empty DNS2 is
            // passed through as an empty string.
            Intent intent = new Intent();
            intent.putExtra("ip_info", ipInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Only the cancel and OK buttons are registered with this listener. Any other id does nothing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.btn_cancle) {
            if (id == R.id.btn_ok) {
                submitStaticIp();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_input_activity);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancle).setOnClickListener(this);
        this.ipEditText = (EditText) findViewById(R.id.edit_ip);
        this.ipEditText.setOnFocusChangeListener(this);
        this.maskEditText = (EditText) findViewById(R.id.edit_net_mask);
        this.maskEditText.setOnFocusChangeListener(this);
        this.gatewayEditText = (EditText) findViewById(R.id.edit_gateway);
        this.gatewayEditText.setOnFocusChangeListener(this);
        this.dns1EditText = (EditText) findViewById(R.id.edit_dns1);
        this.dns1EditText.setOnFocusChangeListener(this);
        this.dns2EditText = (EditText) findViewById(R.id.edit_dns2);
        // With no static configuration in the passed IpConfiguration, the form falls back to the
        // last values saved by submitStaticIp.
        this.ipConfiguration = getIntent().getParcelableExtra("ipconfig");
        if (this.ipConfiguration == null || this.ipConfiguration.staticIpConfiguration == null) {
            String ip = PrefUtils.getString(this, "STATIC_IP");
            if (!TextUtils.isEmpty(ip)) {
                this.ipEditText.setText(ip);
            }
            String mask = PrefUtils.getString(this, "STATIC_MASK");
            if (!TextUtils.isEmpty(mask)) {
                this.maskEditText.setText(mask);
            }
            String gateway = PrefUtils.getString(this, "STATIC_GATEWAY");
            if (!TextUtils.isEmpty(gateway)) {
                this.gatewayEditText.setText(gateway);
            }
            String dns1 = PrefUtils.getString(this, "STATC_DNS1");
            if (!TextUtils.isEmpty(dns1)) {
                this.dns1EditText.setText(dns1);
            }
            String dns2 = PrefUtils.getString(this, "STATIC_DNS2");
            if (!TextUtils.isEmpty(dns2)) {
                this.dns2EditText.setText(dns2);
            }
        } else {
            // Fields come from the passed static configuration. The prefix length is turned into
            // dotted form by LanSettingActivity.prefixLengthToMask.
            this.ipEditText.setText(this.ipConfiguration.staticIpConfiguration.ipAddress.getAddress().getHostAddress());
            this.maskEditText.setText(LanSettingActivity.prefixLengthToMask(this.ipConfiguration.staticIpConfiguration.ipAddress.getPrefixLength()));
            this.gatewayEditText.setText(this.ipConfiguration.staticIpConfiguration.gateway.getHostAddress());
            // Expects at least one DNS server in the list. A second one, if present, fills DNS2.
            this.dns1EditText.setText(this.ipConfiguration.staticIpConfiguration.dnsServers.get(0).getHostAddress());
            if (this.ipConfiguration.staticIpConfiguration.dnsServers.size() > 1) {
                this.dns2EditText.setText(this.ipConfiguration.staticIpConfiguration.dnsServers.get(1).getHostAddress());
            }
        }
        // Puts the caret at the end of the filled-in IP text.
        this.ipEditText.setSelection(this.ipEditText.getText().toString().length());
        // Watchers are added after the fields are filled, so the prefill does not go through
        // formatIpInput. Each watcher passes itself so formatIpInput can detach it during a
        // rewrite.
        this.ipEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                StaticIPInputActivity.this.formatIpInput(StaticIPInputActivity.this.ipEditText, this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.maskEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                StaticIPInputActivity.this.formatIpInput(StaticIPInputActivity.this.maskEditText, this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.gatewayEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                StaticIPInputActivity.this.formatIpInput(StaticIPInputActivity.this.gatewayEditText, this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.dns1EditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                StaticIPInputActivity.this.formatIpInput(StaticIPInputActivity.this.dns1EditText, this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.dns2EditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                StaticIPInputActivity.this.formatIpInput(StaticIPInputActivity.this.dns2EditText, this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Shows a "none" toast only when a field loses focus while empty after trimming. DNS2 never
     * registers this listener and has no branch here, since it is optional.
     */
    public void onFocusChange(View view, boolean focus) {
        if (focus || !TextUtils.isEmpty(((EditText) view).getText().toString().trim())) {
            return;
        }
        if (view.getId() == R.id.edit_ip) {
            TipToast.getInstance(this).show(R.string.ip_none);
        } else if (view.getId() == R.id.edit_net_mask) {
            TipToast.getInstance(this).show(R.string.mask_none);
        } else if (view.getId() == R.id.edit_gateway) {
            TipToast.getInstance(this).show(R.string.gateway_none);
        } else if (view.getId() == R.id.edit_dns1) {
            TipToast.getInstance(this).show(R.string.dns_none);
        }
    }

    /**
     * A HOME key event is consumed by returning true. All other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_HOME) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the keyboard on the IP field each time the screen comes to the front.
        showKeyBoard(this.ipEditText);
    }
}
