package com.br.syderix;

import android.text.TextUtils;

public class WifiUtilities {

    /**
     * Builds "WIFI:S:<ssid>;T:<type>;P:<psk>;". The type is WEP when key management contains "WEP"
     * and WPA otherwise, so "WPA-PSK" gives "T:WPA;". An empty type or psk omits its field. The
     * SSID and psk are escaped as WIFIUtils.getWifiString does.
     */
    public static String qrify(WifiSysFileParser.WifiSysConf conf) {
        StringBuilder sb = new StringBuilder(100);

        sb.append("WIFI:");

        sb.append("S:").append(WIFIUtils.escape(conf.getSsid())).append(";");

        String key = conf.getKeyMgmt();

        if (!TextUtils.isEmpty(key)) {
            if (key.indexOf("WEP") != -1) {
                sb.append("T:").append("WEP").append(";");
            } else {
                sb.append("T:").append("WPA").append(";");
            }
        }

        String psk = conf.getPsk();

        if (!TextUtils.isEmpty(psk)) {
            sb.append("P:").append(WIFIUtils.escape(psk)).append(";");
        }

        return sb.toString();
    }
}
