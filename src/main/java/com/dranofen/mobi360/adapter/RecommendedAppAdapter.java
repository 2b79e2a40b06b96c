/*
 * Shows recommended apps in a RecyclerView, where each row has a remote image loaded by Ion, the
 * name, and an installation-status label shown only when the app's package is installed on the
 * device. setItems copies the given list under the write lock and then refreshes the view, and
 * binding reads the item under the read lock. A tap passes the bound RecommendedApp to the
 * listener, if one is set.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendatro.data.model.RecommendedApp;
import com.koushikdutta.ion.Ion;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.util.DeviceUtil;
import com.dranofen.mobi360.holder.AppViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RecommendedAppAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<RecommendedApp> items = new ArrayList<>();
    private RecommendedAppAdapter.RecommendedAppListener listener;
    /**
     * The true argument makes the lock fair, so waiting threads take it roughly in arrival order
     * instead of letting readers keep barging ahead of a waiting writer.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    public RecommendedAppAdapter(Context context) {
        this.context = context;
    }

    public void setListener(RecommendedAppListener listener) {
        this.listener = listener;
    }

    public void setItems(List<RecommendedApp> items) {
        lock.writeLock().lock();
        try {
            this.items.clear();
            if (items != null) {
                // Stores a copy, so the caller's list can change without affecting the rows. With
                // null the adapter keeps its now empty list.
                this.items = new ArrayList<>(items);
            }
        } finally {
            lock.writeLock().unlock();
        }
        // Notifies only after the write lock is released.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemHolder((AppViewHolder) viewHolder, position);
    }

    public AppViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recommended_app_item, viewGroup, false);
        return new AppViewHolder(v);
    }

    public void bindItemHolder(AppViewHolder holder, int position) {
        final RecommendedApp app;
        lock.readLock().lock();
        try {
            app = items.get(position);
        } finally {
            lock.readLock().unlock();
        }
        // Ion loads the image from the app's imageUrl straight into the row's icon, cropped to
        // fill it.
        Ion.with(holder.icon).centerCrop().load(app.imageUrl);
        holder.name.setText(app.name);
        holder.name.setSelected(true);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRecommendedAppClicked(app);
                }
            }
        });
        // The install check runs on every bind, so the label is current each time a row is
        // redrawn. INVISIBLE keeps the label's space, so rows keep the same layout whether it
        // shows or not.
        if (DeviceUtil.isPackageInstalled(context, app.packageName)) {
            holder.installationStatus.setText(R.string.recommended_app_installation_status);
            holder.installationStatus.setVisibility(View.VISIBLE);
        } else {
            holder.installationStatus.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        lock.readLock().lock();
        try {
            // The return inside try still runs the finally block, so the read lock is always
            // released.
            return items.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public interface RecommendedAppListener {
        void onRecommendedAppClicked(RecommendedApp app);
    }
}
