/*
 * Holds one network entry as an immutable value: the WifiSysConf constructor sets its SSID, key
 * management value and pre-shared key once, and getters only read them afterwards.
 */
package com.br.syderix;

/**
 * Holds a network entry of the system's Wi-Fi configuration.
 */
public class WifiSysFileParser {

    public static class WifiSysConf {
        private final String mSsid;
        private final String mKeyMgmt;
        private final String mPsk;

        public WifiSysConf(String ssid, String keyMgmt, String psk) {
            mSsid = ssid;
            mKeyMgmt = keyMgmt;
            mPsk = psk;
        }

        public String getSsid() {
            return mSsid;
        }

        public String getKeyMgmt() {
            return mKeyMgmt;
        }

        public String getPsk() {
            return mPsk;
        }
    }
}
