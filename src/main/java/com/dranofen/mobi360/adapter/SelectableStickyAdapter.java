/*
 * Header checkboxes are derived from item state rather than stored. A header reads as checked only
 * when every entry under it is enabled, and checking or unchecking it sets all of those entries
 * before a redraw. Item rows show a thumbnail loaded by Ion plus a mark when the entry is enabled.
 * The DataCommunicationHandler methods count, collect and clear enabled entries: reads take the
 * base class's read lock and changes take its write lock.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.fendatro.data.model.ToggleEntry;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.dranofen.mobi360.util.FileTypes;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of ToggleEntry items grouped under headers by album name. An entry's enabled flag is its
 * selection state. The list is raw, so every access casts to ToggleEntry.
 */
public class SelectableStickyAdapter extends BaseStickyAdapter implements DataCommunicationHandler {
    public SelectableStickyAdapter(Context context, List list, int headerLayoutId, int itemLayoutId) {
        super(context, list, headerLayoutId, itemLayoutId);
    }

    /**
     * Entries with equal album names share a header id, and so does any pair of album names
     * whose hash codes collide. This reads items without taking the lock.
     */
    @Override
    public long getHeaderId(int position) {
        ToggleEntry entry = (ToggleEntry)items.get(position);
        return entry.getAlbumName().hashCode();
    }

    @Override
    public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
        HeaderViewHolder viewHolder;
        // Header rows reuse the label and checkbox cached in the view tag.
        if (convertView == null) {
            convertView =  inflater.inflate(headerLayoutId, parent, false);
            viewHolder = new HeaderViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.header_content_tv);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.header_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }

        ToggleEntry entry = (ToggleEntry)getItem(position);

        // The label comes from the entry at this position, the same entry whose album name gives
        // the header id.
        viewHolder.label.setText(entry.getAlbumName());

        // Clicks and long presses are passed to the grid with this header's id, so parent must be
        // a StickyGridHeadersGridView. Returning true from the long press consumes it, so no click
        // follows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StickyGridHeadersGridView)parent).performHeaderClick(view, getHeaderId(position));
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((StickyGridHeadersGridView)parent).performHeaderLongPress(view, getHeaderId(position));
                return true;
            }
        });

        // The old listener is removed before setChecked. Otherwise, setting the state of a
        // recycled checkbox would fire the listener bound to the header it showed before and
        // change that header's entries.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(isHeaderSelected(getHeaderId(position)));
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking a header sets every entry under it, and the notify redraws the rows'
                // marks and this checkbox.
                setHeaderSelected(getHeaderId(position), isChecked);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ItemViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutId, parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.image_icon_item);
            viewHolder.clickIcon = (ImageView) convertView.findViewById(R.id.image_click_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        ToggleEntry entry = null;
        // getItem takes the read lock again; the lock is reentrant, so holding it here does not
        // block.
        readLock.lock();
        try {
            entry = (ToggleEntry) getItem(position);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }


        if (entry != null) {
            Ion.with(viewHolder.icon).centerCrop().placeholder(R.color.header_bg_pressed).load(entry.getFilePath());
            // INVISIBLE rather than GONE keeps the mark's space in the layout when the entry is
            // not selected.
            if (entry.isEnabled()) {
                viewHolder.clickIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.clickIcon.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * A header is selected only when all its entries are enabled, and the first disabled one ends
     * the scan with false. Entries enabled, enabled, disabled give false. No entries under the id
     * also give false. An exception keeps the value found so far.
     */
    public boolean isHeaderSelected(long headerId) {
        boolean isSelected = false;
        readLock.lock();
        try {
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    ToggleEntry entry = (ToggleEntry)items.get(i);
                    if (getHeaderId(i) == headerId) {
                        if (entry.isEnabled()) {
                            isSelected = true;
                        } else {
                            isSelected = false;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return isSelected;
    }

    public void setHeaderSelected(long headerId, boolean isSelected) {
        writeLock.lock();
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    ToggleEntry entry = (ToggleEntry)items.get(i);
                    if (getHeaderId(i) == headerId) {
                        // Entries already in the wanted state are skipped. Nothing is redrawn
                        // here, so the caller notifies, as the header checkbox listener does.
                        if (entry.isEnabled() != isSelected) {
                            entry.setEnabled(isSelected);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public int getSelectedItemsCount() {
        // Counts enabled entries; if a cast or read throws, the count reached so far is returned.
        int selectedItemsCount = 0;
        readLock.lock();
        try {
            if (items != null) {
                for (Object data : items) {
                    ToggleEntry entry = (ToggleEntry)data;
                    if (entry.isEnabled()) {
                        selectedItemsCount++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return selectedItemsCount;
    }

    /**
     * Each enabled entry becomes a PeerInfo built from its file path, with the header album name
     * stored as its album. An exception stops the scan, and the items collected up to that point
     * are returned.
     */
    @Override
    public List<PeerInfo> getSelectedItems() {
        List<PeerInfo> selectedItems = new ArrayList<PeerInfo>();
        readLock.lock();
        try {
            if (items != null) {
                for (Object data : items) {
                    ToggleEntry entry = (ToggleEntry)data;
                    if (entry.isEnabled()) {
                        PeerInfo item = FileTypes.getFileItem(entry.getFilePath());
                        item.setAlbum(entry.getAlbumName());
                        selectedItems.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return selectedItems;
    }

    @Override
    public void clearSelectedItems() {
        // Disables every entry and notifies while still holding the write lock. The thread holding
        // the write lock may also take the read lock, so count reads made during the notify on
        // this thread do not block.
        writeLock.lock();
        try {
            if (items != null) {
                for (Object data : items) {
                    ToggleEntry entry = (ToggleEntry)data;
                    entry.setEnabled(false);
                }
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Works like clearSelectedItems but sets every entry to the given state, so false gives the
     * same result.
     */
    public void setAllSelected(boolean selected) {
        writeLock.lock();
        try {
            if (items != null) {
                for (Object data : items) {
                    ToggleEntry entry = (ToggleEntry)data;
                    entry.setEnabled(selected);
                }
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Here the method reports whether every entry is selected. With 5 entries and 5 enabled it
        // returns true; with 5 and 4 it returns false. An empty or null list gives false, because
        // at least one entry must be enabled. The count is taken before this method's own read
        // lock.
        boolean isAllItemsSelected = false;
        int selectedCount = getSelectedItemsCount();

        readLock.lock();
        try {
            if (items != null && selectedCount > 0 && items.size() == selectedCount) {
                isAllItemsSelected = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return isAllItemsSelected;
    }

    /**
     * Caches an item row's thumbnail and selection mark.
     */
    private class ItemViewHolder {
        public ImageView icon;
        public ImageView clickIcon;
    }
}
