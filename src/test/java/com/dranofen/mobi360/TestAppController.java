package com.dranofen.mobi360;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app on the tests' phone: AppController with the phone's external storage mounted, as on a real phone
 * (Robolectric's default has none, and the app would then fall back to the host's /cache).
 * robolectric.properties names it as the application.
 */
public class TestAppController extends AppController {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
