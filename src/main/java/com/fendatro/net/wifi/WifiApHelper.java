/*
 * Drives the device's Wi-Fi hotspot through WifiManager methods reached by reflection, reports the
 * client Wi-Fi connection, and lists hotspot clients from the kernel ARP table. Reflection lookup
 * and invocation failures are caught and printed, which leaves false or null results.
 * enableHotspot takes its configuration from HotspotConfig and uses the SSID prefix to tell its
 * own hotspot from others; removeOldHotspotConfig applies the same prefix to saved networks.
 * Client scans run on a new thread and report back on the main thread.
 */
package com.fendatro.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiApHelper {

	private Context context = null;
	private final WifiManager wifiManager;

	public WifiApHelper(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Stores the HotspotConfig configuration, then switches the hotspot to isEnabled and returns
	 * what setWifiApEnabled reports, or false when any step throws. Turning it on first switches
	 * client Wi-Fi off and stops a running hotspot whose SSID lacks the prefix; a running hotspot
	 * that already has the prefix is left on and reconfigured below.
	 */
	public boolean enableHotspot(boolean isEnabled) {
		boolean result = false;
		Logger.debug("Have permission to enable wifi ap? " + true);
		HotspotConfig hotspotConfig = new HotspotConfig(context);
		hotspotConfig.createConfiguration();
		try {
			Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			if (isEnabled) {
				wifiManager.setWifiEnabled(false);
				if (isHotspotEnabled()) {
					if (!getHotspotConfig().SSID.startsWith("ADLDD-")) {
						Logger.info("Other Wifi hotspot is already enabled, try to disable it first");
						setWifiApEnabled.invoke(wifiManager, hotspotConfig.getConfiguration(), false);
					}
				}
			}
			setHotspotConfig(hotspotConfig.getConfiguration());
			result = (Boolean) setWifiApEnabled.invoke(wifiManager, hotspotConfig.getConfiguration(), isEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes only the first saved network whose SSID starts with the prefix. Saved SSIDs usually
	 * carry surrounding quotes, hence the second test on the unquoted form. Nothing is removed or
	 * saved when no network matches or the list is null.
	 */
	public void removeOldHotspotConfig() {
		int networkId = -1;
		Logger.info("Remove old Wifi hotspot conf");
		List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
		if (wifiList != null) {
			for (WifiConfiguration wifiConfiguration : wifiList) {
				if (wifiConfiguration.SSID != null && (wifiConfiguration.SSID.startsWith("ADLDD-") || StorageUtils.removeQuotes(wifiConfiguration.SSID).startsWith("ADLDD-"))) {
					networkId = wifiConfiguration.networkId;
					break;
				}
			}
			if (networkId != -1) {
				wifiManager.removeNetwork(networkId);
				Logger.info("Remove old hotspot conf, save config? " + wifiManager.saveConfiguration());
			}
		}
	}

	/**
	 * Returns false when the manager is null or the reflective call fails.
	 */
	public boolean isHotspotEnabled() {
		boolean status = false;
		if (wifiManager != null)
			try {
				Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
				status = (Boolean) method.invoke(wifiManager);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		else
			Logger.debug("WifiManager is null");

		return status;
	}

	/**
	 * Connected requires Wi-Fi to be enabled, a nonzero address in both the connection info and
	 * the DHCP info, and a non-null SSID; the first failed check is logged and gives false.
	 */
	public boolean isWifiConnected() {
		boolean isConnected = false;
		if (wifiManager != null) {
			if (wifiManager.isWifiEnabled()) {
				if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0 && wifiManager.getDhcpInfo() != null && wifiManager.getDhcpInfo().ipAddress != 0) {
					// These lines are logging only and don't affect the result.
					Logger.debug("IP:" + ((wifiManager.getDhcpInfo().ipAddress & 0xff000000) >> 24) + "." + ((wifiManager.getDhcpInfo().ipAddress & 0x00ff0000) >> 16) + "." + ((wifiManager.getDhcpInfo().ipAddress & 0x0000ff00) >> 8) + "." + (wifiManager.getDhcpInfo().ipAddress & 0x000000ff));
					Logger.debug("SV:" + ((wifiManager.getDhcpInfo().serverAddress & 0xff000000) >> 24) + "." + ((wifiManager.getDhcpInfo().serverAddress & 0x00ff0000) >> 16) + "." + ((wifiManager.getDhcpInfo().serverAddress & 0x0000ff00) >> 8) + "." + (wifiManager.getDhcpInfo().serverAddress & 0x000000ff));
					if (wifiManager.getConnectionInfo().getSSID() != null) {
						Logger.debug("Wifi is connected, SSID: " + wifiManager.getConnectionInfo().getSSID());
						isConnected = true;
					} else
						Logger.debug("Wifi is connected, SSID is null");
				} else
					Logger.debug("Wifi connection info is null");
			} else
				Logger.debug("Wifi is not enabled");
		} else
			Logger.debug("WifiManager is null");
		return isConnected;
	}

	public String getHotspotSsid() {
		WifiConfiguration config = getHotspotConfig();
		return config == null ? null : config.SSID;
	}

	/**
	 * Same checks as isWifiConnected, but returns the SSID with quotes removed, or an empty string
	 * when any check fails.
	 */
	public String getWifiSsid() {
		String connectionSsid = "";
		if (wifiManager != null) {
			if (wifiManager.isWifiEnabled()) {
				if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0 && wifiManager.getDhcpInfo() != null && wifiManager.getDhcpInfo().ipAddress != 0) {
					Logger.debug("IP:" + ((wifiManager.getDhcpInfo().ipAddress & 0xff000000) >> 24) + "." + ((wifiManager.getDhcpInfo().ipAddress & 0x00ff0000) >> 16) + "." + ((wifiManager.getDhcpInfo().ipAddress & 0x0000ff00) >> 8) + "." + (wifiManager.getDhcpInfo().ipAddress & 0x000000ff));
					Logger.debug("SV:" + ((wifiManager.getDhcpInfo().serverAddress & 0xff000000) >> 24) + "." + ((wifiManager.getDhcpInfo().serverAddress & 0x00ff0000) >> 16) + "." + ((wifiManager.getDhcpInfo().serverAddress & 0x0000ff00) >> 8) + "." + (wifiManager.getDhcpInfo().serverAddress & 0x000000ff));
					if (wifiManager.getConnectionInfo().getSSID() != null) {
						connectionSsid = StorageUtils.removeQuotes(wifiManager.getConnectionInfo().getSSID());
						Logger.debug("Wifi is connected, current SSID: " + connectionSsid);
					} else {
						Logger.debug("Wifi is connected, current SSID: " + null);
					}
				} else
					Logger.debug("Wifi connection info is null");
			} else
				Logger.debug("Wifi is not enabled");
		} else
			Logger.debug("WifiManager is null");
		return connectionSsid;
	}

	/**
	 * Returns null when the hidden getter is missing or throws.
	 */
	public WifiConfiguration getHotspotConfig() {
		WifiConfiguration wifiConfig = null;
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			wifiConfig = (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wifiConfig;
	}

	/**
	 * Returns false when the hidden setter is missing or throws; otherwise returns what the setter
	 * reports.
	 */
	public boolean setHotspotConfig(WifiConfiguration config) {
		boolean res = false;
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			res = (Boolean) method.invoke(wifiManager, config);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public void scanClients(boolean getReachableOnly, final IWifiApClientScanListener listener) {
		// Each reachability probe waits up to 300 ms.
		scanClientsWithTimeout(getReachableOnly, 300, listener);
	}

	public void scanClientsWithTimeout(final boolean getReachableOnly, final int timeout, final IWifiApClientScanListener listener) {

		Runnable scanTask = new Runnable() {

			@Override
			public void run() {
				final ArrayList<WifiClientInfo> clients = new ArrayList<WifiClientInfo>();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;
					while ((line = br.readLine()) != null) {
						// Fields are split on runs of spaces: index 0 is the IP address, 3 the MAC
						// address and 5 the device.
						String[] splitted = line.split(" +");
						if ((splitted != null) && (splitted.length >= 4)) {
							String macAddr = splitted[3];

							// The whole field must match 17 characters of colon-separated pairs,
							// so the header line, whose fourth token isn't MAC-shaped, is skipped.
							if (macAddr.matches("..:..:..:..:..:..")) {
								String ip = splitted[0];
								// Every entry is probed, even when unreachable ones are kept, and
								// the probes run one after another: ten silent hosts at 300 ms can
								// hold the thread for about three seconds.
								boolean isReachable = InetAddress.getByName(ip).isReachable(timeout);
								if (getReachableOnly) {
									if (isReachable) {
										WifiClientInfo client = new WifiClientInfo(splitted[0], splitted[3], splitted[5], isReachable);
										clients.add(client);
									}
								} else {
									WifiClientInfo client = new WifiClientInfo(splitted[0], splitted[3], splitted[5], isReachable);
									clients.add(client);
								}

							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null)
							br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The listener runs on the main thread; the worker no longer touches the list
				// after posting it.
				Handler handler = new Handler(context.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onWifiApScanCompleted(clients);
					}

				});
			}
		};

		// Each call starts its own thread with its own client list.
		new Thread(scanTask).start();

	}

	public interface IWifiApClientScanListener {
		public void onWifiApScanCompleted(final ArrayList<WifiClientInfo> clients);
	}
}
