/*
 * Holds the process-wide group state: a map of peers keyed by id, plus an optional host that is
 * also stored in that map. updatePeers, addPeer, removePeer and setHost change the map. The
 * broadcast and send methods then iterate over it and send one request per entry through a fresh
 * Peer.fromLocalDevice(). sendFilesToPeers first saves a TransferRecord to RecordDatabase and then
 * posts the file list to each peer. Changes the UI needs to know about are announced through
 * AppController.localBroadcastManager.
 */
package com.dranofen.mobi360.peer;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.http.response.ApiResponse;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PeerManager {

	private static PeerManager instance;
	/**
	 * Putting a second peer with the same id replaces the first; getPeers returns this live map,
	 * not a copy.
	 */
	private HashMap<String, Peer> peers = new HashMap<>();
	/**
	 * setHost also puts the host into `peers`, so methods that iterate the map reach the host as
	 * well.
	 */
	private Peer host;

	private PeerManager() { }

	public Peer getHost() {
		return host;
	}

	public boolean hasPeers() {
		return peers.size() > 0;
	}

	public void clearPeers() {
		host = null;
		peers.clear();
	}

	public String getPeerListJson() {
		return buildPeerListJson();
	}
	
	/**
	 * Adds status 200, "OK", this device's name and ANDROID_ID, and one entry per stored peer,
	 * including the host. The result is base64-encoded JSON, and entry order follows HashMap
	 * iteration.
	 */
	public String buildPeerListJson() {
		JsonObject json = new JsonObject();
		
		json.addProperty("status", 200);
		json.addProperty("message", "OK");
		json.addProperty("name", AppController.deviceSettings.getDeviceName());
		json.addProperty("id", AppController.instance.getAndroidId());
		
		JsonArray peerArray = new JsonArray();
		for (String key : peers.keySet()) {
			Peer peer = peers.get(key);
			if (peer != null) {
				JsonObject peerJson = new JsonObject();
				peerJson.addProperty("ip", peer.getIp());
				peerJson.addProperty("port", peer.getPort());
				peerJson.addProperty("name", peer.getName());
				peerJson.addProperty("id", peer.getId());
				
				peerArray.add(peerJson);
			}
		}
		json.add("peers", peerArray);
		
		return StorageUtils.base64Encode(json.toString());
	}

	public HashMap<String, Peer> getPeers() {
		return peers;
	}

	public static PeerManager getInstance() {
		if (instance == null)
			instance = new PeerManager();

		return instance;
	}
	
	/**
	 * Rebuilds the map from scratch: it is cleared, the host is put back, and then every received
	 * peer is added except one whose id equals this device's ANDROID_ID, ignoring case. For
	 * example, host A with a response of [A, B, self] leaves {A, B}, where A is the copy from the
	 * response.
	 */
	public void updatePeers(AddPeerResponse response) {
		Logger.info("Receive update peer list command, updating...");
		peers.clear();
		if (host != null) {
			peers.put(host.getId(), host);
		}
		
		PeerResponse[] peerResponses = response.getPeers();
		for (PeerResponse peerResponse : peerResponses) {
			Peer peer = peerResponse.toPeer();
			
			Logger.info("Update peer list: " + peer.toString() + ", secure id: " + AppController.instance.getAndroidId());
			
			// Filter local device
			if (!peer.getId().equalsIgnoreCase(AppController.instance.getAndroidId())) {
				peers.put(peer.getId(), peer);
			}
		}
	}
	
	/**
	 * Removes the peer locally first, then tells every remaining peer about the new list, and
	 * finally notifies local receivers with PEER_LIST_CHANGED.
	 */
	public void removePeer(String id) {
		peers.remove(id);
		broadcastPeerChanged(id);
		
		// Broadcast Peer list changed
		Intent intent = new Intent();
		intent.setAction("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
		AppController.localBroadcastManager.sendBroadcast(intent);
		
		Logger.info("Remove peer, peer list length: " + peers.size());
	}

	/**
	 * Proceeds when there is a host or a non-empty map, but sends only to entries in the map. For
	 * example, three candidates give indexes 0 to 2, retryCount 3, receivedCount 2 and priority 3.
	 * When there is no host and no peers, CREATE_GROUP_OR_JOIN_GROUP_NOW is broadcast instead.
	 */
	public void sendFilesToPeers(PeerInfo... candidates) {
		if (getHost() != null || getPeers().size() != 0) {
			List<TransferFile> items = new ArrayList<>();

			long totalSize = 0;
			TransferFile transferFile;
			PeerInfo candidate;
			for (int i = 0; i < candidates.length; i++) {
				candidate = candidates[i];

				transferFile = new TransferFile();
				transferFile.index = i;
				transferFile.path = candidate.getName();
				// Takes the text after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
				// with no '/' gives lastIndexOf -1 and so keeps the whole path.
				transferFile.fileName = transferFile.path.substring(transferFile.path.lastIndexOf('/') + 1, transferFile.path.length());
				transferFile.category = candidate.getCategory();
				transferFile.subDir = candidate.getAlbum();
				transferFile.prefix = candidate.getExtra();

				File file = new File(candidate.getName());
				// Size is set only for files that exist, so missing files add nothing to
				// totalSize.
				if (file.exists()) {
					transferFile.size = file.length();
					totalSize += file.length();
				}
				transferFile.progress = 0;
				transferFile.timestamp = System.currentTimeMillis();
				transferFile.rate = 0;

				items.add(transferFile);
			}

			TransferRecord record = new TransferRecord();
			record.direction = 0;
			record.retryCount = candidates.length;
			record.status = 0;
			record.items = items;
			record.totalSize = totalSize;
			record.receivedCount = candidates.length - 1;
			record.priority = record.retryCount;
			record.errorCode = 0;

			RecordDatabase.getInstance().saveRecord(record);

			Iterator<String> it = peers.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Peer peer = peers.get(key);

				// A new local Peer is built for each target, with the same address, name and id
				// every time.
				Peer local = Peer.fromLocalDevice();
				local.sendFiles(peer, new FutureCallback() {
					@Override
					public void onCompleted(Exception e, Object result) {
						handleResult(e, (String) result);
					}

					public void handleResult(Exception e, String result) {
						if (e != null) {
							Logger.info("Send file error");
						} else {
							Logger.info("Send file ok");
						}
					}
				}, candidates);
			}
		} else {
			Logger.info("Please create group or join group before send anything");
			Intent intent = new Intent();
			intent.setAction("com.dranofen.com.dranofen.mobi360.CREATE_GROUP_OR_JOIN_GROUP_NOW");
			AppController.localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Always returns true; a peer whose id is already present replaces the old entry. Whether the
	 * first-peer broadcast is sent depends only on the caller's flag.
	 */
	public boolean addPeer(Peer peer, boolean firstPeerAdded) {
		peers.put(peer.getId(), peer);

		if (firstPeerAdded) {
			AppController.instance.sendFirstPeerAddedBroadcast();
		}

		Logger.info("New peer added: " + peer.toString() + ", peer list size? " + peers.size());
		return true;
	}

	public boolean hasNoHost() {
		boolean noHost = false;

		if (host == null)
			noHost = true;

		return noHost;
	}

	/**
	 * Passing null clears the host but leaves the previous host's entry in `peers`.
	 */
	public void setHost(Peer peer) {
		host = peer;

		if (host != null)
			peers.put(peer.getId(), peer);
	}
	
	/**
	 * Sends the current peer list to every entry whose key differs from excludeId, ignoring case,
	 * and skips null keys; responses are only logged.
	 */
	public void broadcastPeerChanged(String excludeId) {
		Iterator<String> it = peers.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			
			if (key != null && !key.equalsIgnoreCase(excludeId)) {
				final Peer peer = peers.get(key);
				Logger.debug("broadcastPeerChanged, peer: " + peer);

				Peer local = Peer.fromLocalDevice();
				local.broadcastPeerUpdate(peer, new FutureCallback() {
					@Override
					public void onCompleted(Exception e, Object result) {
						handleResult(e, (String) result);
					}

					public void handleResult(Exception e, String result) {
						Logger.info("Send update peer list response: " + result);
					}
				});
			}
		}
	}

	/**
	 * Notifies every entry in the map, host included. A reply counts as success only with no
	 * exception, a non-null response and status 200. The outcome is only logged, and the map is
	 * not changed.
	 */
	public void sendGroupDown() {
		Iterator<String> it = peers.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			final Peer peer = peers.get(key);

			Peer local = Peer.fromLocalDevice();
			local.sendGroupDown(peer, new FutureCallback<ApiResponse>() {
				@Override
				public void onCompleted(Exception e, ApiResponse result) {
					handleResponse(e, result);
				}

				public void handleResponse(Exception e, ApiResponse response) {
					if (e == null && response != null && response.status == 200) {
						Logger.info("Send group down to " + peer.getIp() + " succeeded.");
					} else {
						Logger.info("Send group down to " + peer.getIp() + " failed.");
					}
				}

			});
		}
	}

	/**
	 * Compares IP strings ignoring case, skips peers with a null ip, and stops at the first match.
	 */
	public boolean hasPeerWithAddress(String address) {
		boolean exist = false;

		Iterator<String> it = peers.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			final Peer peer = peers.get(key);

			if (peer.getIp() != null && peer.getIp().equalsIgnoreCase(address)) {
				exist = true;
				break;
			}
		}

		return exist;
	}
}
