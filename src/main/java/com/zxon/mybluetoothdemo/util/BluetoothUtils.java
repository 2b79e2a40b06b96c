package com.zxon.mybluetoothdemo.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

/**
 * Looks up the device's Bluetooth adapter.
 */
public class BluetoothUtils {

    /**
     * Returns null when the device has no Bluetooth. BluetoothManager exists from API 18; older
     * systems only have the default adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return manager != null ? manager.getAdapter() : null;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothAvailable(Context context) {
        return getBluetoothAdapter(context) != null;
    }
}
