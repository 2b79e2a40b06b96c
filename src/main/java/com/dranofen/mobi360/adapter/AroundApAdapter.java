/*
 * Shows nearby Wi-Fi networks in a list, one row per network with its SSID. The caller passes the
 * list to setItems and then refreshes the view, because setItems notifies no observers. getCount
 * and getItem treat a null list as empty.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatro.data.model.WifiNetwork;
import com.mobitool.mobi360.R;

import java.util.List;

public class AroundApAdapter extends BaseAdapter {
    private Context context;
    private List<WifiNetwork> items;
    private LayoutInflater inflater;

    public AroundApAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<WifiNetwork> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The list only calls getView for positions below getCount, so items is non-null here. A
        // new row is inflated on every call, and only the name text is filled in.
        WifiNetwork network = items.get(position);
        convertView = inflater.inflate(R.layout.around_ap_list_item, parent, false);
        TextView nameTv =(TextView)convertView.findViewById(R.id.around_ap_name_tv_1);
        nameTv.setText(network.getSsid());

        return convertView;
    }
}
