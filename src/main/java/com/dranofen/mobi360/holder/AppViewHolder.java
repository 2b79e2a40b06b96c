/*
 * Holds the icon, name and installation-status views of one app row in a RecyclerView, looked up
 * once by id so binding does not search the layout again.
 */
package com.dranofen.mobi360.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobitool.mobi360.R;

public class AppViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView icon;
    public TextView name, installationStatus;

    public AppViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        icon = itemView.findViewById(R.id.img_app_icon);
        name = itemView.findViewById(R.id.text_app_name);
        installationStatus = itemView.findViewById(R.id.text_installation_status);
    }
}
