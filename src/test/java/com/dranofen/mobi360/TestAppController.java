package com.dranofen.mobi360;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app on the tests' phone: AppController with the phone's external storage mounted and an Android id,
 * as on a real phone (Robolectric's default has neither: the app would fall back to the host's /cache, and
 * its hotspot name and QR code would carry no id).
 * robolectric.properties names it as the application.
 */
public class TestAppController extends AppController {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
