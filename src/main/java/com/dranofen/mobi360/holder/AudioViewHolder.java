/*
 * Caches one audio row's views (icon, title, artist, size and selection checkbox) so a
 * RecyclerView adapter can bind a track to a recycled row without repeated findViewById lookups.
 */
package com.dranofen.mobi360.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobitool.mobi360.R;

public class AudioViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView icon;
    public TextView name, size, artist;
    public CheckBox checkBox;

    public AudioViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        icon = itemView.findViewById(R.id.audio_icon);
        artist = itemView.findViewById(R.id.audio_artist);
        name = itemView.findViewById(R.id.audio_name);
        size = itemView.findViewById(R.id.audio_size);
        checkBox = itemView.findViewById(R.id.audio_cb);
    }
}
