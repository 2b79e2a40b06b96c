/*
 * Declares a service with no behaviour of its own; onBind throws, so binding to it is refused.
 */
package com.dranofen.mobi360.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MobiSmsSendService extends Service {

    public MobiSmsSendService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Disable binding

        throw null;
    }
}
