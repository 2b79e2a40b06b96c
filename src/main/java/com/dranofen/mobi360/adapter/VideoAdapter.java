/*
 * Lists DurationEntry videos in a RecyclerView with a thumbnail, a formatted duration, the title,
 * the size and a checkbox, and implements DataCommunicationHandler so a host can count, collect
 * and clear the chosen videos. Selection is each entry's selected flag, written by checkbox
 * clicks, taps in selection mode, selectAll and clearSelectedItems. getSelectedItems builds a
 * PeerInfo from each selected entry's name. A read-write lock guards the items list. The
 * constructor builds a shared Picasso instance with a thumbnail request handler, while
 * bindItemHolder loads thumbnails through Glide.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bumptech.glide.Glide;
import com.fendatro.data.model.DurationEntry;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.picasso.VideoThumbnailRequestHandler;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.holder.VideoViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoAdapter extends RecyclerView.Adapter implements DataCommunicationHandler {

    private Context context;
    /**
     * Static, and built with the application context, so the one shared instance does not keep an
     * activity alive.
     */
    private static Picasso picasso;
    private boolean selectionMode;
    /**
     * Each adapter creates its own handler, but only the first adapter's handler is added to the
     * shared instance.
     */
    private VideoThumbnailRequestHandler thumbnailHandler;
    private List<DurationEntry> items;
    private VideoAdapterClickListener clickListener;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public VideoAdapter(Context context) {
        this.context = context;
        this.selectionMode = false;
        this.items = new ArrayList<>();
        this.thumbnailHandler = new VideoThumbnailRequestHandler();
        // One loader, with its threads and cache, serves every adapter.
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .addRequestHandler(thumbnailHandler)
                    .build();
        }
    }

    public void setClickListener(VideoAdapterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Clears the current list, then, for a non-null argument, stores a copy. With null the list
     * stays empty. The view is not notified here.
     */
    public void setItems(List<DurationEntry> items) {
        lock.writeLock().lock();
        try {
            this.items.clear();
            if (items != null) {
                this.items = new ArrayList<>(items);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemHolder((VideoViewHolder) viewHolder, position);
    }

    public VideoViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_list_item, viewGroup, false);
        return new VideoViewHolder(v);
    }

    public void bindItemHolder(final VideoViewHolder holder, final int position) {
        final DurationEntry item;
        // Only the lookup holds the read lock. The listeners below use the captured item and the
        // position it had at bind time.
        lock.readLock().lock();
        try {
            item = items.get(position);
        } finally {
            lock.readLock().unlock();
        }
        // Clearing any checked-change listener before setChecked keeps a recycled row's restored
        // state from firing one. This row reacts through a click listener, which reads the state
        // the click has just toggled.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                Logger.info("Item: " + item.getName() + " checked: " + cb.isChecked());
                item.setSelected(cb.isChecked());
                // Redraws this row so its views match the new flag.
                notifyItemChanged(position);
            }
        });

        // The thumbnail is taken from the video file itself through a file URI; the name holds the
        // video path and the title the video title, as VideoCollector fills them.
        Glide.with(context)
                .load(Uri.fromFile(new File(item.getName())))
                .centerCrop()
                .into(holder.icon);

        String duration = StorageUtils.formatDuration(item.getDuration());
        holder.duration.setText(duration);
        holder.name.setText(item.getTitle());

        String formattedSize = StorageUtils.formatFileSize(item.getSize());
        holder.size.setText(formattedSize);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap flips the flag and redraws the row. Otherwise the entry
                // goes to the click listener, if one is set.
                if (selectionMode) {
                    item.setSelected(!item.isSelected());
                    notifyItemChanged(position);
                } else if (clickListener != null) {
                    clickListener.onVideoItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = 0;
        lock.readLock().lock();
        try {
            count = items.size();
        } finally {
            lock.readLock().unlock();
        }
        return count;
    }

    @Override
    public int getSelectedItemsCount() {
        int count = 0;
        lock.readLock().lock();
        try {
            if (items != null) {
                for (DurationEntry item : items) {
                    // Counts the entries whose flag is set. An empty or null list gives 0.
                    count = item.isSelected() ? count + 1 : count;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return count;
    }

    @Override
    public List<PeerInfo> getSelectedItems() {
        List<PeerInfo> selectedItems = new ArrayList<>();
        lock.readLock().lock();
        try {
            if (items != null) {
                for (DurationEntry item : items) {
                    if (item.isSelected()) {
                        // The entry's name is used as the file path here.
                        selectedItems.add(FileTypes.getFileItem(item.getName()));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return selectedItems;
    }

    /**
     * Notifies only the rows that change. For example, 5 entries with 2 selected give 2
     * notifyItemChanged calls, while selectAll always refreshes the whole list.
     */
    @Override
    public void clearSelectedItems() {
        lock.writeLock().lock();
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    DurationEntry entry = items.get(i);
                    if (entry.isSelected()) {
                        entry.setSelected(false);
                        // The row is notified while the write lock is still held.
                        notifyItemChanged(i);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * True only when at least one entry is selected and all are. The count comes from a separate
     * read-lock hold made before this one.
     */
    public boolean areAllItemsSelected() {
        boolean res = false;
        int selectedItemsCount = getSelectedItemsCount();
        lock.readLock().lock();
        try {
            if (items != null && selectedItemsCount > 0) {
                res = items.size() == selectedItemsCount;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return res;
    }

    /**
     * Sets every flag to the given value, then refreshes the whole list after the write lock is
     * released.
     */
    public void selectAll(boolean selected) {
        lock.writeLock().lock();
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    DurationEntry entry = items.get(i);
                    if (entry.isSelected() != selected) {
                        entry.setSelected(selected);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
        notifyDataSetChanged();
    }

    public void removeItem(DurationEntry item) {
        if (item != null) {
            lock.writeLock().lock();
            try {
                // Removes the first entry equal to the argument. The full refresh runs even if
                // nothing matched.
                items.remove(item);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                lock.writeLock().unlock();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the tapped entry when the adapter is not in selection mode.
     */
    public interface VideoAdapterClickListener {
        void onVideoItemClick(DurationEntry item);
    }
}
