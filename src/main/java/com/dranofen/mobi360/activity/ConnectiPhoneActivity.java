package com.dranofen.mobi360.activity;

import android.app.Fragment;

import com.dranofen.mobi360.fragment.HotspotQrFragment;

/**
 * The drawer's iPhone entry: opens straight on the QR code that an iPhone scans to join the group
 * this phone hosts. Closing the group leads to the choices of DeviceCommActivity.
 */
public class ConnectiPhoneActivity extends DeviceCommActivity {

    @Override
    protected Fragment createFirstFragment() {
        return new HotspotQrFragment();
    }
}
