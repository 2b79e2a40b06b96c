/*
 * Lists transfer categories, one row per TransferCategory, each with an icon, a title followed by
 * its item count, and a subtitle. setItems swaps the list reference under the write lock.
 * getCount, getItem and getView read it under the read lock, so they see the reference stored by
 * the latest setItems. The checkbox and send button in the row layout are hidden on every row.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatro.data.model.TransferCategory;
import com.koushikdutta.ion.Ion;
import com.mobitool.mobi360.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileCatalogAdapter extends BaseAdapter {

    /**
     * Protected so subclasses can guard their own access to shared data with the same lock pair.
     */
    protected ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    protected ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    private List<TransferCategory> items = null;

    private LayoutInflater inflater;
    private Context context;

    public FileCatalogAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the reference as given, null included. It does not call notifyDataSetChanged, so the
     * caller must refresh the view.
     */
    public void setItems(List<TransferCategory> list) {
        writeLock.lock();
        try {
            items = list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public int getCount() {
        // Stays zero while no list has been set.
        int count = 0;
        readLock.lock();
        try {
            if (items != null) {
                count = items.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {

        Object item = null;
        readLock.lock();
        try {
            // A missing list or an out-of-range position gives null instead of throwing.
            if (items != null
                    && position >= 0 && position < items.size()) {
                item = items.get(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CatalogHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_cata_list_item,
                    parent, false);
            holder = new CatalogHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.cata_file_icon);
            holder.name = (TextView) convertView.findViewById(R.id.cata_file_name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.cata_file_date);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_cb);
            holder.sendButton = (TextView) convertView.findViewById(R.id.cata_file_send_btn);
            convertView.setTag(holder);
        } else {
            holder = (CatalogHolder) convertView.getTag();
        }

        // Hidden on every bind, including when a recycled view is reused.
        holder.checkBox.setVisibility(View.GONE);
        holder.sendButton.setVisibility(View.GONE);

        TransferCategory data = null;
        readLock.lock();

        try {
            // An exception here, from a missing list or a bad position, is printed and leaves data
            // null. The row is then returned without a new icon or text.
            data = items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        if (data != null) {
            String url = "android.resource://" + context.getPackageName() + "/" + data.getIconRes();
            Ion.with(holder.icon).centerCrop().load(url);
            // Locale.US keeps the digits ASCII. A title "Music" with count 12 reads "Music (12)".
            holder.name.setText(context.getString(data.getTitleRes()) + String.format(Locale.US,
                    " (%1$d)", data.getCount()));
            holder.subtitle.setText(data.getSubtitleRes());
        }
        return convertView;
    }

    /**
     * Holds the row's child views in the view tag, so findViewById runs only when a row is first
     * inflated.
     */
    private class CatalogHolder {
        public ImageView icon;
        public TextView name;
        public TextView subtitle;
        public CheckBox checkBox;
        public TextView sendButton;
    }
}
