/*
 * Starts a barcode scan from onCreate, parses the scanned text as JSON into DeviceInfo, builds a
 * host Peer and sends an add-peer request from the local device on a background thread. On success
 * the peer becomes the host in PeerManager, the connection count goes up, AppController is told
 * and the activity finishes. On failure, after a 2-second pause, a join-failed dialog offers to
 * scan again or close the activity. A scan that does not end in RESULT_OK also finishes the
 * activity, and the destroyed flag stops requests from being sent after onDestroy.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fendatro.net.wifi.WifiApHelper;
import com.fendatro.qrcode.DeviceInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.dialog.DialogFactory;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.Logger;

/**
 * 二维码扫描fragment, 帮助用户扫描二维码并自动连接到该二维码所对应的热点 (即二维码扫描方式下的加入组群动作)
 */
public class ScanQrCodeFragment extends Fragment {

    private OnFragmentInteractionListener listener;

    private WifiApHelper wifiApHelper;
    /**
     * Created once in onCreate and reused; setJoinFailedDialogVisible shows and hides it and
     * refreshes its message.
     */
    private AlertDialog joinFailedDialog = null;
    private Dialog waitDialog = null;

    private Peer hostPeer; // peer information parsed from QR code scan result

    private LinearLayout foundApLayout;
    private GridView foundApGrid;
    private ImageView connectingAnimView;
    private LinearLayout findDevicesLayout;

    /**
     * Reset to 1 before each attempt and decremented once per send, so the value logged before
     * sending is 0.
     */
    private int retryCount = 1; // number of max retries for add peer to hotspot action
    /**
     * Set in onDestroy and read in addPeerToHotspot just before the request is sent.
     */
    private boolean destroyed = false; // flag to indicate if the fragment is being destroyed or not

    /**
     * One shared Gson instance parses every scan result.
     */
    private final static Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View rootView = inflater.inflate(R.layout.connecting_ap, parent, false);

        foundApLayout = (LinearLayout)rootView.findViewById(R.id.linearFoundAp);
        foundApGrid = (GridView) rootView.findViewById(R.id.found_ap_grid);

        findDevicesLayout = (LinearLayout)rootView.findViewById(R.id.find_devices_linear);
        connectingAnimView = (ImageView)rootView.findViewById(R.id.connecting_anim_iv);

        // Both layouts start hidden; handleQrCodeScanResult shows the find-devices layout once a
        // scan parses.
        findDevicesLayout.setVisibility(View.GONE);
        foundApLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * true sets the frame-animation drawable as the background and starts it; false only hides the
     * view.
     */
    private void setConnectingAnimation(boolean show) {

        if (show) {
            connectingAnimView.setBackgroundResource(R.drawable.connecting_anim);
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) connectingAnimView.getBackground();
            frameAnimation.start();
        }
        else {
            connectingAnimView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private AlertDialog createJoinFailedDialog() {

        // Retry clears the stored host and scans again; the new result comes back through
        // onActivityResult.
        final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {

                hostPeer = null;
                // forFragment sends the scan result to this fragment's onActivityResult rather
                // than the activity's.
                IntentIntegrator integrator = IntentIntegrator.forFragment(ScanQrCodeFragment.this);
                integrator.setPrompt(getString(R.string.scanning));
                integrator.setOrientationLocked(false);
                integrator.initiateScan(); // start the scan intent
            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (getActivity() != null){
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.animator.in_left_right, 0);
                }
            }
        };

