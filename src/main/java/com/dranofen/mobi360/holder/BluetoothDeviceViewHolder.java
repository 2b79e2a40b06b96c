/*
 * Keeps the name and pairing-status text views of one Bluetooth device row in a RecyclerView,
 * found once when the row is created.
 */
package com.dranofen.mobi360.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mobitool.mobi360.R;

public class BluetoothDeviceViewHolder extends RecyclerView.ViewHolder{
    public View rootView;
    public TextView pairStatus, deviceName;

    public BluetoothDeviceViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        deviceName = itemView.findViewById(R.id.text_bt_device_name);
        pairStatus = itemView.findViewById(R.id.text_bt_pair_status);
    }
}
