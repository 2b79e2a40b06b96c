/*
 * Describes one group member by ip, port, name and id, and sends HTTP requests to other members'
 * servers. In each send method, the receiver object supplies the payload that describes itself,
 * and the `peer` argument supplies the target URL. PeerManager builds the receiver with
 * fromLocalDevice and calls these methods once per remote peer. Some payloads are JSON objects
 * sent through Ion with a 30-second timeout; others are base64-encoded JSON strings sent through
 * HttpHelper.sendRequest. The context comes from AppController.instance, so creating a Peer
 * requires the application's onCreate to have run.
 */
package com.dranofen.mobi360.peer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.http.response.ApiResponse;
import com.dranofen.mobi360.http.server.HttpServer;
import com.dranofen.mobi360.util.HttpHelper;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.File;

public class Peer {
	
	private Context context;
	
	@Expose
	@SerializedName("ip")
	private String ip;
	
	@Expose
	@SerializedName("port")
	private int port;
	
	@Expose
	@SerializedName("name")
	private String name;
	
	@Expose
	@SerializedName("id")
	private String id;
	
	public Peer(String ip, int port, String name, String id) {
		this.ip = ip;
		this.port = port;
		this.name = name;
		this.id = id;
		
		initContext();
	}

	/**
	 * Public so that a Peer obtained without this constructor can still get the context that the
	 * Ion-based send methods use.
	 */
	public void initContext() {
		context = AppController.instance.getApplicationContext();
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * The id is the device's ANDROID_ID, the same value PeerManager uses as a map key and filters
	 * out in updatePeers.
	 */
	public static Peer fromLocalDevice() {
		HttpServer server = HttpServer.getInstance(AppController.instance.getApplicationContext());
		
		return new Peer(server.getIpAddress(), server.getPort(), AppController.deviceSettings.getDeviceName(), AppController.instance.getAndroidId());
	}

	public String buildCommandUrl() {
		return String.format("http://%s:%d/api/v1/command.json", ip, port);
	}

	public String buildAddPeerUrl() {
		return String.format("http://%s:%d/api/v1/peer/add.json", ip, port);
	}

	public String buildSendFileUrl() {
		return String.format("http://%s:%d/api/v1/sendfile.json", ip, port);
	}
	
	/**
	 * Posts the "data_exchange_from_old_form" command carrying this peer's ip and port, and the
	 * callback receives the reply parsed as a JsonObject.
	 */
	public void sendDataExchange(Peer peer, FutureCallback<JsonObject> callback) {
		Ion.with(context)
		.load("POST", peer.buildCommandUrl())
		.setTimeout(30000)
		.setLogging("xender", Log.DEBUG)
		.setJsonObjectBody(buildDataExchangeJson())
		.asJsonObject()
		.setCallback(callback);
	}

	/**
	 * Same transport as sendDataExchange, but with the "request_data" command, which adds the
	 * device name and `all_contact` set to true.
	 */
	public void sendRequestData(Peer peer, FutureCallback<JsonObject> callback) {
		Ion.with(context)
		.load("POST", peer.buildCommandUrl())
		.setTimeout(30000)
		.setLogging("xender", Log.DEBUG)
		.setJsonObjectBody(buildRequestDataJson())
		.asJsonObject()
		.setCallback(callback);
	}

	/**
	 * The payload is built twice, once for the log and once for the request; both calls produce
	 * the same string.
	 */
	public void sendAddPeerRequest(Peer peer, FutureCallback<String> callback) {
		Logger.debug("sendAddPeerRequest, url: " + peer.buildAddPeerUrl() + ", data: " + buildAddPeerJson());
		HttpHelper.sendRequest("POST", peer.buildAddPeerUrl(), buildAddPeerJson(), callback);
	}

	/**
	 * Asks the current host to remove this peer's id with a GET request. With no host, no request
	 * is made and the callback is never invoked.
	 */
	public void removePeer(FutureCallback<JsonObject> callback) {
		Peer host = PeerManager.getInstance().getHost();
		
		if (host != null) {
			String url = String.format("http://%s:%d/api/v1/peer/remove.json?id=%s", host.getIp(), host.getPort(), id);

			Ion.with(context)
			.load("GET", url)
			.setTimeout(30000)
			.setLogging("xender", Log.VERBOSE)
			.asJsonObject()
			.setCallback(callback);
		}
	}
	
	/**
	 * The transfer counter goes up before the request is sent, so it counts attempts whether or
	 * not they succeed.
	 */
	public void sendFiles(Peer peer, FutureCallback<String> callback, PeerInfo... candidates) {
		Logger.info("Send file to: " + peer.buildSendFileUrl() + ", data: " + buildFileListJson(candidates));

		TransferStats.incrementTransferCount();
		HttpHelper.sendRequest("POST", peer.buildSendFileUrl(), buildFileListJson(candidates), callback);
	}
	
	/**
	 * Sends PeerManager's current, already base64-encoded peer list to the target's update
	 * endpoint.
	 */
	public void broadcastPeerUpdate(Peer peer, FutureCallback<String> callback) {
		String url = String.format("http://%s:%d/api/v1/update.json", peer.ip, peer.port);
		
		Logger.debug("Send peer list change: " + PeerManager.getInstance().buildPeerListJson());
		HttpHelper.sendRequest("POST", url, PeerManager.getInstance().buildPeerListJson(), callback);
	}
	
	/**
	 * Sends a fixed body {"status":700}, base64-encoded, to the same update endpoint used by
	 * broadcastPeerUpdate; the reply is parsed into ApiResponse.
	 */
	public void sendGroupDown(Peer peer, FutureCallback<ApiResponse> callback) {
		String json = "{\"status\":700}";
		String base64Json = StorageUtils.base64Encode(json);
        String url = String.format("http://%s:%d/api/v1/update.json", peer.ip, peer.port);
         
        Ion.with(context)
		.load("POST", url)
		.setTimeout(30000)
		.setLogging("xender", Log.VERBOSE)
        .setStringBody(base64Json)
        .as(ApiResponse.class)
        .setCallback(callback);
	}

	/**
	 * Each candidate's name is used as a local file path. total_size adds the lengths of existing
	 * files only, yet every candidate still gets an entry. For example, files of 1000 and 2500
	 * bytes plus one missing path give three entries and a total_size of 3500. "album" and
	 * "package" are added only when non-empty.
	 */
	private String buildFileListJson(PeerInfo... candidates) {
		JsonObject json = new JsonObject();
		json.addProperty("sender", AppController.deviceSettings.getDeviceName());
		
		JsonArray files = new JsonArray();
		long totalSize = 0;
		for (int i = 0; i < candidates.length; i++) {
			String path = candidates[i].getName();
			File file = new File(path);
			if (file.exists()) {
				totalSize += file.length();
			}
			
			String type = candidates[i].getCategory();
			
			JsonObject fileJson = new JsonObject();
			fileJson.addProperty("file_path", HttpServer.getInstance(null).buildDownloadUrl(path));
			fileJson.addProperty("type", type);
			
			if (!TextUtils.isEmpty(candidates[i].getAlbum()))
				fileJson.addProperty("album", candidates[i].getAlbum());
			if (!TextUtils.isEmpty(candidates[i].getExtra()))
				fileJson.addProperty("package", candidates[i].getExtra());
			
			files.add(fileJson);
		}
		
		json.addProperty("total_size", totalSize);
		json.add("files", files);
		
		Logger.info("Send: " + json);		
		return StorageUtils.base64Encode(json.toString());
	}
	
	/**
	 * Carries this object's own ip and port, which are normally the local server's address.
	 */
	private JsonObject buildDataExchangeJson() {
		JsonObject json = new JsonObject();
		json.addProperty("command", "data_exchange_from_old_form");
		
		JsonObject data = new JsonObject();
		data.addProperty("ip", ip);
		data.addProperty("port", port);
		
		json.add("data", data);
		
		return json;
	}
	
	private JsonObject buildRequestDataJson() {
		JsonObject json = new JsonObject();
		json.addProperty("command", "request_data");
		
		JsonObject data = new JsonObject();
		data.addProperty("name", AppController.deviceSettings.getDeviceName());
		data.addProperty("all_contact", true);
		data.addProperty("ip", ip);
		data.addProperty("port", port);
		
		json.add("data", data);
		
		return json;
	}
	
	/**
	 * The id sent is the device's ANDROID_ID, not this object's `id` field.
	 */
	private String buildAddPeerJson() {
		JsonObject json = new JsonObject();
		json.addProperty("name", AppController.deviceSettings.getDeviceName());
		json.addProperty("ip", ip);
		json.addProperty("port", port);
		json.addProperty("id", AppController.instance.getAndroidId());
		
		return StorageUtils.base64Encode(json.toString());
	}
	
	@Override
	public String toString() {
		return "Peer name: " + name + ", address: " + ip + ":" + port + ", id: " + id;
	}
}
