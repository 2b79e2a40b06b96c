/*
 * Passes on the news that a contact file was received, which arrives as a broadcast on the app's
 * LocalBroadcastManager. It hands the file path and sender to the OnContactReceiver given at
 * construction. The same inner receiver is added by register and removed by unregister, so the two
 * calls should be paired.
 */
package com.dranofen.mobi360.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dranofen.mobi360.AppController;

public class ContactReceiver {
    public interface OnContactReceiver {
        void OnContactReceived(String filePath, String sender);
    }

    private OnContactReceiver listener;

    public ContactReceiver(OnContactReceiver listener) {
        this.listener = listener;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The file path is read under an extra key that differs from the ones the call-log and
            // SMS receivers use, so senders must use this exact name. A listener that is null
            // makes the broadcast a no-op.
            if (intent.getAction().equalsIgnoreCase("com.dranofen.com.dranofen.mobi360.CONTACT_RECEIVED")) {
                String vcardFilePath = intent.getStringExtra("com.dranofen.mobi360.activity.extra_string_file_path");
                String importedDevice = intent.getStringExtra("sender");
                if (listener != null) {
                    listener.OnContactReceived(vcardFilePath, importedDevice);
                }
            }
        }
    };

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dranofen.com.dranofen.mobi360.CONTACT_RECEIVED");
        AppController.localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    public void unregister() {
        AppController.localBroadcastManager.unregisterReceiver(receiver);
    }

}
