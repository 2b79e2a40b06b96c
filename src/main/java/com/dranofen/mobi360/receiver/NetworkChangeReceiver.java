/*
 * Watches connectivity broadcasts. Whenever Wi-Fi is connected to a network whose SSID lacks the
 * app's hotspot marker, it remembers that network as the home Wi-Fi in device settings.
 * Disconnections and hotspot networks are only logged.
 */
package com.dranofen.mobi360.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver{
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		this.context = context;
		// Get Wi-Fi state
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
	    	WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        WifiInfo info = wifiManager.getConnectionInfo();
	        Logger.info("Wi-Fi connected.");
	        // The saved value is whatever getSSID returns, which on Android is normally wrapped in
	        // double quotes, so readers of home_wifi see it in that form. Each qualifying
	        // connection overwrites the previous value, and a null SSID is never saved.
	        if (info.getSSID() != null && !info.getSSID().contains("ADLDD-")) {
	        	// Hotspot SSID will always contain "ADLDD-" substring
	        	Logger.info("Wi-Fi changed and not our hotspot. Saved it to home Wi-Fi");
	        	AppController.deviceSettings.setValue("home_wifi", info.getSSID());
	        	onHomeWifiSaved();
	        }
	        Logger.debug("Wi-Fi SSID: " + info.getSSID());
	    }else{
	    	// Wi-Fi is disconnected
	    	Logger.info("Wi-Fi disconnected.");
	    }
	}
	
	private void onHomeWifiSaved () {
	}
}