        // The message includes the SSID at creation time; setJoinFailedDialogVisible rebuilds it
        // with the current SSID.
        final String message = getString(R.string.txt_join_group_failed, wifiApHelper.getWifiSsid());
        return DialogFactory.createAlertDialog(getActivity(), message, getString(R.string.retry),
                retryListener, getString(R.string.dlg_cancel), cancelListener, false, false);
    }

    /**
     * When showing, the message is refreshed with the current SSID and show is called only if the
     * dialog is not already up, so repeated failures do not stack dialogs. Exceptions from show
     * and dismiss are swallowed.
     */
    private void setJoinFailedDialogVisible(boolean visible) {
        if (visible) {
            if (joinFailedDialog != null) {
                final String message = getString(R.string.txt_join_group_failed, wifiApHelper.getWifiSsid());
                joinFailedDialog.setMessage(message);

                if (!joinFailedDialog.isShowing()) {
                    try {
                        joinFailedDialog.show();
                    }
                    catch (Exception e) {}
                }
            }
        }
        else {
            if (joinFailedDialog != null && joinFailedDialog.isShowing()) {
                try {
                    joinFailedDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;

        wifiApHelper = new WifiApHelper(getActivity().getApplicationContext());

        // Must come after wifiApHelper is created, because building the dialog message reads the
        // Wi-Fi SSID.
        joinFailedDialog = createJoinFailedDialog();

        retryCount = 1;
        hostPeer = null;

        // start the QR scanning
        IntentIntegrator integrator = IntentIntegrator.forFragment(this);
        integrator.setPrompt(getString(R.string.scanning));
        integrator.setOrientationLocked(false);
        // The scan starts as soon as the fragment is created.
        integrator.initiateScan(); // start the scan intent
    }

    @Override
    public void onDestroy() {

        // Set before the dialog is dismissed, so attempts that reach the send check later skip the
        // request.
        destroyed = true;
        setJoinFailedDialogVisible(false);

        super.onDestroy();
    }

    public void bindBackButton(){

        // Looks up the title-bar back button in the activity's layout and does nothing if it is
        // absent; onResume binds it again each time.
        RelativeLayout btnBack = (RelativeLayout)getActivity().findViewById(R.id.btn_title_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null){
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.animator.in_left_right, 0);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindBackButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        Logger.debug("QR code scan done, result code: " + resultCode);

        // Any result other than RESULT_OK, such as leaving the scanner, finishes the activity; an
        // OK result with null contents is only logged and the screen stays as it is.
        if(resultCode == Activity.RESULT_OK) {

            // Returns null when the request code is not the scanner's.
            IntentResult scanRes = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanRes != null) {

                String contents = scanRes.getContents();
                Logger.debug("QR code scan done, contents: " + contents);
                if (contents != null) {

                    Logger.debug("QR code scan success");
                    handleQrCodeScanResult(contents);
                }
                else {
                    Logger.debug("QR code scan failed, result: " + scanRes.toString());
                }
            }
        }
        else {

            if (getActivity() != null){
                getActivity().finish();
                getActivity().overridePendingTransition(R.animator.in_left_right, 0);
            }
        }
    }

    // handle QR code scan result
    private void handleQrCodeScanResult(String contents) {

        Logger.debug("@@@@@@@@@@@@ handleQrCodeScanResult, contents: " + contents);

        DeviceInfo deviceInfo = null; // QR code json object

        // Text that is not valid JSON leaves deviceInfo null, and that is handled below as a failed
        // join.
        try {
            deviceInfo = gson.fromJson(contents, DeviceInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        Logger.debug("Qrcode result: " + deviceInfo);

        if (deviceInfo != null) { // deserialized successfully

            Logger.info("Current ssid: " + wifiApHelper.getWifiSsid() + ", WiFi from QR code: " + deviceInfo.getWifiName());

            findDevicesLayout.setVisibility(View.VISIBLE);
            foundApLayout.setVisibility(View.GONE);
            setConnectingAnimation(true);

            // The peer name falls back from device name to peer name to "HostTemp"; address, port
            // and id always come from the scanned data.
            if (deviceInfo.getDeviceName() != null) {
                hostPeer = new Peer(deviceInfo.getIpAddress(), deviceInfo.getPort(), deviceInfo.getDeviceName(), deviceInfo.getDeviceId());
            }
            else if (deviceInfo.getPeerName() != null) {
                hostPeer = new Peer(deviceInfo.getIpAddress(), deviceInfo.getPort(), deviceInfo.getPeerName(), deviceInfo.getDeviceId());
            }
            else {
                hostPeer = new Peer(deviceInfo.getIpAddress(), deviceInfo.getPort(), "HostTemp", deviceInfo.getDeviceId());
            }

            // The request runs on a new thread, with the retry count reset to 1 before each
            // attempt.
            final Runnable r = new Runnable() {
                @Override
                public void run() {

                    Logger.debug("Try connect to peer: " + hostPeer);
                    retryCount = 1;
                    addPeerToHotspot(hostPeer);
                    Logger.debug("Try connect to peer DONE");
                }
            };

            new Thread(r).start();
        }
        else {
            Logger.info("Join failed, qrObj is null");
            setJoinFailedDialogVisible(true);
        }
    }

    // add new joined client peer to current hotspot server's list

    private void addPeerToHotspot(final Peer peer) {

        // Counts this attempt against retryCount before the request is built.
        --retryCount;

        final FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                handleResult(e, result);
            }

            public void handleResult(Exception e, String result) {

                Logger.info(">>>> onCompleted: e is null? " + (e == null) + ", result? " + result);

                // e will not be null if connection failed to establish
                if (e == null) {

                    Logger.info("01 Add peer to hotspot result: " + result);

                    Logger.info("Add peer to hotspot succeeded");

                    TransferStats.incrementConnectionCount();

                    // add peer to peer manager
                    PeerManager.getInstance().addPeer(peer, false);
                    // The peer is added to PeerManager and then made its host before AppController
                    // is told of the local device and the new host.
                    PeerManager.getInstance().setHost(peer);

                    AppController.instance.onPeerUpdated(Peer.fromLocalDevice(), peer);

                    // Finishing the activity ends the join flow; without an activity nothing more
                    // happens.
                    if (getActivity() != null){
                        getActivity().finish();
                    }
                }
                else {

                    Logger.info("02 Add peer error, exception != null");
                    e.printStackTrace();

                    // Waits 2 seconds on the callback's thread before the dialog is shown.
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    if (getActivity() != null) {
                        // The callback does not run on the UI thread, so the dialog is shown
                        // through runOnUiThread, and only while an activity is attached.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                setJoinFailedDialogVisible(true);
                            }
                        });
                    }
                }
            }
        };

        // After onDestroy no request is sent, and so the callback never runs for this attempt.
        if (!destroyed) {
            Logger.info("Sending add peer request,retries: " + retryCount);
            Peer.fromLocalDevice().sendAddPeerRequest(peer, callback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction(Uri uri);
    }
}
