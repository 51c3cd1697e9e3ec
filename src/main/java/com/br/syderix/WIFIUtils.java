/*
 * Works with Wi-Fi barcode text and the live connection. getWifiString builds a WIFI: record with
 * escaping, fastParseWiFi pulls out the SSID for display, and parseWifi hands the text to the
 * ZXing result parsers. findWifiNetwork asks WifiManager whether the device has finished joining a
 * named network.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;

import java.io.UnsupportedEncodingException;

public class WIFIUtils {
    private static final String TAG = L.toLogTag(WIFIUtils.class);

    /**
     * For example, ("home", "pw", "WPA", false) gives "WIFI:S:home;T:WPA;P:pw;;". A null, empty or
     * "nopass" security omits T, an empty password omits P, and the trailing ';' closes the
     * record. A backslash, ';', ',', ':' or '"' in the SSID or password is escaped with a
     * backslash, so a;b goes in as a\;b.
     */
    public static String getWifiString(String ssid, String password,
                                String security, boolean hidden) {
        StringBuilder output = new StringBuilder(100);
        output.append("WIFI:");

        output.append("S:").append(escape(ssid)).append(';');

        if(security != null && !security.isEmpty() && !"nopass".equals(security)) {
            maybeAppend(output, "T:", security);
        }

        maybeAppend(output, "P:", escape(password));

        if (hidden) {
            maybeAppend(output, "H:", Boolean.toString(true));
        }

        output.append(';');

        return output.toString();
    }

    /**
     * The regex captures one backslash, semicolon, comma, colon or double quote, and the
     * replacement puts a backslash before it. A null value passes through unchanged, and
     * maybeAppend then skips it.
     */
    static String escape(String value) {
        return value == null ? null : value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    private static void maybeAppend(StringBuilder output, String prefix,
                                    String value) {
        if (value != null && !value.isEmpty()) {
            output.append(prefix).append(value).append(';');
        }
    }
    private static final String SSID = "SSID: %s";
    /**
     * Handles only text that starts with WIFI:. It drops just the first character and splits on
     * ';', so "WIFI:S:home;T:WPA;P:pw;;" gives the segments "IFI:S:home", "T:WPA" and "P:pw". The
     * first segment holding "S:" yields "SSID: home". Other text comes back unchanged.
     */
    public static String fastParseWiFi(final String wifi) {
        final int wifi_index = wifi.indexOf("WIFI:");
        String result = wifi;
        if(wifi_index == 0) {
            result = wifi.substring(wifi_index + 1);
            String[] segments = result.split(";");
            for(String segment : segments) {
                int ssid_index = segment.indexOf("S:");
                if(ssid_index != -1) {
                    result = String.format(SSID, segment.substring(ssid_index + 2));
                    break;
                }
            }

        }
        return result;
    }

    /**
     * Wraps the text as a QR_CODE Result so ResultParser picks its record type. Any type other
     * than Wi-Fi gives null, so callers must handle null.
     */
    public static WifiParsedResult parseWifi(Activity activity, String content) {
        WifiParsedResult wifi = null;
        try {
            Result result = new Result(content, content.getBytes("UTF-8"), null, BarcodeFormat.QR_CODE);
            ParsedResult parsedResult = ResultParser.parseResult(result);
            if(parsedResult instanceof WifiParsedResult) {
                wifi = (WifiParsedResult) parsedResult;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return wifi;
    }

    /**
     * True only when the supplicant state is COMPLETED and the current SSID equals the quoted
     * name. WifiInfo.getSSID returns a UTF-8 SSID wrapped in double quotes, so home is compared
     * with the quotes around it.
     */
    public static boolean findWifiNetwork(Activity activity, String ssid) {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String encodeSSID = encodeSSID(ssid);
        Log.d(TAG, "compare: " + info.getSSID() + "<=>" + encodeSSID + "::::" + info.getIpAddress() + ":::" + info.getSupplicantState());

        boolean result = false;
        switch (info.getSupplicantState()) {
            case COMPLETED:
                result = true;
                break;
            default:
                break;
        }

        return info.getSSID().equals(encodeSSID) && result;
    }

    private static String encodeSSID(String ssid) {
        return "\"" + ssid + "\"";
    }
}
