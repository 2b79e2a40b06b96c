package com.fendatro.net.wifi;

/**
 * A client of this phone's hotspot, read from one line of /proc/net/arp: its IP address, its MAC
 * address, the network device it is seen on, and whether it answered a reachability check.
 */
public class WifiClientInfo {

	private String ipAddress;
	private String macAddress;
	private String device;
	private boolean reachable;

	public WifiClientInfo(String ipAddress, String macAddress, String device, boolean reachable) {
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
		this.device = device;
		this.reachable = reachable;
	}

	@Override
	public String toString() {
		return "IP: " + ipAddress + ", MAC: " + macAddress + ", device: " + device + ", reachable: " + reachable;
	}
}
