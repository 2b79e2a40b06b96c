package com.dranofen.mobi360.activity;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.fragment.SendDataFragment;
import com.dranofen.mobi360.peer.AddPeerResponse;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

/**
 * Exchange phone, on the old phone: opened with the new phone's "ip" and "port" once the new phone
 * asked for its data. The new phone takes files only from its peers, so this phone first joins it
 * through its add peer request; the user then picks the kind of data to copy in SendDataFragment,
 * which sends it to the peers.
 */
public class PhoneRelicateSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_replicate_selection_activity);
        bindBackButton();

        String ip = getIntent().getStringExtra("ip");
        int port = getIntent().getIntExtra("port", 0);
        Logger.info("Replicate data to new phone " + ip + ":" + port);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.phone_replicate_container, new SendDataFragment())
                    .commit();
            joinNewPhone(new Peer(ip, port, "NewPhone", "NewPhoneId"));
        }
    }

    private void joinNewPhone(final Peer newPhone) {
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    Logger.info("Join new phone failed: " + e);
                    return;
                }
                try {
                    AddPeerResponse response = new Gson().fromJson(StorageUtils.base64Decode(result), AddPeerResponse.class);
                    if (response != null && response.getCode() == 200) {
                        TransferStats.incrementConnectionCount();

                        // The new phone is the only peer the picked data goes to.
                        newPhone.setName(response.getName());
                        newPhone.setId(response.getId());
                        PeerManager.getInstance().addPeer(newPhone, false);
                        PeerManager.getInstance().setHost(newPhone);

                        AppController.instance.onPeerUpdated(Peer.fromLocalDevice(), newPhone);
                        Logger.info("Joined new phone: " + newPhone);
                    } else {
                        Logger.info("Join new phone refused: " + result);
                    }
                } catch (JsonSyntaxException jse) {
                    jse.printStackTrace();
                }
            }
        };

        Logger.info("Sending add peer request to new phone");
        Peer.fromLocalDevice().sendAddPeerRequest(newPhone, callback);
    }
}
