/*
 * Caches one video row's thumbnail, name, duration, size and selection checkbox views so a
 * RecyclerView adapter can rebind them cheaply when the row is recycled.
 */
package com.dranofen.mobi360.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobitool.mobi360.R;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView icon;
    public TextView name, duration, size;
    public CheckBox checkBox;

    public VideoViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        icon = itemView.findViewById(R.id.video_icon_item);
        name = itemView.findViewById(R.id.video_name);
        duration = itemView.findViewById(R.id.video_duration_item);
        size = itemView.findViewById(R.id.video_size);
        checkBox = itemView.findViewById(R.id.video_cb);
    }
}
