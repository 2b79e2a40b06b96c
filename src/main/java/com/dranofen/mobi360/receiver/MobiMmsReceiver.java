/*
 * Broadcast receiver that only logs the action of each intent it gets and does nothing further
 * with it.
 */
package com.dranofen.mobi360.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranofen.mobi360.util.Logger;

public class MobiMmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("MobiMmsReceiver action: " + intent.getAction());
    }
}
