package com.dranofen.mobi360.peer;

import com.google.gson.annotations.SerializedName;

/**
 * Gson form of the peer list that PeerManager.buildPeerListJson builds: the answer to an add peer
 * request and the body of a peer list update. A group down update carries only status 700.
 */
public class AddPeerResponse {
	@SerializedName("status")
	private int code;

	@SerializedName("name")
	private String name;

	@SerializedName("id")
	private String id;

	@SerializedName("peers")
	private PeerResponse[] peers;

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public PeerResponse[] getPeers() {
		return peers;
	}

	/**
	 * The peer list this response carries, null when it carries none (e.g. a group down update).
	 */
	public PeerResponse[] getPayload() {
		return peers;
	}
}
