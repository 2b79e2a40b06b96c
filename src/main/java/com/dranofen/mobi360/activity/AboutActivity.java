/*
 * Fills the about screen's two text views from AppController: the app name followed by a space and
 * the version name, and the version display formatted into the about_version_text string.
 */
package com.dranofen.mobi360.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;

/**
 * Shows the app's name with its version, and the version line with the trial state.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        bindBackButton();

        TextView appNameText = (TextView) findViewById(R.id.about_app_name);
        TextView versionText = (TextView) findViewById(R.id.about_version);

        appNameText.setText(getString(R.string.app_name) + " " + AppController.instance.getVersionName());
        // The version display is passed as the format argument of about_version_text, so that
        // string resource supplies the surrounding wording.
        versionText.setText(getString(R.string.about_version_text, AppController.instance.getVersionDisplay()));
    }
}
