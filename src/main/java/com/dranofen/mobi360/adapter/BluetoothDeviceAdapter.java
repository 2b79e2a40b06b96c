/*
 * Shows Bluetooth devices in a RecyclerView, one row per device with its name and a paired or
 * unpaired label, and passes a tapped row's device to the listener. setDevices replaces the list
 * under the write lock and then redraws, while the count and row binding read it under the read
 * lock, so a read never sees the list halfway through a swap.
 */
package com.dranofen.mobi360.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.holder.BluetoothDeviceViewHolder;
import com.dranofen.mobi360.interfaces.BluetoothDeviceSelectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter {

    /**
     * Fair mode: waiting threads get the lock roughly in the order they asked for it.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

	private Context context;
    private List<BluetoothDevice> devices;
    private BluetoothDeviceSelectListener listener;
	public BluetoothDeviceAdapter(Context context, BluetoothDeviceSelectListener listener) {
		this.context = context;
        this.listener = listener;
        this.devices = new ArrayList<>();
	}

    public void setDevices(List<BluetoothDevice> devices) {
        lock.writeLock().lock();
        try {
            this.devices.clear();
            if (devices != null) {
                // The list is copied, so later changes to the caller's list do not reach the
                // adapter; a null argument leaves the cleared list, which gives zero rows.
                this.devices = new ArrayList<>(devices);
            }
        } finally {
            lock.writeLock().unlock();
        }
        notifyDataSetChanged();
    }

	@Override
	public int getItemCount() {
        lock.readLock().lock();
        try {
            return devices != null ? devices.size() : 0;
        } finally {
            lock.readLock().unlock();
        }
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createDeviceViewHolder(parent, type);
    }

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDeviceView((BluetoothDeviceViewHolder) holder, position);
	}

    public BluetoothDeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bt_device_item, parent, false);
        return new BluetoothDeviceViewHolder(view);
    }

    public void bindDeviceView(BluetoothDeviceViewHolder bdHolder, int position) {
        lock.readLock().lock();
        final BluetoothDevice device;
        try {
            // Only the lookup is locked, and binding then uses the captured device; the position
            // comes from RecyclerView and must be below the current size.
            device = devices.get(position);
        } finally {
            lock.readLock().unlock();
        }
        if (device != null) {
            bdHolder.deviceName.setText(device.getName());

            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                bdHolder.pairStatus.setText(context.getString(R.string.bt_status_paired));
            } else {
                bdHolder.pairStatus.setText(context.getString(R.string.bt_status_unpaired));
            }

            // The listener set here replaces any left from the holder's earlier binding, so a
            // recycled row reports the device it now shows.
            bdHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onBluetoothDeviceSelected(device);
                    }
                }
            });
        }
    }

}
