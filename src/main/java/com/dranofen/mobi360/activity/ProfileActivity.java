/*
 * Shows the user's profile: how many transfers and connections there were, the total size
 * transferred, and a nickname the user can edit through a dialog. onCreate must look up the views
 * before filling them, because bindData writes to the fields bindViews sets. The nickname dialog
 * reports back through the NoticeDialogListener callbacks; a non-empty entry is saved to the
 * device settings and shown at once.
 */
package com.dranofen.mobi360.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.dialog.ChangeNicknameDialog;
import com.dranofen.mobi360.dialog.NoticeDialogListener;
import com.dranofen.mobi360.util.DeviceNames;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

public class ProfileActivity extends BaseActivity implements NoticeDialogListener{
	
	private TextView transferTimesView;
	private TextView transferPeoplesView;
	private TextView transferSizeView;
	private TextView nicknameView;
	private ImageView avatarView;
	private ImageView chooseAvatarButton;
	private ImageView changeNicknameButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_profile);
		
		this.bindBackButton();
		// Must run before bindData, which uses every view field set here.
		bindViews();
		bindData();
	}
	
	private void bindViews() {
		this.nicknameView = (TextView)findViewById(R.id.user_name);
		this.transferTimesView = (TextView)findViewById(R.id.transfered_times);
		this.transferSizeView = (TextView)findViewById(R.id.transfered_size);
		this.transferPeoplesView = (TextView)findViewById(R.id.transfered_peoples);
		this.avatarView = (ImageView)findViewById(R.id.my_avatar_iv);
		this.changeNicknameButton = (ImageView)findViewById(R.id.btn_change_nickname);
		this.chooseAvatarButton = (ImageView)findViewById(R.id.btn_choose_avatar);
	}
	
	private void bindData() {
		this.transferTimesView.setText("" + TransferStats.getTransferCount());
		this.transferPeoplesView.setText("" + TransferStats.getConnectionCount());
		
		String deviceName = DeviceNames.getDeviceName(AppController.instance);
		// With no stored nickname the capitalized device name is shown.
		nicknameView.setText(AppController.deviceSettings.getString("string_device_name", StorageUtils.capitalize(deviceName)));
		// Sent and received byte totals are added and shown as a single figure in MB.
		this.transferSizeView.setText(StorageUtils.formatSizeInUnit(TransferStats.getSentBytes() + TransferStats.getReceivedBytes(), "MB"));
		
		this.changeNicknameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileActivity.this.showNicknameDialog();
			}
		});
		
		this.chooseAvatarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProfileActivity.this.onAvatarClick();
			}
		});
	}
	
	private void showNicknameDialog() {
		String deviceName = DeviceNames.getDeviceName(AppController.instance);
		// Uses the same fallback as bindData, so the dialog opens with the name the screen already
		// shows.
		String deviceNickname = AppController.deviceSettings.getString("string_device_name", StorageUtils.capitalize(deviceName));
		DialogFragment nicknameDialog = ChangeNicknameDialog.newInstance(deviceNickname);
		nicknameDialog.show(getSupportFragmentManager(), "CHANGE_NICKNAME_DIALOG");
	}
	
	private void onAvatarClick() {
		
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The dialog's view must exist and contain the et_nickname field; this handler reads the
		// typed text straight from it.
		EditText nicknameEdit = (EditText)dialog.getView().findViewById(R.id.et_nickname);
		String newNickname = nicknameEdit.getText().toString();
		// An empty entry keeps the stored nickname unchanged.
		if (newNickname != null && !newNickname.isEmpty()) {
			AppController.deviceSettings.setDeviceName(newNickname);
			Logger.info("New nick name changed to: " + AppController.deviceSettings.getDeviceName());
			// The label is refreshed from the settings, so it shows the value that was actually
			// stored.
			nicknameView.setText(AppController.deviceSettings.getDeviceName());
			
		} else {
			Logger.info("New nick name is empty, dont need to save it");
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}
}
