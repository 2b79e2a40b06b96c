/*
 * Maps every position to header id 0, so the grid shows one header, labelled with the my_apps
 * string, above all apps, and that header's checkbox checks or clears every group at once. getView
 * fills each cell with an icon from a shared Picasso instance, the name, the formatted size, and a
 * click mark shown only for checked groups. The DataCommunicationHandler methods count, collect
 * and clear checked groups, and getSelectedItems expands each checked group into its own file
 * entry plus its sub-items. Reads take the inherited read lock and changes to checked flags take
 * the write lock.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatro.data.model.TransferGroup;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.picasso.AppIconRequestHandler;
import com.dranofen.mobi360.util.FileTypes;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;
import com.dranofen.mobi360.interfaces.DataCommunicationHandler;
import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticky-header grid of installed apps. Selection is stored in each TransferGroup's checked
 * flag, and the lists and locks are inherited from BaseStickyAdapter.
 */
public class MyAppsAdapter extends BaseStickyAdapter<TransferGroup> implements DataCommunicationHandler {

    /**
     * Static, and built with the context of the first adapter constructed. Later adapters reuse it
     * whatever context they pass.
     */
    private static Picasso picasso;

    public MyAppsAdapter(Context context, List<TransferGroup> items, int headerLayoutId, int itemLayoutId) {
        super(context, items, headerLayoutId, itemLayoutId);
        // The custom request handler serves the icon URIs built by
        // AppIconRequestHandler.buildIconUri. One loader, with its threads and cache, serves every
        // adapter.
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.addRequestHandler(new AppIconRequestHandler(context));
            picasso = builder.build();
        }
    }

    @Override
    public long getHeaderId(int position) {
        // The same id for every position puts all apps under a single header.
        return 0;
    }

    @Override
    public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
        HeaderViewHolder holder;
        // A fresh cell gets its views looked up once and stored as the tag. A recycled cell reuses
        // the stored holder.
        if (convertView == null) {
            convertView = inflater.inflate(headerLayoutId, parent, false);
            holder = new HeaderViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.header_content_tv);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.header_check);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        //set contents
        holder.label.setText(context.getString(R.string.my_apps));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StickyGridHeadersGridView) parent).performHeaderClick(v, getHeaderId(position));
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((StickyGridHeadersGridView) parent).performHeaderLongPress(v, getHeaderId(position));
                return true;
            }
        });
        // Removing the listener first stops setChecked from calling setAllSelected and rewriting
        // every group's flag while the header is only being redrawn.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(areAllSelected(getHeaderId(position)));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // After every flag changes, a full refresh redraws both the cells' click marks and
                // this header's checkbox.
                setAllSelected(getHeaderId(position), isChecked);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutId, parent, false);
            holder = new AppItemHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon_item);
            holder.name = (TextView) convertView.findViewById(R.id.app_name_item);
            holder.size = (TextView) convertView.findViewById(R.id.app_size_item);
            holder.clickIcon = (ImageView) convertView.findViewById(R.id.app_click_item);
            convertView.setTag(holder);
        } else {
            holder = (AppItemHolder) convertView.getTag();
        }

        TransferGroup group = null;
        readLock.lock();
        try {
            // List.get throws for a position out of range, so the null check below only covers
            // null elements stored in the list.
            group = items.get(position);
        } finally {
            readLock.unlock();
        }
        // A null entry leaves the cell with whatever it showed before.
        if (group != null) {
            // AppIconRequestHandler, registered on the shared instance, serves the URI built from
            // the package name. fit() scales the icon to the ImageView's measured size.
            picasso.load(AppIconRequestHandler.buildIconUri(group.getPackageName()))
                    .fit()
                    .into(holder.icon);
            holder.name.setText(group.getName());
            String formattedSize = StorageUtils.formatFileSize(group.getSize());
            holder.size.setText(formattedSize);

            // A checked group shows the click icon. GONE removes the icon's
            // space when it is not selected.
            if (group.isChecked()) {
                holder.clickIcon.setVisibility(View.VISIBLE);
            } else {
                holder.clickIcon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * True only when the list is non-empty and every group is checked. An empty list returns
     * false.
     */
    public boolean areAllSelected(long groupId) {
        boolean res = false;
        readLock.lock();
        try {
            if (items != null && items.size() > 0) {
                res = true;
                // The first unchecked group ends the scan with false.
                for (int i = 0; i < items.size(); i++) {
                    TransferGroup group = items.get(i);
                    if (!group.isChecked()) {
                        res = false;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return res;
    }

    /**
     * Changes only the groups whose flag differs and does not notify the view. The header checkbox
     * listener does that after calling it.
     */
    public void setAllSelected(long groupId, boolean selected) {
        writeLock.lock();
        try {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    TransferGroup group = items.get(i);
                    if (group.isChecked() != selected) {
                        group.setChecked(selected);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the live list, not a copy. The read lock covers only reading the reference, so a
     * caller that iterates the result does so outside the lock.
     */
    public List<TransferGroup> getItems() {
        List<TransferGroup> res = null;
        readLock.lock();
        try {
            res = items;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return res;
    }

    @Override
    public int getSelectedItemsCount() {
        int count = 0;
        readLock.lock();
        try {
            if (items != null) {
                for (TransferGroup item : items) {
                    // Counts the checked groups. A null or empty list gives 0.
                    count = item.isChecked() ? count + 1 : count;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return count;
    }

    /**
     * Each selected group adds its own PeerInfo, tagged with its package name as the extra, and then all
     * of its sub-items. A group with 2 sub-items adds 3 entries.
     */
    @Override
    public List<PeerInfo> getSelectedItems() {
        List<PeerInfo> selectedItems = new ArrayList<>();
        readLock.lock();
        try {
            if (items != null) {
                for (TransferGroup item : items) {
                    if (item.isChecked()) {
                        PeerInfo appFile = FileTypes.getFileItem(item.getFilePath());
                        appFile.setExtra(item.getPackageName());
                        selectedItems.add(appFile);

                        // The sub-items are added as they are. A group with a null sub-list adds
                        // only its own entry.
                        if (item.getItems() != null) {
                            Logger.info("Attach app directory also");
                            selectedItems.addAll(item.getItems());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            readLock.unlock();
        }
        return selectedItems;
    }

    @Override
    public void clearSelectedItems() {
        // Gets the list under the read lock, releases it, then takes the write lock to clear every
        // flag. No notify follows, so the view keeps its old marks until something refreshes it.
        List<TransferGroup> myItems = getItems();
        writeLock.lock();
        try {
            if (myItems != null) {
                for (TransferGroup item : myItems) {
                    item.setChecked(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holds one cell's views, stored as the cell's tag so getView skips findViewById on recycled
     * cells.
     */
    private class AppItemHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public ImageView clickIcon;
    }
}
