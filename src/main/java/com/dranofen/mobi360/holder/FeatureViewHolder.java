/*
 * Caches the root, icon and title views of one feature tile in a RecyclerView.
 */
package com.dranofen.mobi360.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobitool.mobi360.R;

public class FeatureViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView icon;
    public TextView title;

    public FeatureViewHolder(View itemView) {
        super(itemView);
        // rootView here is a child found by id inside the item layout, not itemView itself.
        rootView = itemView.findViewById(R.id.feature_item_root_view);
        icon = itemView.findViewById(R.id.img_feature);
        title = itemView.findViewById(R.id.text_feature_title);
    }
}
