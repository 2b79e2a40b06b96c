/*
 * Shows a list of TransferType features in a RecyclerView, where each row has a title from a
 * string resource and an icon that Picasso loads, and a tap on a row is passed to the listener set
 * with setListener. onCreateViewHolder and onBindViewHolder hand off to createItemHolder and
 * bindItemHolder, which inflate the row layout and fill a FeatureViewHolder from the item at that
 * position. setItems does not call notifyDataSetChanged, so rows already drawn stay as they are
 * until the caller notifies the adapter.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.TransferType;
import com.dranofen.mobi360.interfaces.OnAppFeatureItemClickListener;
import com.dranofen.mobi360.holder.FeatureViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AppFeatureAdapter extends RecyclerView.Adapter {

    /**
     * Starts as an empty list and can become null only when setItems(null) is called.
     */
    private List<TransferType> items;
    private Context context;
    private OnAppFeatureItemClickListener listener;

    public AppFeatureAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up. clear()
     * empties the previous list, which may be the list passed in an earlier call, unless that is
     * the list passed now or there was none.
     */
    public void setItems(List<TransferType> items) {
        if (this.items != null && this.items != items) {
            this.items.clear();
        }
        this.items = items;
    }

    public void setListener(OnAppFeatureItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemHolder((FeatureViewHolder) viewHolder, position);
    }

    public FeatureViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_feature_list_item, viewGroup, false);
        return new FeatureViewHolder(v);
    }

    public void bindItemHolder(FeatureViewHolder holder, int position) {
        // The item is captured as final, so a row's click listener reports the feature it was
        // bound with, even if the list changes later.
        final TransferType feature = items.get(position);
        holder.title.setText(feature.getTitleRes());
        Picasso.with(context)
                .load(feature.getIconRes())
                .noFade()
                .fit()
                .into(holder.icon);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so a listener set after binding
                // still gets clicks. With no listener the tap is ignored.
                if (listener != null) {
                    listener.onItemClick(feature);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list, from setItems(null), counts as zero rows, so bindItemHolder is never asked
        // for a position.
        return items != null ? items.size() : 0;
    }
}
