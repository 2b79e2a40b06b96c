/*
 * Lists the local device followed by the peers known to PeerManager, each shown with the same
 * avatar and its name. loadDevices copies the peers into an array at construction and again
 * whenever it is called. getCount and getView read only that array, so new peers appear only after
 * loadDevices runs and the view is refreshed.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.peer.Peer;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.util.Logger;

import java.util.HashMap;

public class FriendListAdapter extends BaseAdapter {

    private Context context;
    private Peer[] devices;

    public FriendListAdapter(Context context) {
        this.context = context;
        loadDevices();
    }

    public void loadDevices() {
        HashMap<String, Peer> peers = PeerManager.getInstance().getPeers();
        Logger.info("Load data: " + peers.size());
        // Sized for every map entry plus the local device, so a map of 3 peers gives 4 slots.
        devices = new Peer[peers.size() + 1]; // slot 0 holds the local device
        devices[0] = Peer.fromLocalDevice();

        int count = 1; // peers start after the local device
        for (String addr : peers.keySet()) {
            Peer peer = peers.get(addr);
            // A null value is skipped and leaves a null slot at the end of the array. getCount
            // still counts that slot, and getView shows it with an empty name.
            if (peer != null) {
                if (count < devices.length) {
                    devices[count++] = peer;
                } else {
                    Logger.error("Index out of bound error, length: " + devices.length + ", index: " + count);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return devices.length;
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    public Peer getDevice(int position) {
        return devices[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.friend_list_item, null);
            holder = new FriendHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_imgview);
            holder.name = (TextView) convertView.findViewById(R.id.device_name_tv);

            convertView.setTag(holder);
        } else {
            holder = (FriendHolder) convertView.getTag();
        }

        Peer peer = devices[position];
        // Every row, the local device's included, gets the same bundled avatar.
        Glide.with(context)
                .load(Integer.valueOf(R.drawable.easytransfer_avatar_oneself))
                .fitCenter().into(holder.avatar);
        if (peer != null) {
            holder.name.setText(peer.getName());
        } else {
            holder.name.setText("");
        }

        // The selected state lets the TextView scroll a long name as a marquee, if its layout
        // enables one.
        holder.name.setSelected(true);
        return convertView;
    }

    static class FriendHolder {
        ImageView avatar;
        TextView name;
    }
}
