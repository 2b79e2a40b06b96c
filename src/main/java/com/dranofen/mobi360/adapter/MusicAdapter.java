/*
 * Lists StorageInfo audio entries in a RecyclerView with album art, a formatted duration, the
 * name, the size and a checkbox, and implements DataCommunicationHandler so a host can count,
 * collect and clear the chosen entries. Selection is held in each StorageInfo's selected flag.
 * Checkbox changes, taps in selection mode, selectAll and clearSelectedItems all write that flag,
 * and getSelectedItems turns each selected entry's file path into a PeerInfo through
 * FileTypes.getFileItem. A read-write lock guards every read and every replacement of the items
 * list.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.bumptech.glide.Glide;
import com.fendatro.data.model.StorageInfo;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.StorageUtils;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.holder.AudioViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MusicAdapter extends RecyclerView.Adapter implements DataCommunicationHandler {

    private Context context;
    private boolean selectionMode;
    private MusicAdapterClickListener clickListener;
    private List<StorageInfo> items;
    /**
     * Reads of the list take the read lock, while replacing the list, removing entries and bulk
     * flag changes take the write lock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public MusicAdapter(Context context) {
        this.context = context;
        this.selectionMode = false;
        this.items = new ArrayList<>();
    }

    public void setClickListener(MusicAdapterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Clears the current list, then, for a non-null argument, swaps in a copy, so later changes to
     * the caller's list do not reach the adapter. With null the adapter keeps its now empty list.
     * The view is not notified here.
     */
    public void setItems(List<StorageInfo> items) {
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
        bindItemHolder((AudioViewHolder) viewHolder, position);
    }

    public AudioViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audio_list_item, viewGroup, false);
        return new AudioViewHolder(v);
    }

    /**
     * Only the lookup holds the read lock. The item and the position captured here are used by the
     * listeners later, so notifyItemChanged targets the position the row had when it was bound.
     */
    public void bindItemHolder(final AudioViewHolder holder, final int position) {
        final StorageInfo item;
        lock.readLock().lock();
        try {
            item = items.get(position);
        } finally {
            lock.readLock().unlock();
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap flips the flag and redraws just this row. Otherwise the
                // item goes to the click listener, if one is set.
                if (selectionMode) {
                    item.setSelected(!item.isSelected());
                    notifyItemChanged(position);
                } else if (clickListener != null) {
                    clickListener.onMusicItemClick(item);
                }
            }
        });

        // A non-null album art path is loaded as a file path. Null falls back to the bundled music icon.
        if (item.getAlbumArtPath() != null) {
            Glide.with(context)
                    .load(new File(item.getAlbumArtPath()))
                    .into(holder.icon);
        } else {
            Glide.with(context)
                    .load(Integer.valueOf(R.drawable.ic_easytransfer_music))
                    .centerCrop()
                    .into(holder.icon);
        }

        String duration = StorageUtils.formatDuration(item.getDuration());
        // The artist view shows the formatted duration, not an artist name.
        holder.artist.setText(duration);
        holder.name.setText(item.getName());

        String formattedSize = StorageUtils.formatFileSize(item.getSize());
        holder.size.setText(formattedSize);
        // Removing the listener before setChecked stops a recycled row's restored state from
        // firing the previous item's listener and changing that item's flag.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // notifyItemChanged rebinds this row, and the rebind clears the listener before it
                // calls setChecked, so the update does not call itself again.
                item.setSelected(isChecked);
                notifyItemChanged(position);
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
                for (StorageInfo item : items) {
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
                for (StorageInfo item : items) {
                    if (item.isSelected()) {
                        // If this conversion or the loop throws, the exception is printed and the
                        // entries collected so far are returned.
                        selectedItems.add(FileTypes.getFileItem(item.getFilePath()));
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

    @Override
    public void clearSelectedItems() {
        lock.writeLock().lock();
        try {
            if (items != null) {
                for (StorageInfo item : items) {
                    item.setSelected(false);
                }
                // Notifies once after every flag is cleared, and only when the list is non-null.
                // This happens while the write lock is still held.
                notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * True only when at least one entry is selected and every entry is selected. For example, 3 of
     * 3 gives true, 2 of 3 gives false, and an empty list gives false because the count must be
     * above 0.
     */
    public boolean areAllItemsSelected() {
        boolean res = false;
        // The count is taken under its own read lock before this one is acquired, so the count and
        // the size come from two separate lock holds.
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
     * Sets every flag to the given value, then redraws the whole list after the write lock is
     * released.
     */
    public void selectAll(boolean selected) {
        lock.writeLock().lock();
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    StorageInfo item = items.get(i);
                    if (item.isSelected() != selected) {
                        item.setSelected(selected);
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

    public void removeItem(StorageInfo item) {
        if (item != null) {
            lock.writeLock().lock();
            try {
                // List.remove(Object) drops the first entry equal to the argument. If none
                // matches, the list is unchanged, but the view is still notified.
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
    public interface MusicAdapterClickListener {
        void onMusicItemClick(StorageInfo item);
    }
}
