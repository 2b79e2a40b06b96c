/*
 * Pairs a network SSID with its WifiConfiguration, and can pull a name out of an SSID that starts
 * with a fixed prefix.
 */
package com.fendatro.data.model;

import android.net.wifi.WifiConfiguration;

import com.dranofen.mobi360.util.Logger;

public class WifiNetwork {

    private String ssid;
    private WifiConfiguration config;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public WifiConfiguration getConfig() {
        return config;
    }

    public void setConfig(WifiConfiguration config) {
        this.config = config;
    }

    /**
     * Returns what follows the prefix, so the prefix followed by "Tab" gives "Tab"; an SSID
     * without the prefix, or null, gives null, and the prefix alone gives "". Both the input and
     * the result are logged.
     */
    public static String extractNameFromSsid(String ssid){
        Logger.info("Get name from SSID: " + ssid);
        String ret = null;
        if (ssid!=null){
            String prefix = "ADLDD-";
            if (ssid.startsWith(prefix)){
                ret = ssid.substring(prefix.length());
            }
        }
        Logger.info("Get name from SSID ret: " + ret);
        return ret;
    }

}
