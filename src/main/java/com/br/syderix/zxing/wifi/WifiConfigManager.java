/*
 * Runs off the main thread. It turns Wi-Fi on if needed and builds a WifiConfiguration from the
 * scanned SSID, hidden flag, encryption type and password. It then updates the saved network with
 * the same quoted SSID, or adds a new one. The result is false when the add or update fails;
 * otherwise it is what enableNetwork reports, after the configuration is saved.
 */
package com.br.syderix.zxing.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.zxing.client.result.WifiParsedResult;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Adds, or updates, the network that a scanned Wi-Fi code describes and enables it. The result
 * tells whether the network was enabled.
 */
public class WifiConfigManager extends AsyncTask<WifiParsedResult, Object, Boolean> {

    private static final Pattern HEX_DIGITS = Pattern.compile("[0-9A-Fa-f]+");

    private final WifiManager mWifiManager;

    public WifiConfigManager(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    @Override
    protected Boolean doInBackground(WifiParsedResult... params) {
        WifiParsedResult wifi = params[0];
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        // Saved SSIDs are kept in double quotes, and findNetworkId compares against this quoted
        // form.
        config.SSID = quoted(wifi.getSsid());
        config.hiddenSSID = wifi.isHidden();
        String type = wifi.getNetworkEncryption();
        String password = wifi.getPassword();
        if ("WEP".equalsIgnoreCase(type) && !TextUtils.isEmpty(password)) {
            // A key of 10, 26 or 58 hex digits is taken as a raw key; anything else is quoted and
            // used as text. So "0123456789" stays as it is, while "secret" becomes "\"secret\"".
            config.wepKeys[0] = isHex(password, 10, 26, 58) ? password : quoted(password);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (!TextUtils.isEmpty(type) && !"nopass".equalsIgnoreCase(type)
                && !TextUtils.isEmpty(password)) {
            // A key of exactly 64 hex digits passes as a raw PSK; a passphrase such as "password1"
            // is quoted.
            config.preSharedKey = isHex(password, 64) ? password : quoted(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // An empty or "nopass" type, or a missing password, gives an open network.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        Integer existing = findNetworkId(config.SSID);
        int networkId;
        if (existing != null) {
            config.networkId = existing;
            networkId = mWifiManager.updateNetwork(config);
        } else {
            networkId = mWifiManager.addNetwork(config);
        }
        // -1 is how both addNetwork and updateNetwork report failure.
        if (networkId == -1) {
            return false;
        }
        // Passing true disables the other saved networks, so the device joins this one.
        boolean enabled = mWifiManager.enableNetwork(networkId, true);
        mWifiManager.saveConfiguration();
        return enabled;
    }

    private Integer findNetworkId(String quotedSsid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // The first saved network with the same quoted SSID wins.
                if (quotedSsid.equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return null;
    }

    private static String quoted(String value) {
        return "\"" + value + "\"";
    }

    private static boolean isHex(String value, int... lengths) {
        for (int length : lengths) {
            if (value.length() == length && HEX_DIGITS.matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }
}
