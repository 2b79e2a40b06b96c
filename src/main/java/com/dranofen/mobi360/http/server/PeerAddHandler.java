/*
 * Handles a peer's request to join: the request body is Base64-encoded JSON that is decoded,
 * parsed into a PeerResponse and turned into a Peer for the shared PeerManager singleton. On a
 * successful add it counts the connection, notifies peers and local listeners, and answers with
 * the current peer list. Every other outcome gets a Base64-encoded JSON error with status 400 or
 * 500.
 */
package com.dranofen.mobi360.http.server;

import android.content.Intent;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.peer.PeerResponse;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

public class PeerAddHandler implements HttpServerRequestCallback{
    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            if (request.getBody() != null) {
                String data = request.getBody().get().toString();
                Logger.info("PeerAdd data encode: " + data);
                data = StorageUtils.base64Decode(data);
                Logger.info("PeerAdd data decode: " + data);
                Gson gson = new Gson();
                PeerResponse peerResponse = gson.fromJson(data, PeerResponse.class);
                PeerManager peerManager = PeerManager.getInstance();
                // Read before addPeer runs, so the list sent back holds the peers known before
                // this one joined.
                String returnPeerList = peerManager.getPeerListJson();
                Peer peer = peerResponse.toPeer();
                // A false result from addPeer is answered with a 400 rather than treated as an
                // exception.
                if (peerManager.addPeer(peer, true)) {
                    Logger.info("Return peer list decoded: " + StorageUtils.base64Decode(returnPeerList));
                    TransferStats.incrementConnectionCount();
                    peerManager.broadcastPeerChanged("");
                    Logger.info("Response peer list: " + returnPeerList);
                    // The list is sent as it is; the log line above decodes it, which shows it is
                    // already Base64 and needs no further encoding here.
                    response.send(returnPeerList);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
                    AppController.localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    response.send(StorageUtils.base64Encode("{\"status\":400, \"message\":\"Bad command\"}"));
                }

            }else{
                response.send(StorageUtils.base64Encode("{\"status\":400, \"message\":\"Bad command\"}"));
            }
        }catch(Exception e){
            e.printStackTrace();
            response.send(StorageUtils.base64Encode("{\"status\":500,\"message\":\"Internal Server Error\"}"));
        }
    }
}
