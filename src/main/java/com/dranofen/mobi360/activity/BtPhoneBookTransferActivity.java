package com.dranofen.mobi360.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dranofen.mobi360.fragment.BluetoothStartFragment;

/**
 * Hosts the Bluetooth phone book transfer: BluetoothStartFragment, then BluetoothDiscoveryFragment,
 * then BluetoothContactFragment, one at a time in the content area.
 */
public class BtPhoneBookTransferActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the fragment manager restores the shown fragment.
        if (savedInstanceState == null) {
            showFragment(new BluetoothStartFragment(), false);
        }
    }

    /**
     * Replaces the shown fragment. With addToBackStack, goBack returns to the one replaced.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Returns to the previous fragment, or finishes when there is none.
     */
    public void goBack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            finish();
        }
    }
}
