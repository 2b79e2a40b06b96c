/*
 * Opening screen of the Bluetooth transfer flow: Continue pushes the discovery screen through
 * BtPhoneBookTransferActivity.showFragment, and Back calls that activity's goBack, so the host
 * must be that activity.
 */
package com.dranofen.mobi360.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.activity.BtPhoneBookTransferActivity;

public class BluetoothStartFragment extends Fragment {

    private TextView continueButton;
    private RelativeLayout backLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bt_start, container, false);
        continueButton = view.findViewById(R.id.btn_bt_continue);
        backLayout = view.findViewById(R.id.btn_title_back);
        setupContinueButton();
        return view;
    }

    /**
     * Continue does nothing when the fragment has no activity; otherwise it passes true to
     * showFragment along with a new discovery screen.
     */
    private void setupContinueButton() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    BluetoothDiscoveryFragment fragment = new BluetoothDiscoveryFragment();
                    ((BtPhoneBookTransferActivity) getActivity()).showFragment(fragment, true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackButton();
    }

    /**
     * Called from onResume, after onCreateView has bound backLayout; the null check skips the
     * setup when the layout has no back view.
     */
    public void setupBackButton() {
        if(backLayout != null) {
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BtPhoneBookTransferActivity)getActivity()).goBack();
                }
            });
        }
    }

}
