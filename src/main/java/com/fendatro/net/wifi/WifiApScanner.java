/*
 * Runs a Wi-Fi scan and hands its results to a listener. startScan registers a receiver for the
 * scan-results broadcast and requests a scan; the first such broadcast that arrives while running
 * unregisters the receiver and passes getScanResults to the listener. stopScan abandons a pending
 * scan without calling the listener.
 */
package com.fendatro.net.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dranofen.mobi360.util.Logger;

import java.util.List;

public class WifiApScanner {

	private Context context = null;
	private WifiManager wifiManager;
	private IWifiApScanListener listener = null;
	/**
	 * True from startScan until results arrive or stopScan runs. It gates unregisterReceiver,
	 * which throws for a receiver that isn't registered.
	 */
	private boolean isRunning;
	private ScanReceiver scanReceiver = null;

	public interface IWifiApScanListener {
		public void onWifiScanCompleted(List<ScanResult> results);
	}

	public WifiApScanner(Context context, IWifiApScanListener listener) {
		this.context = context;
		this.listener = listener;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean startScan() {
		Logger.info("WifiApScanner startScan");
		WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean isScanning = false;
		if (mainWifi != null) {
			isRunning = true;
			Logger.info("Start scan: isRunning? " + isRunning);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			scanReceiver = new ScanReceiver();
			context.registerReceiver(scanReceiver, intentFilter);
			// Returns whether the request was accepted; the receiver stays registered even when it
			// wasn't, until stopScan or a later results broadcast.
			isScanning = mainWifi.startScan();
		} else
			Logger.debug("WifiManager is null");

		return isScanning;
	}

	private class ScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread. Any results broadcast, including one from a scan something
			// else requested, finishes the scan.
			String action = intent.getAction();
			Logger.info("WifiReceive: action " + action + ", isRunning? " + isRunning);
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
				finishScan();
		}
	}

	private void finishScan() {
		// isRunning keeps the scan results from being handled more than once
		if (isRunning) {
			context.unregisterReceiver(scanReceiver);
			// cleared before the listener runs, so a scan it starts again stays running
			isRunning = false;
			if (listener != null) {
				if (wifiManager != null) {
					List<ScanResult> list = wifiManager.getScanResults();
					listener.onWifiScanCompleted(list);
				} else
					Logger.debug("WifiManager is null");
			}
		}
	}

	public void stopScan() {
		if (isRunning) {
			context.unregisterReceiver(scanReceiver);
		}
		isRunning = false;
	}
}
