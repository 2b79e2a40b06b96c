package com.dranofen.mobi360.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.fragment.ConnectPhoneFragment;
import com.dranofen.mobi360.fragment.CreateGroupFragment;
import com.dranofen.mobi360.fragment.HotspotQrFragment;
import com.dranofen.mobi360.fragment.JoinGroupFragment;
import com.dranofen.mobi360.fragment.ScanQrCodeFragment;
import com.dranofen.mobi360.util.Logger;

/**
 * Connects this phone with others. It opens on the three choices of ConnectPhoneFragment: creating
 * a group shows the QR code (HotspotQrFragment, on the current Wi-Fi or on a hotspot of its own),
 * joining scans a group's QR code (ScanQrCodeFragment, which needs a connected Wi-Fi; without one,
 * the dialog asking for a Wi-Fi leads to the list of nearby groups, JoinGroupFragment), and the
 * iPhone choice shows the QR code for an iPhone to scan.
 */
public class DeviceCommActivity extends BaseActivity implements ConnectPhoneFragment.OnConnectPhoneFragmentListener,
        CreateGroupFragment.OnCreateGroupFragmentListener, JoinGroupFragment.OnJoinGroupFragmentListener {

    private View titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_comm_activity);
        titleBar = findViewById(R.id.device_comm_title_bar);
        bindBackButton();

        // After a restart the fragment manager brings back the screen that was showing.
        if (savedInstanceState == null) {
            showFragment(createFirstFragment());
        } else {
            updateTitleBar(getFragmentManager().findFragmentById(R.id.device_comm_container));
        }
    }

    protected Fragment createFirstFragment() {
        return new ConnectPhoneFragment();
    }

    private void showFragment(Fragment fragment) {
        Logger.info("DeviceCommActivity shows " + fragment.getClass().getSimpleName());
        updateTitleBar(fragment);
        getFragmentManager().beginTransaction()
                .replace(R.id.device_comm_container, fragment)
                .commit();
    }

    /**
     * The create-group screen carries its own title bar, whose btn_title_back its own back
     * handling binds, so this activity's bar is hidden while it shows.
     */
    private void updateTitleBar(Fragment fragment) {
        boolean ownTitleBar = fragment instanceof HotspotQrFragment;
        titleBar.setVisibility(ownTitleBar ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreateGroup() {
        showFragment(new HotspotQrFragment());
    }

    @Override
    public void onJoinGroup() {
        showFragment(new ScanQrCodeFragment());
    }

    @Override
    public void onJoinNearbyGroup() {
        showFragment(new JoinGroupFragment());
    }

    @Override
    public void onConnectIphone() {
        // The iPhone joins by scanning this phone's QR code.
        showFragment(new HotspotQrFragment());
    }

    @Override
    public void onClientJoined() {
        // The group now shows on the main screen.
        Logger.info("Client joined the group");
        finish();
    }

    @Override
    public void onConnectionInterrupted() {
        // Closing the group returns to the choices.
        Logger.info("Group connection closed");
        showFragment(new ConnectPhoneFragment());
    }

    @Override
    public void onConnectDevice() {
        Logger.info("Connected to the group");
        finish();
    }
}
