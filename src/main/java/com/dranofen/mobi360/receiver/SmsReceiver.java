/*
 * Relays the local sms_received_action broadcast to an OnSmsReceiver, passing on the SMS file path
 * and sender extras. register and unregister add and remove the inner receiver on the app's
 * LocalBroadcastManager, so they should be called in pairs.
 */
package com.dranofen.mobi360.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.Logger;

public class SmsReceiver {
    public interface OnSmsReceiver {
        void OnSmsReceived(String filePath, String sender);
    }

    private OnSmsReceiver listener;
    public SmsReceiver(OnSmsReceiver listener) {
        this.listener = listener;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logging comes before the action check, so every delivered intent is logged, although
            // the filter set in register lets only this action through.
            Logger.info("Receive SMS imported broadcast");
            if (intent.getAction().equalsIgnoreCase("sms_received_action")) {
                String smsFilePath = intent.getStringExtra("sms_file_path");
                String importedDevice = intent.getStringExtra("sender");
                if (listener != null) {
                    listener.OnSmsReceived(smsFilePath, importedDevice);
                }
            }
        }
    };

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("sms_received_action");
        AppController.localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    public void unregister() {
        AppController.localBroadcastManager.unregisterReceiver(receiver);
    }
}
