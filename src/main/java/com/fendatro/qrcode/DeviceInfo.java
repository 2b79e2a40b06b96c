/*
 * Holds one device's connection details (name, peer, IP address, port, OS, id and Wi-Fi name) as a
 * value object whose fields Gson maps to short JSON keys such as "ip" and "wifi_name". The
 * constructor sets every field, and getters only read them afterwards; osName has no getter and
 * shows only in toString.
 */
package com.fendatro.qrcode;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class DeviceInfo {
    @SerializedName("devicename")
    private String deviceName;
    @SerializedName("peer")
    private String peerName;
    @SerializedName("ip")
    private String ipAddress;
    @SerializedName("port")
    private int port;
    @SerializedName("os")
    private String osName;
    @SerializedName("id")
    private String deviceId;
    @SerializedName("wifi_name")
    private String wifiName;

    public DeviceInfo(String deviceName, String peerName, String ipAddress, int port, String osName, String deviceId, String wifiName) {
        this.deviceName = deviceName;
        this.peerName = peerName;
        this.ipAddress = ipAddress;
        this.port = port;
        this.osName = osName;
        this.deviceId = deviceId;
        this.wifiName = wifiName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public String getPeerName() {
        return peerName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getWifiName() {
        return wifiName;
    }

    @Override
    public String toString() {
        // Locale.US keeps the %d port from being written with locale-specific digits, so the log
        // text stays the same on every device.
        return String.format(Locale.US, "Device name %s, peer %s, ip %s, port %d, os %s, id %s, wifi_ssid %s", deviceName, peerName, ipAddress, port, osName, deviceId, wifiName);
    }
}
