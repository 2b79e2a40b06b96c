/*
 * Settings screen that shows the device name, opens the profile screen, clears the transfer record
 * database and stores the sound_when_received flag. The name is set again in onResume, so a change
 * made in ProfileActivity shows on return.
 */
package com.dranofen.mobi360.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.RecordDatabase;

public class SettingsActivity extends BaseActivity {
    private LinearLayout nameSetLayer, clearHistoryLayer;
    private TextView nicknameText;
    private ImageView avatarImage;
    private CheckBox soundSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_aliyun);
        bindBackButton();

        // initViews must run first, because setupListeners uses the views it looks up.
        initViews();
        setupListeners();
    }

    private void initViews() {
        nicknameText = (TextView) findViewById(R.id.my_nickname_tv);
        nameSetLayer = (LinearLayout) findViewById(R.id.nameset_layer);
        avatarImage = (ImageView) findViewById(R.id.connected_friend_avatar_iv);
        clearHistoryLayer = (LinearLayout) findViewById(R.id.clear_history_layer);
        soundSwitch = (CheckBox) findViewById(R.id.sound_switch);
        // The switch starts unchecked when the key has never been saved.
        boolean soundWhenReceived = AppController.deviceSettings.getBoolean("sound_when_received", false);
        soundSwitch.setChecked(soundWhenReceived);
    }

    @Override
    protected void onResume() {
        super.onResume();
        nicknameText.setText(AppController.deviceSettings.getDeviceName());
    }

    private void setupListeners() {
        // onResume runs after onCreate and sets the same text again.
        nicknameText.setText(AppController.deviceSettings.getDeviceName());
        nameSetLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
                startActivity(intent);
                // An enter animation of 0 means none; only the exit animation plays.
                overridePendingTransition(0, R.anim.out_right_left);
            }
        });

        clearHistoryLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wipes every stored record at once, with no confirmation step; the toast only
                // reports it.
                RecordDatabase.getInstance().reset();
                Toast.makeText(SettingsActivity.this,
                        getString(R.string.records_cleared), Toast.LENGTH_SHORT).show();
            }
        });

        // The listener is attached after setChecked in initViews, so the initial state is not
        // written back to the settings.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController.deviceSettings.setValue("sound_when_received", isChecked);
            }
        });
    }
}
