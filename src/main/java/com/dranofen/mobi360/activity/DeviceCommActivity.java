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
 * joining scans a group's QR code (ScanQrCodeFragment, which needs a connected Wi-Fi), and the
 * iPhone choice shows the QR code for an iPhone to scan.
 */
public class DeviceCommActivity extends BaseActivity implements ConnectPhoneFragment.OnConnectPhoneFragmentListener,
        CreateGroupFragment.OnCreateGroupFragmentListener, JoinGroupFragment.OnJoinGroupFragmentListener {

    /**
     * Optional extra naming the screen to open on instead of the choices. The choices lead to the
     * QR code ways; a group on this phone's own hotspot without QR code, and the list of nearby
     * groups to join, open through this extra.
     */
    public static final String EXTRA_PAGE = "page";
    public static final String PAGE_CREATE_HOTSPOT = "create_hotspot";
    public static final String PAGE_JOIN_NEARBY = "join_nearby";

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
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        if (PAGE_CREATE_HOTSPOT.equals(page)) {
            return new CreateGroupFragment();
        } else if (PAGE_JOIN_NEARBY.equals(page)) {
            return new JoinGroupFragment();
        }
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
     * The create-group screens carry their own title bar, whose btn_title_back their own back
     * handling binds, so this activity's bar is hidden while they show.
     */
    private void updateTitleBar(Fragment fragment) {
        boolean ownTitleBar = fragment instanceof HotspotQrFragment || fragment instanceof CreateGroupFragment;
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
