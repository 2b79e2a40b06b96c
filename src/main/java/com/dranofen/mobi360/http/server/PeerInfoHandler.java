/*
 * Receives peer-list updates pushed to this device. A missing body clears the local peers;
 * otherwise the Base64 JSON body becomes an AddPeerResponse whose code and payload decide what
 * happens. Code 700 clears the peers, a non-null payload is handed to updatePeers, and anything
 * else is rejected. Unless an exception occurs, a local PEER_LIST_CHANGED broadcast follows, even
 * after a rejection.
 */
package com.dranofen.mobi360.http.server;

import android.content.Intent;

import com.google.gson.Gson;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.peer.AddPeerResponse;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.http.response.ApiResponse;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

public class PeerInfoHandler implements HttpServerRequestCallback {
    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            Object data = request.getBody().get();
            if (data == null) {
                PeerManager.getInstance().clearPeers();
            }else{
                data =  StorageUtils.base64Decode(data.toString());
                Gson gson = new Gson();
                AddPeerResponse peerResponse = gson.fromJson(data.toString(), AddPeerResponse.class);
                if (peerResponse.getCode() == 700) {
                    // Group is down
                    Logger.info("Hotspot turn off... Group will down");
                    // The OK reply is sent before the peers are cleared, so the sender is not kept
                    // waiting on the local update.
                    response.send(ApiResponse.OK.toString());
                    PeerManager.getInstance().clearPeers();
                } else if (peerResponse.getPayload() != null) {
                    response.send(ApiResponse.OK.toString());
                    PeerManager.getInstance().updatePeers(peerResponse);
                } else {
                    response.send(ApiResponse.BAD_REQUEST.toString());
                }
            }

            Intent intent = new Intent();
            intent.setAction("com.dranofen.com.dranofen.mobi360.PEER_LIST_CHANGED");
            AppController.localBroadcastManager.sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure, such as invalid Base64 or JSON, ends here with BAD_REQUEST and no
            // broadcast.
            e.printStackTrace();
            response.send(ApiResponse.BAD_REQUEST.toString());
        }
    }
}
