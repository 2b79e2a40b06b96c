/*
 * Removes the peer named by the id query parameter, replies OK, and then tells the other peers and
 * local listeners that the list changed. Only the first id value is used, and a missing or empty
 * id list gets BAD_REQUEST and changes nothing.
 */
package com.dranofen.mobi360.http.server;

import android.content.Intent;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.http.response.ApiResponse;
import com.dranofen.mobi360.util.Logger;

import java.util.List;

public class PeerRemoveHandler implements HttpServerRequestCallback {
    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        List<String> peerIds = request.getQuery().get("id");
        if (peerIds != null && peerIds.size() > 0) {
            PeerManager peerManager = PeerManager.getInstance();
            peerManager.removePeer(peerIds.get(0));
            Logger.info("Remove peer id: " + peerIds.get(0));
            response.send(ApiResponse.OK.toString());
            // Notify peer list changed
            Intent intent = new Intent();
            intent.setAction("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
            // Unlike the add path, which passes an empty string, this call passes the removed
            // peer's id.
            PeerManager.getInstance().broadcastPeerChanged(peerIds.get(0));
            AppController.localBroadcastManager.sendBroadcast(intent);
        }else{
            response.send(ApiResponse.BAD_REQUEST.toString());
        }
    }
}
