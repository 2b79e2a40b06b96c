/*
 * Lists folders as rows that show a Counter's key as the name, its count in parentheses and an
 * icon that Ion loads from its value. A read-write lock guards the folder list reference.
 * setFolders replaces it under the write lock, and every read, including the lookup in getView,
 * takes the read lock. indexOfFolder maps a folder id back to a row by using the key's hash code
 * as the id.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.fendatro.data.model.Counter;
import com.mobitool.mobi360.R;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FolderListAdapter extends BaseAdapter {

    private Context context;
    private List<Counter> folders;
    private LayoutInflater inflater;
    private int layoutResId;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    public FolderListAdapter(Context context, List<Counter> folders,
            int layoutResId) {
        this.context = context;
        this.folders = folders;
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * No observers are notified here, so the grid redraws only after notifyDataSetChanged is
     * called.
     */
    public void setFolders(List<Counter> folders) {
        writeLock.lock();
        try {
            this.folders = folders;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * An id is the key's String hash code widened to long, so a negative hash of -5 matches only a
     * folderId of -5L. When nothing matches, or the list is null, the result is 0, the same as a
     * match in the first row.
     */
    public int indexOfFolder(long folderId) {
        readLock.lock();
        try {
            if (folders != null) {
                for (int i = 0; i < folders.size(); i++) {
                    Counter folder = folders.get(i);
                    if (folderId == folder.getKey().hashCode()) {
                        return i;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public int getCount() {
        readLock.lock();
        try {
            return folders != null ? folders.size() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Object getItem(int position) {
        readLock.lock();
        try {
            // A null list or a position out of range throws here, is printed, and becomes a null
            // result.
            return folders.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            readLock.unlock();
        }
    }

    @Override public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder viewHolder;
        // A new row is inflated, and its three child views cached in the tag, only when there is
        // no convertView to recycle; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            viewHolder = new FolderViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.image_folder_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.image_folder_name);
            viewHolder.count = (TextView) convertView.findViewById(R.id.image_folder_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FolderViewHolder) convertView.getTag();
        }

        // The folder is read under the read lock. If that read throws, folder stays null and the
        // recycled row keeps whatever it showed before.
        Counter folder = null;
        readLock.lock();
        try {
            folder = folders.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        if (folder != null) {
            viewHolder.name.setText(folder.getKey());
            // A count of 12 shows as (12).
            viewHolder.count.setText("(" + folder.getCount() + ")");
            Ion.with(viewHolder.icon).centerCrop().load(folder.getValue());
        }
        return convertView;
    }

    private class FolderViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView count;
    }
}
