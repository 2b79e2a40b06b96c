/*
 * Gson target for one entry of a received peer list; toPeer copies the four fields into a new
 * Peer, whose constructor also fetches the application context.
 */
package com.dranofen.mobi360.peer;

import com.google.gson.annotations.SerializedName;

public class PeerResponse {
	@SerializedName("ip")
	private String ip;
	
	@SerializedName("port")
	private int port;
	
	@SerializedName("name")
	private String name;
	
	@SerializedName("id")
	private String id;
	
	public Peer toPeer() {
		return new Peer(ip, port, name, id);
	}
}
