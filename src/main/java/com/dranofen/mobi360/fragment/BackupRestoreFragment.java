/*
 * Shows a two-button menu that switches the host activity to the backup or the restore screen
 * through BackupRestoreActivity.showFragment. It also wires the activity's title back button to
 * close the activity. The host must be a BackupRestoreActivity, or the cast fails when a menu
 * button is clicked.
 */
package com.dranofen.mobi360.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.activity.BackupRestoreActivity;
import com.dranofen.mobi360.util.Logger;

public class BackupRestoreFragment extends Fragment {
    private TextView backupButton;
    private TextView restoreButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_backup_restore, container, false);
        backupButton = (TextView) view.findViewById(R.id.btn_backup);
        restoreButton = (TextView) view.findViewById(R.id.btn_restore);

        setupClickListeners();

        return view;
    }

    private void setupClickListeners() {
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBackupScreen();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRestoreScreen();
            }
        });
    }
    

    /**
     * The back button is looked up through getActivity() rather than this fragment's inflated
     * view, so it is bound on each start; the null check covers layouts without it.
     */
    @Override
    public void onStart() {
        super.onStart();
        setupBackButton();
    }

    public void setupBackButton(){
        RelativeLayout btnBack = (RelativeLayout) getActivity().findViewById(R.id.btn_title_back);
        if(btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the activity, then plays in_left_right as the enter animation with
                    // no exit animation.
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.animator.in_left_right, 0);
                }
            });
        }
    }
    
    private void openBackupScreen(){
        Logger.debug("BackupRestoreFragment, open backup screen...");
        // Checks attachment before the cast, so a click while detached does nothing; each click
        // builds a new BackupFragment.
        if(getActivity() != null){
            BackupFragment backupFragment = new BackupFragment();
            ((BackupRestoreActivity) getActivity()).showFragment(backupFragment, true);
        }
    }

    private void openRestoreScreen(){
        Logger.debug("BackupRestoreFragment, open restore screen...");
        // Same as openBackupScreen but builds a RestoreFragment.
        if(getActivity() != null){
            RestoreFragment restoreFragment = new RestoreFragment();
            ((BackupRestoreActivity) getActivity()).showFragment(restoreFragment, true);
        }
    }
}
