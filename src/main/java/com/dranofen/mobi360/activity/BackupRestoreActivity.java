package com.dranofen.mobi360.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.fragment.BackupRestoreFragment;
import com.dranofen.mobi360.util.Logger;

/**
 * Host of the backup and restore screens. It opens on BackupRestoreFragment, which swaps in
 * BackupFragment or RestoreFragment through showFragment. The title bar's btn_title_back is bound
 * by the fragment.
 */
public class BackupRestoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);

        // After a configuration change the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            showFragment(new BackupRestoreFragment(), false);
        }
    }

    /**
     * Replaces the fragment in the content area. With addToBackStack, Back returns to the
     * previous fragment instead of leaving the activity.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        Logger.debug("BackupRestoreActivity, show fragment: " + fragment.getClass().getSimpleName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.backup_restore_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
