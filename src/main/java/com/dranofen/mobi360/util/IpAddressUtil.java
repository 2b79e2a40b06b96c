package com.dranofen.mobi360.util;

import android.net.Uri;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class IpAddressUtil {

    /**
     * The address this device is reached at by its peers. It goes into download URLs, the QR
     * code and Peer.fromLocalDevice, so every one of them must get it from here.
     * Loopback and link-local addresses never count. An address on wlan0, eth0 or ap0 (the
     * interfaces StorageUtils.getLocalIpAddress looks at) wins; otherwise the first address on
     * any other interface that is up. Null when there is none.
     */
    public static String getLocalIpAddress(boolean ipv4Only) {
        String otherIp = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.isUp()) {
                    continue;
                }
                for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()
                            || (ipv4Only && !(inetAddress instanceof Inet4Address))) {
                        continue;
                    }
                    String name = intf.getName();
                    if (name.contains("wlan0") || name.contains("eth0") || name.contains("ap0")) {
                        return inetAddress.getHostAddress();
                    }
                    if (otherIp == null) {
                        otherIp = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.error(ex.toString());
        }

        return otherIp;
    }

    /**
     * The host of url when url uses the given scheme and port, e.g. "10.0.0.5" for
     * "http://10.0.0.5:8080/api/v1/download.json?filepath=..." with "http" and 8080; null otherwise.
     */
    public static String extractHost(String url, String scheme, int port) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!scheme.equalsIgnoreCase(uri.getScheme()) || uri.getPort() != port) {
            return null;
        }
        return uri.getHost();
    }
}
