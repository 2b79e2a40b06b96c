/*
 * Caches one contact row's photo, name, phone number, status and import checkbox views for a
 * RecyclerView adapter.
 */
package com.dranofen.mobi360.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobitool.mobi360.R;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    public CheckBox checkBox;
    public TextView name, phoneNumber, status;
    public ImageView photo;

    public ContactViewHolder(View itemView) {
        super(itemView);
        // Unlike the other holders, no root view field is kept, so callers reach the row through
        // itemView.
        bindViews(itemView);
    }

    private void bindViews(View itemView){
        photo = itemView.findViewById(R.id.photo_iv);
        name = itemView.findViewById(R.id.name_tv);
        phoneNumber = itemView.findViewById(R.id.phone_number_tv);
        status = itemView.findViewById(R.id.status_tv);
        checkBox = itemView.findViewById(R.id.import_cb);
    }
}
