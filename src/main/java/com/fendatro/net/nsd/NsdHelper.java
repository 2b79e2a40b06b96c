/*
 * Advertises and discovers DNS-SD services of one fixed type through NsdManager, and names this
 * device's service after its ANDROID_ID. Constructing it acquires a Wi-Fi multicast lock, which
 * stays held until releaseMulticastLock is called. The remaining methods pass their listener
 * straight to NsdManager, which reports results on it.
 */
package com.fendatro.net.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.NetworkUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NsdHelper {

	Context context;
	NsdManager nsdManager;
	WifiManager.MulticastLock multicastLock;
	public String androidId;

	public NsdHelper(Context context) {
		this.context = context;
		nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		acquireMulticastLock();
	}

	public void acquireMulticastLock() {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifiMgr.createMulticastLock("LOCK_DNS");
		// The lock is reference counted: every acquire needs its own release, and releasing more
		// often than acquiring throws.
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void registerService(int port, NsdManager.RegistrationListener listener) {
		NsdServiceInfo serviceInfo = new NsdServiceInfo();
		serviceInfo.setPort(port);
		serviceInfo.setServiceName(androidId);
		serviceInfo.setServiceType("_tgdd._tcp.");
		Logger.info("Register service name: " + androidId + " " + "service type: " + "_tgdd._tcp.");

		try {
			// If the hotspot address can't be resolved, the error is printed and registration goes
			// ahead without an explicit host.
			serviceInfo.setHost(InetAddress.getByName(NetworkUtil.getHotspotIpAddress()));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);
	}

	/**
	 * NsdManager expects the same listener object that was passed to registerService.
	 */
	public void unregisterService(NsdManager.RegistrationListener listener) {
		nsdManager.unregisterService(listener);
	}

	public void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener resolveListener) {
		nsdManager.resolveService(serviceInfo, resolveListener);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void discoverServices(NsdManager.DiscoveryListener listener) {
		// Uses the same service type that registerService advertises, so it finds peers registered
		// by this class; stopServiceDiscovery needs this same listener.
		nsdManager.discoverServices("_tgdd._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
	}

	public void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
		nsdManager.stopServiceDiscovery(listener);
	}

	public void releaseMulticastLock() {
		if (multicastLock != null) {
			multicastLock.release();
		}
	}

}
