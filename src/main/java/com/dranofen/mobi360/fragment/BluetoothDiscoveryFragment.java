/*
 * Lists Bluetooth devices to pick from: paired devices from the adapter first, then unpaired ones
 * found by discovery. Picking one opens BluetoothContactFragment for that device. The devices list
 * is shared by loadBondedDevices and the broadcast receiver, and after each change it is handed to
 * the RecyclerView adapter again. The receiver is registered and a scan started in each onResume,
 * and both are undone in onPause, so scanning runs only while the screen is in front.
 */
package com.dranofen.mobi360.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.activity.BtPhoneBookTransferActivity;
import com.dranofen.mobi360.adapter.BluetoothDeviceAdapter;
import com.dranofen.mobi360.interfaces.BluetoothDeviceSelectListener;
import com.dranofen.mobi360.util.Logger;
import com.zxon.mybluetoothdemo.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDiscoveryFragment extends Fragment implements BluetoothDeviceSelectListener {

    private RecyclerView deviceList;
    private BluetoothDeviceAdapter adapter;
    /**
     * Holds paired devices followed by unpaired devices found by discovery, with no two entries
     * sharing an address.
     */
    private List<BluetoothDevice> devices;
    private BluetoothAdapter bluetoothAdapter;
    private TextView searchButton;
    private ProgressBar searchProgress;
    private RelativeLayout backLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        devices = new ArrayList<>();
        adapter = new BluetoothDeviceAdapter(getActivity().getApplicationContext(), this);
        bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bt_discovery, container, false);
        backLayout = view.findViewById(R.id.btn_title_back);
        deviceList = view.findViewById(R.id.list_device_discovered);
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceList.setAdapter(adapter);
        searchButton = view.findViewById(R.id.btn_search_devices);
        searchProgress = view.findViewById(R.id.searching_progress);
        setupSearchButton();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackButton();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(discoveryReceiver, filter);
        loadBondedDevices();
        startDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelDiscovery();
        getActivity().unregisterReceiver(discoveryReceiver);
    }

    public void setupBackButton() {
        if(backLayout != null) {
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BtPhoneBookTransferActivity)getActivity()).goBack();
                }
            });
        }
    }

    private void setupSearchButton() {
        if(searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadBondedDevices();
                    startDiscovery();
                }
            });
        }
    }

    /**
     * Devices match by address, ignoring case. A match is replaced in place, so list order stays
     * stable, and a new address is appended. Example: a device seen twice during one scan keeps
     * its first position.
     */
    private synchronized void addOrUpdateDevice(BluetoothDevice device) {
        if(device != null) {
            boolean found = false;
            int pos = -1;
            for(int i = 0 ; i < devices.size() ; i ++) {
                BluetoothDevice dev = devices.get(i);
                if(device.getAddress().equalsIgnoreCase(dev.getAddress())) {
                    found = true;
                    pos = i;
                    break;
                }
            }
            if(found) {
                devices.set(pos, device);
            } else {
                devices.add(device);
            }
        }
    }

    /**
     * The list is cleared only when at least one paired device exists, which also drops unpaired
     * devices found earlier until the next scan finds them again. With no paired devices the old
     * list and adapter stay as they were.
     */
    private void loadBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if(pairedDevices.size() > 0) {
            devices.clear();
            for(BluetoothDevice btDevice : pairedDevices) {
                Logger.debug("Found paired device: " + btDevice.getName() + ", " + btDevice.getAddress());
                devices.add(btDevice);
            }
            adapter.setDevices(devices);
        } else {
            Logger.debug("No paired device found");
        }
    }

    private void cancelDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    private void startDiscovery() {
        Logger.debug("BT do discovery");
        searchButton.setVisibility(View.GONE);
        searchProgress.setVisibility(View.VISIBLE);
        // Any discovery already running is cancelled first so a fresh scan starts. The search
        // button stays hidden until DISCOVERY_FINISHED arrives, or comes back at once when the
        // scan cannot start (Bluetooth off), since no broadcast will come.
        cancelDiscovery();
        if(!bluetoothAdapter.startDiscovery()) {
            searchButton.setVisibility(View.VISIBLE);
            searchProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * shows the search button again when discovery is finished
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are already listed by loadBondedDevices, so discovery adds only
                // unpaired ones.
                if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Logger.debug("Found BT device: name " + device.getName() + ", address " + device.getAddress());
                    addOrUpdateDevice(device);
                    adapter.setDevices(devices);
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.debug("Bluetooth on action discovery finished");
                // Shows the search button again so the user can start another scan.
                searchButton.setVisibility(View.VISIBLE);
                searchProgress.setVisibility(View.INVISIBLE);
            } else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Logger.debug("Bluetooth on action discovery started");
            }
        }
    };

    /**
     * Discovery is stopped before the contact screen connects, because a scan that keeps running
     * slows Bluetooth connections. The host must be a BtPhoneBookTransferActivity for the cast on
     * the next lines.
     */
    @Override
    public void onBluetoothDeviceSelected(BluetoothDevice device) {
        if(device != null) {
            cancelDiscovery();
            Logger.debug("On Bluetooth device selected: " + device.getName() + ", " + device.getAddress() + ", " + device.getBondState());
            if(getActivity() != null) {
                BluetoothContactFragment fragment = new BluetoothContactFragment();
                fragment.setDevice(device);
                ((BtPhoneBookTransferActivity)getActivity()).showFragment(fragment, true);
            }
        } else {
            Logger.error("On Bluetooth device selected, device is null");
        }

    }
}
