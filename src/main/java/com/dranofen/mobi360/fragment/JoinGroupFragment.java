/*
 * Finds nearby Wi-Fi networks whose SSID starts with "ADLDD-", lists them in a grid, and joins the
 * one the user taps. Each scan result is handled in onWifiScanCompleted, which registers open
 * network configurations and either shows the grid or starts another scan. A tap starts a
 * background thread that enables the network, waits for an address, and then sends an add-peer
 * request to the gateway. The reply fills PeerManager, notifies AppController and closes the
 * activity. The connectCancelled flag is shared between the UI callbacks and that thread, and
 * onStop or the back button sets it so the wait loops stop.
 */
package com.dranofen.mobi360.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fendatro.data.model.WifiNetwork;
import com.fendatro.net.wifi.WifiApHelper;
import com.fendatro.net.wifi.WifiApScanner;
import com.koushikdutta.async.future.FutureCallback;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.adapter.AroundApAdapter;
import com.dranofen.mobi360.peer.AddPeerResponse;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its own grid and as the scan listener of its WifiApScanner, so
 * scan results and taps both come back into this fragment.
 */
public class JoinGroupFragment extends Fragment implements AdapterView.OnItemClickListener
        , WifiApScanner.IWifiApScanListener {
    /**
     * Set to true by onStop and the back button, and reset to false by the connect thread before
     * its wait loop; the thread reads it to end early and to skip a rescan.
     */
    private boolean connectCancelled;
    private WifiManager wifiManager;
    private WifiApScanner scanner;
    /**
     * Replaced with a new list on every scan callback, so it only holds the networks matched by
     * the latest scan.
     */
    private List<WifiNetwork> accessPoints;
    private LinearLayout findDevicesLayout;
    private GridView foundApGrid;
    private AroundApAdapter apAdapter;
    private LinearLayout foundApLayout;
    private WifiApHelper apHelper;

    /**
     * Assigned in onAttach and cleared in onDetach.
     */
    private OnJoinGroupFragmentListener listener;

    public JoinGroupFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Old hotspot settings are removed first, so a hotspot left over from an earlier session
        // does not linger when this device joins as a client.
        apHelper = new WifiApHelper(getActivity().getApplicationContext());
        apHelper.removeOldHotspotConfig();
        apAdapter = new AroundApAdapter(getActivity().getApplicationContext());
        // The scanner gets this fragment as its callback, so every finished scan lands in
        // onWifiScanCompleted.
        scanner = new WifiApScanner(getActivity().getApplicationContext(), this);
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.connecting_ap, container, false);
        foundApLayout = (LinearLayout) rootView.findViewById(R.id.linearFoundAp);
        foundApGrid = (GridView) rootView.findViewById(R.id.found_ap_grid);
        findDevicesLayout = (LinearLayout) rootView.findViewById(R.id.find_devices_linear);
        ImageView connectingImage = (ImageView) rootView.findViewById(R.id.connecting_anim_iv);
        // The frame animation only runs if the background is set from the animation resource
        // before getBackground is cast and started.
        connectingImage.setBackgroundResource(R.drawable.connecting_anim);
        AnimationDrawable frameAnimation = (AnimationDrawable) connectingImage.getBackground();
        frameAnimation.start();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnJoinGroupFragmentListener; any other activity
            // fails here with a ClassCastException.
            listener = (OnJoinGroupFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void setupBackButton() {
        // The button is looked up in the activity's layout, not in this fragment's view, so
        // nothing is wired when the activity has no such button.
        RelativeLayout backButton = (RelativeLayout) getActivity().findViewById(R.id.btn_title_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling before stopping the scan lets a running connect thread leave its
                    // wait loop instead of rescanning or sending a request.
                    connectCancelled = true;
                    scanner.stopScan();
                    // The click can arrive after the fragment is detached, so finishing only
                    // happens while an activity is still attached.
                    if (getActivity() != null) {
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.animator.in_left_right, 0);
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupBackButton();
        // A device cannot act as a hotspot and join another one at the same time, so its own
        // hotspot is turned off and Wi-Fi is turned on before scanning.
        if (apHelper.isHotspotEnabled()) { // Disable current access point
            apHelper.enableHotspot(false);
        }
        if (wifiManager.isWifiEnabled() == false) {
            wifiManager.setWifiEnabled(true);
        }
        // Starts in the searching state, with the animation shown and the grid hidden, until a
        // matching network turns up.
        findDevicesLayout.setVisibility(View.VISIBLE);
        foundApLayout.setVisibility(View.GONE);
        scanner.startScan();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onWifiScanCompleted(List<ScanResult> scanResults) {
        Logger.info("onWifiScanCompleted");
        accessPoints = new ArrayList<>();
        boolean foundAp = false;
        // A scan that finishes after detach is dropped, and no rescan is started.
        if (getActivity() == null) {
            return;
        } else if (scanResults == null) {
            Logger.info("Scan Wi-Fi results is empty ???");
        } else {
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);
                Logger.info("SSID: " + scanResult.SSID + ", BSSID: " + scanResult.BSSID);
                // Quotes are stripped before the prefix test because a scanned SSID may carry
                // surrounding quotes. Two results with the same SSID, for example one network seen
                // from two BSSIDs, each add a separate entry.
                if (scanResult.SSID != null && StorageUtils.removeQuotes(scanResult.SSID).startsWith("ADLDD-")) {
                    Logger.debug("Found our Wi-Fi hotspot: " + scanResult.SSID);
                    foundAp = true;
                    // Each match becomes an open network with no key management, and it is added
                    // to and saved in the system's saved networks so connectToHotspot can find its
                    // id later.
                    WifiConfiguration config = new WifiConfiguration();
                    config.SSID = StorageUtils.addQuotes(scanResult.SSID);
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    int networkId = wifiManager.addNetwork(config);
                    Logger.info("Add network successfully, res " + networkId);
                    Logger.info("save network conf? " + wifiManager.saveConfiguration());
                    WifiNetwork network = new WifiNetwork();
                    // The SSID is unquoted again before WifiNetwork derives the display name,
                    // while the stored config keeps the quoted form.
                    network.setSsid(WifiNetwork.extractNameFromSsid(StorageUtils.removeQuotes(config.SSID)));
                    network.setConfig(config);
                    accessPoints.add(network);
                }
            }
        }

        // When nothing matches, a new scan starts right away, so scanning repeats until a network
        // is found or stopScan is called.
        if(foundAp) {
            showApList();
        } else {
            scanner.startScan();
        }
    }

    private void showApList() {
        Logger.info("Show our Wi-Fi Access Point list");
        // The grid listener and adapter are set here, not in onCreateView, so the grid stays empty
        // until the first match.
        apAdapter.setItems(accessPoints);
        findDevicesLayout.setVisibility(View.GONE);
        foundApLayout.setVisibility(View.VISIBLE);
        foundApGrid.setOnItemClickListener(this);
        foundApGrid.setAdapter(apAdapter);
    }

    private void connectToHotspot(final WifiConfiguration config) {
        Logger.info("Try connect to our Wi-Fi hotspot now, SSID: " + config.SSID);


        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The id comes from the saved networks, matched on the quoted, unchanged and
                // unquoted forms of the SSID, because saved SSIDs may or may not carry quotes.
                int networkId = -1;
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                if (configuredNetworks != null) {
                    for (int i = 0; i < configuredNetworks.size(); i++) {
                        WifiConfiguration wc = configuredNetworks.get(i);
                        if (wc != null && wc.SSID != null && (wc.SSID.equals(StorageUtils.addQuotes(config.SSID)) || wc.SSID.equals(config.SSID)
                                || wc.SSID.equals(StorageUtils.removeQuotes(config.SSID)))) {
                            networkId = wc.networkId;
                            break;
                        }
                    }
                }
                if(networkId != -1) {
                    Logger.debug("enableNetwork: " + networkId + " : " + wifiManager.enableNetwork(networkId, true));
                } else {
                    scanner.startScan();
                    return;
                }
                connectCancelled = false;
                // The pre-decrement makes at most 69 passes of about one second each. The loop
                // ends with remainingTries at 0 only on timeout, and a break leaves it above 0.
                int remainingTries = 70;
                while (--remainingTries > 0 && !connectCancelled) {
                    // Both the connection info and the DHCP info must report a non-zero address
                    // before the SSID is checked.
                    if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0 && wifiManager.getDhcpInfo() != null && wifiManager.getDhcpInfo().ipAddress != 0) {

                        Logger.debug("IP:" + ((wifiManager.getDhcpInfo().ipAddress & 0xFF000000) >> 24) + "." + ((wifiManager.getDhcpInfo().ipAddress & 0x00FF0000) >> 16) + "." + ((wifiManager.getDhcpInfo().ipAddress & 0x0000FF00) >> 8) + "." + (wifiManager.getDhcpInfo().ipAddress & 0x000000FF));

                        Logger.debug("SV:" + ((wifiManager.getDhcpInfo().serverAddress & 0xFF000000) >> 24) + "." + ((wifiManager.getDhcpInfo().serverAddress & 0x00FF0000) >> 16) + "." + ((wifiManager.getDhcpInfo().serverAddress & 0x0000FF00) >> 8) + "." + (wifiManager.getDhcpInfo().serverAddress & 0x000000FF));
                        // An address alone is not enough, since the device may have joined another
                        // saved network; a wrong SSID triggers enableNetwork again and the loop
                        // keeps waiting.
                        String connSSID = wifiManager.getConnectionInfo().getSSID();
                        // Check that we connect to correct access point

                        if (connSSID != null && (connSSID.equals(StorageUtils.addQuotes(config.SSID)) || connSSID.equals(config.SSID)
                                || connSSID.equals(StorageUtils.removeQuotes(config.SSID)))) {
                            break;
                        } else {
                            Logger.debug("Connected to unexpected network -> try to enable expected network");
                            Logger.debug("enableNetwork: " + networkId + " : " + wifiManager.enableNetwork(networkId, true));
                        }

                    }
                    Logger.debug("Connected but don't have any IP yet..., Wi-Fi enabled ??? " + wifiManager.isWifiEnabled());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Every tenth pass, when remainingTries is 60, 50, down to 10, enableNetwork
                    // is called again in case the first attempt was dropped.
                    if (remainingTries % 10 == 0) {
                        Logger.info(remainingTries + " seconds remaining, try to reconnect to Wi-Fi AP now");
                        Logger.debug("EnableNetwork: " + networkId + " : " + wifiManager.enableNetwork(networkId, true));
                    }
                }

                // The cancel flag is checked before the timeout, so a cancelled attempt returns
                // without starting a new scan.
                if (connectCancelled) {
                    return;
                } else if (remainingTries == 0) {
                    // Not connected to the group in time: search again, so the user can pick a group again
                    scanner.startScan();
                    return;
                }

                if (getActivity() == null) {
                    Logger.info("GET ACTIVITY IN JOINGROUP NULL");
                } else {
                    boolean addPeerSent = false;
                    // This outer loop has no pass limit: while the Wi-Fi network info is null it
                    // sleeps one second and tries again.
                    while (!addPeerSent) {
                        NetworkInfo wifiInfo = ((ConnectivityManager) AppController.instance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (wifiInfo == null) {
                            Logger.info("WiFiInfo null or not connected yet....");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else {
                            // It allows up to 30 checks of about 500 ms each, roughly 15 seconds,
                            // for a network id and a local IP before giving up on this attempt.
                            int loopCounter = 30;
                            while (loopCounter > 0) {
                                // A network id of -1 means the device is not yet associated with
                                // any saved network.
                                if (wifiManager.getConnectionInfo().getNetworkId() == -1) {
                                    Logger.info("Network ID : " + wifiManager.getConnectionInfo().getNetworkId());
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    Logger.debug("Got the correct BSSID. IP: " + wifiManager.getDhcpInfo().ipAddress + "\n. Gateway IP: " + wifiManager.getDhcpInfo().gateway);
                                    if (wifiManager.getConnectionInfo().getIpAddress() != 0 && wifiManager.getDhcpInfo().ipAddress != 0) {
                                        String localIp = StorageUtils.getWifiIpAddress(AppController.instance.getApplicationContext());
                                        if (localIp != null) {
                                            // The add-peer request is sent only once a local Wi-Fi
                                            // address can be read, and the break keeps loopCounter
                                            // above 0 so no rescan follows.
                                            sendAddPeerRequest();
                                            onConnectSucceeded();
                                            break;
                                        } else {
                                            Logger.debug("Connected to hotspot but IP is not valid yet.");
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        Logger.debug("Connected but don't have any IP yet...");
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                --loopCounter;
                            }
                            // This is set after the inner loop whether or not a request was sent,
                            // so the outer loop ends here. A rescan happens only when all 30
                            // checks ran out and the user did not cancel.
                            addPeerSent = true;
                            if (loopCounter == 0 && !connectCancelled) {
                                // No address from the group's network: search again, so the user can pick a group again
                                scanner.startScan();
                            }
                        }

                    }

                }

            }
        };

        // The waits sleep for seconds at a time, so they run on a new thread and not on the UI
        // thread.
        new Thread(runnable).start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a running connect thread at its next check and halts the scan loop while the
        // fragment is not visible.
        connectCancelled = true;
        scanner.stopScan();
    }

    private void onConnectSucceeded() {
        Logger.info("Connect succeeded.");
    }

    private void sendAddPeerRequest() {
        // The host is taken to be the Wi-Fi gateway, since the device that runs the hotspot is the
        // gateway of the network just joined.
        String hostIp = StorageUtils.getGatewayAddress(AppController.instance.getApplicationContext());
        Logger.info("save host peer, ip " + hostIp);
        final Peer hostPeer = new Peer(hostIp, 8080, "HostPeer", "HostTempId");
        FutureCallback<String> callback = new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                handleResponse(e, result);
            }

            public void handleResponse(Exception e, String result) {
                if (e == null) {
                    Gson gson = new Gson();
                    // The reply body is Base64-decoded before it is parsed as JSON into
                    // AddPeerResponse.
                    result = StorageUtils.base64Decode(result);
                    try {
                        AddPeerResponse response = gson.fromJson(result, AddPeerResponse.class);
                        Logger.info("Add peer to hotspot succeeded." + gson.toJson(response));
                        // Only code 200 changes state; any other code is logged and ignored, with
                        // no retry.
                        if(response.getCode() == 200) {
                            TransferStats.incrementConnectionCount();

                            hostPeer.setName(response.getName());
                            hostPeer.setId(response.getId());
                            // Each peer the host reports is registered with PeerManager before the
                            // host itself is set, and then AppController is told about the link
                            // between this device and the host.
                            for(int i=0;i<response.getPeers().length;i++) {
                                PeerManager.getInstance().addPeer(response.getPeers()[i].toPeer(), false);
                            }
                            PeerManager.getInstance().setHost(hostPeer);

                            AppController.instance.onPeerUpdated(Peer.fromLocalDevice(), hostPeer);
                            // Closing the activity ends the join flow after a successful join,
                            // provided the fragment is still attached.
                            if(getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    } catch (JsonSyntaxException jse) {
                        jse.printStackTrace();
                    }

                } else {
                    Logger.info("Add peer error.");
                    e.printStackTrace();

                    //retry to add peer
                    try {
                        // On a failed request the gateway address is read again after 1.5 seconds
                        // and the request is resent with this same callback, so failures repeat
                        // the retry with no limit.
                        Thread.sleep(1500);
                        Logger.info("Retry add peer");
                        String hostIp = StorageUtils.getGatewayAddress(AppController.instance.getApplicationContext());
                        Logger.info("save host peer, ip " + hostIp);
                        hostPeer.setIp(hostIp);
                        Peer.fromLocalDevice().sendAddPeerRequest(hostPeer, this);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                }
            }

        };

        Logger.info("Sending add peer request");
        Peer.fromLocalDevice().sendAddPeerRequest(hostPeer, callback);
    }

    /**
     * Declares the contract the host activity must meet, which onAttach checks with a cast.
     */
    public interface OnJoinGroupFragmentListener {

        void onConnectDevice();


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.info("On wifi hotspot clicked");
        // Switches back to the searching animation while the connect thread works, and a later
        // rescan shows the grid again.
        findDevicesLayout.setVisibility(View.VISIBLE);
        foundApLayout.setVisibility(View.GONE);
        WifiNetwork selectedNetwork = (WifiNetwork) apAdapter.getItem(position);
        // Entries without a configuration are ignored, so tapping them does nothing beyond
        // switching the view.
        if (selectedNetwork != null && selectedNetwork.getConfig() != null) {
            connectToHotspot(selectedNetwork.getConfig());
        }
    }
}
