/*
 * Builds an open access-point WifiConfiguration whose SSID is a fixed prefix plus the device name.
 * getConfiguration returns null until createConfiguration has run.
 */
package com.fendatro.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.Logger;

public class HotspotConfig {

	private Context context;
	private WifiConfiguration configuration;
	public static final String ssidPrefix = "ADLDD-" + AppController.instance.getAndroidId().toUpperCase();

	public HotspotConfig(Context context) {
		this.context = context;
	}

	public WifiConfiguration getConfiguration() {
		return configuration;
	}

	public void createConfiguration() {
		configuration = new WifiConfiguration();
		byte[] ssid = ("ADLDD-" + AppController.deviceSettings.getDeviceName()).getBytes();
		byte[] newSsid = ssid;
		// an SSID holds at most 32 bytes; the cut goes before a character whose bytes don't all fit
		if (ssid.length > 32) {
			int length = 32;
			// Walks back over UTF-8 continuation bytes (10xxxxxx). For example, 31 ASCII bytes
			// plus one 3-byte character make 34 bytes; ssid[32] is a continuation byte, so the
			// SSID keeps 31 bytes.
			while ((ssid[length] & 0xC0) == 0x80) {
				length--;
			}
			newSsid = new byte[length];
			System.arraycopy(ssid, 0, newSsid, 0, newSsid.length);
		}
		String newSsidStr = new String(newSsid);
		Logger.debug("Wifi AP configure SSID: " + newSsidStr + ", byte length: " + newSsid.length);
		configuration.SSID = newSsidStr;
		// KeyMgmt.NONE leaves the network without WPA.
		configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	}

}
