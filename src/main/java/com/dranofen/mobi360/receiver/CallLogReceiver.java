/*
 * Passes on the news that a call log file was received, which arrives as a broadcast on the app's
 * LocalBroadcastManager. It hands the file path and sender to the OnCallLogReceiver given at
 * construction. register and unregister add and remove the same inner receiver, so each register
 * call needs a matching unregister.
 */
package com.dranofen.mobi360.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dranofen.mobi360.AppController;

public class CallLogReceiver {
    public interface OnCallLogReceiver {
        void OnCallLogReceived(String filePath, String sender);
    }

    private OnCallLogReceiver listener;

    public CallLogReceiver(OnCallLogReceiver listener) {
        this.listener = listener;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared without regard to case, and both extras are passed on exactly
            // as read, so either may be null if the sender left it out.
            if (intent.getAction().equalsIgnoreCase("com.dranofen.com.dranofen.mobi360.CALl_LOG_RECEIVED")) {
                String callLogFilePath = intent.getStringExtra("call_log_file_path");
                String importedDevice = intent.getStringExtra("sender");
                if (listener != null) {
                    listener.OnCallLogReceived(callLogFilePath, importedDevice);
                }
            }
        }
    };

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dranofen.com.dranofen.mobi360.CALl_LOG_RECEIVED");
        AppController.localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    public void unregister() {
        AppController.localBroadcastManager.unregisterReceiver(receiver);
    }
}
