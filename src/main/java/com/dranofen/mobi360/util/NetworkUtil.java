package com.dranofen.mobi360.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Whether any network connection is up (Wi-Fi, mobile or other).
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getLocalIpv4Address() {
        return IpAddressUtil.getLocalIpAddress(true);
    }

    /**
     * The address the app's server is reached at on the shared (hotspot or Wi-Fi) network. It is
     * the same address that download URLs and Peer.fromLocalDevice carry.
     */
    public static String getHotspotIpAddress() {
        return IpAddressUtil.getLocalIpAddress(true);
    }
}
