/*
 * Callback that delivers the Bluetooth device the user picked.
 */
package com.dranofen.mobi360.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceSelectListener {
    void onBluetoothDeviceSelected(BluetoothDevice device);
}
