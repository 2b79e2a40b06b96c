/*
 * Shows transfer records as rows, sent records in one layout and received ones in another, with
 * new records added at the top. Records are loaded from RecordDatabase at construction and kept
 * twice. The ordered entries list is guarded by a fair read-write lock, and entriesById maps each
 * record key to its record; getView draws only records it finds there. addOrUpdateRecord merges
 * live updates into an existing record object or inserts a new one. Retry clicks and resumePending
 * reset a record, save it, and start a DOWNLOAD_FILE intent for DownloadService through
 * AppController.
 */
package com.dranofen.mobi360.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.activity.RecordActivity;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.services.DownloadService;
import com.dranofen.mobi360.util.ApkInfoLoader;
import com.dranofen.mobi360.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private List<TransferRecord> entries;
    /**
     * Maps a record key to its record. getView looks a row up here before drawing it, and
     * addOrUpdateRecord uses it to choose between updating in place and inserting.
     */
    private ConcurrentMap<String, TransferRecord> entriesById = new ConcurrentHashMap<String, TransferRecord>();
    /**
     * Fair mode grants the lock to waiting threads in arrival order, so a stream of readers cannot
     * hold off a writer indefinitely.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    public HistoryAdapter(Context context) {
        this.context = context;
        this.entries = RecordDatabase.getInstance().listRecords();
        // reverse records
        Collections.reverse(this.entries);

        // The list from listRecords is reversed in place and then indexed by key. If two records
        // share a key, the later one wins in the map, but both stay in the list.
        for (int i = 0; i < entries.size(); i++) {
            entriesById.put(entries.get(i).getKey(), entries.get(i));
        }
    }

    /**
     * entriesById is rebuilt here from the new list, because getView draws a row only when that
     * row's key is found in the map. The caller refreshes the view with notifyDataSetChanged.
     */
    public void setEntries(List<TransferRecord> entries) {
        lock.writeLock().lock();
        try {
            this.entries = entries;
            entriesById.clear();
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    entriesById.put(entries.get(i).getKey(), entries.get(i));
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void addOrUpdateRecord(TransferRecord rec) {
        // The map lookup and put run outside the lock and rely on the concurrent map; only the
        // list insert takes the write lock.
        TransferRecord old = entriesById.get(rec.getKey());

        if (old != null) {
            // Copying into the existing object keeps the list entry and the map entry pointing at
            // the same record, so the row updates without moving.
            old.copyFrom(rec);
        } else {
            entriesById.put(rec.getKey(), rec);
            lock.writeLock().lock();
            try {
                // Index 0 puts a record with an unseen key at the top of the list.
                entries.add(0, rec);
            } finally {
                lock.writeLock().unlock();
            }
        }

        // Both branches end here, so the row is redrawn with the new values.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        lock.readLock().lock();
        try {
            return entries != null ? entries.size() : 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Object getItem(int position) {
        lock.readLock().lock();
        try {
            return entries != null && position >= 0 && position < entries.size() ? entries.get(position) : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int getItemViewType(int position) {
        lock.readLock().lock();
        try {
            // A row's type is its direction, 0 or 1, which fits getViewTypeCount of 2. Recycled
            // views are therefore pooled per direction. A null list reports type 1.
            return entries != null ? entries.get(position).direction : 1;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class HistoryViewHolder {
        TextView name;
        ImageView icon;
        TextView size;
        TextView progressText;
        ProgressBar progressBar;
        TextView peerName;
        RelativeLayout bubble;
        TextView retryButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder viewHolder;
        TransferRecord historyItem = null;
        TransferRecord shownRecord = null;

        lock.readLock().lock();
        try {
            // The row draws the map's record for the row's key. If the key is missing or the list
            // is empty, shownRecord stays null and getView returns null.
            historyItem = entries != null && entries.size() > 0 ? entries.get(position) : null;
            if (historyItem != null) {
                shownRecord = entriesById.get(historyItem.getKey());
            }
        } finally {
            lock.readLock().unlock();
        }

        if (shownRecord != null) {
            // direction 0 is a sent record, 1 a received one
            if (convertView == null) {
                viewHolder = new HistoryViewHolder();
                if (shownRecord.direction == 0) {
                    Logger.info("Send Item: " + shownRecord.fileName + " item type " + shownRecord.direction);
                    convertView = View.inflate(context, R.layout.history_item_to, null);
                    viewHolder.icon = (ImageView) (convertView.findViewById(R.id.history_item_file_icon_iv));
                    viewHolder.name = (TextView) (convertView.findViewById(R.id.history_item_file_name_tv));
                    viewHolder.size = (TextView) (convertView.findViewById(R.id.history_item_file_size_tv));
                    viewHolder.progressText = (TextView) (convertView.findViewById(R.id.history_item_file_progress_tv));
                    viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.history_progressbar_normal);
                    viewHolder.peerName = (TextView) (convertView.findViewById(R.id.history_item_name_tv));
                    viewHolder.bubble = (RelativeLayout) convertView.findViewById(R.id.history_buble);
                    viewHolder.retryButton = (TextView) convertView.findViewById(R.id.history_item_tv_retry);
                    convertView.setTag(viewHolder);
                } else if (shownRecord.direction == 1) {
                    Logger.info("Receive Item: " + shownRecord.fileName + " item type " + shownRecord.direction);
                    convertView = View.inflate(context, R.layout.history_item_from, null);
                    viewHolder.icon = (ImageView) (convertView.findViewById(R.id.history_item_file_icon_iv));
                    viewHolder.name = (TextView) (convertView.findViewById(R.id.history_item_file_name_tv));
                    viewHolder.size = (TextView) (convertView.findViewById(R.id.history_item_file_size_tv));
                    viewHolder.progressText = (TextView) (convertView.findViewById(R.id.history_item_file_progress_tv));
                    viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.history_progressbar_normal);
                    viewHolder.peerName = (TextView) (convertView.findViewById(R.id.history_item_name_tv));
                    viewHolder.bubble = (RelativeLayout) convertView.findViewById(R.id.history_buble);
                    viewHolder.retryButton = (TextView) convertView.findViewById(R.id.history_item_tv_retry);
                    convertView.setTag(viewHolder);
                }
            } else {
                // The cached holder is reused without checking direction, because getItemViewType
                // hands back only views from the same direction's pool.
                viewHolder = (HistoryViewHolder) convertView.getTag();
            }

            if (shownRecord.direction == 0) {
                viewHolder.progressText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.progressText.setVisibility(View.VISIBLE);
            }

            final TransferRecord record = shownRecord;
            // The listener is set on every bind; otherwise a recycled row would still click
            // through to the record it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRecordClick(record);
                }
            });

            // The file shown is the one at index sentCount in the record's items, so sentCount has
            // to stay below items.size().
            TransferFile currentFile = shownRecord.items.get(shownRecord.sentCount);
            viewHolder.name.setText(currentFile.fileName);
            viewHolder.name.setSelected(true);
            // Clearing the foreground image keeps a recycled row from showing the previous
            // record's image over the new background.
            viewHolder.icon.setImageDrawable(null);
            // For received records the peer-name view shows the record's fileName when it is
            // non-null; for sent records it shows this device's name from the device settings.
            if (shownRecord.fileName != null && shownRecord.direction == 1) {
                viewHolder.peerName.setText(shownRecord.fileName);
            }
            if (shownRecord.direction == 0) {
                viewHolder.peerName.setText(AppController.deviceSettings.getDeviceName());
            }
            // Categories are compared ignoring case, so "APP" and "app" both pick the app icon,
            // and any other category gets the generic file icon.
            if (currentFile.category.equalsIgnoreCase("app")) {
                viewHolder.icon.setBackgroundResource(R.drawable.ic_easytransfer_apk);
                // The APK is read only when status is 0; its real icon and label then replace the
                // category icon and the file name.
                if (shownRecord.status == 0) {
                    ApkInfoLoader.ApkInfo info = ApkInfoLoader.load(currentFile.path, context);
                    if (info != null) {
                        // View.setBackground exists from API 16 (Jelly Bean) on, and older
                        // versions use setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            viewHolder.icon.setBackground(info.getIcon());
                        } else {
                            viewHolder.icon.setBackgroundDrawable(info.getIcon());
                        }
                        viewHolder.name.setText(info.getLabel());
                    }
                }
            } else if (currentFile.category.equalsIgnoreCase("image")) {
                viewHolder.icon.setBackgroundResource(R.drawable.ic_easytransfer_photo);
                // Images with status 0 also get a thumbnail loaded from the file path.
                if (shownRecord.status == 0) {
                    loadThumbnail(viewHolder.icon, currentFile);
                }
            } else if (currentFile.category.equalsIgnoreCase("video")) {
                viewHolder.icon.setBackgroundResource(R.drawable.ic_easytransfer_video);
            } else if (currentFile.category.equalsIgnoreCase("music")) {
                viewHolder.icon.setBackgroundResource(R.drawable.ic_easytransfer_music);
            } else {
                viewHolder.icon.setBackgroundResource(R.drawable.ic_easytransfer_file);
            }

            viewHolder.size.setText(shownRecord.getStatusText(context));
            // Status 2 shows the bar, using the record's type field as its progress, over a
            // translucent bubble. Status 0 hides the bar and picks the bubble background by
            // direction. Other statuses leave the bar and bubble as the recycled view had them.
            if (shownRecord.status == 2) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setProgress(shownRecord.type);
                viewHolder.bubble.setBackgroundColor(context.getResources().getColor(R.color.translucent_background));
            } else if (shownRecord.status == 0) {
                viewHolder.progressBar.setVisibility(View.GONE);
                if (shownRecord.direction == 0) {
                    viewHolder.bubble.setBackgroundResource(R.drawable.history_send_bg);
                } else {
                    viewHolder.bubble.setBackgroundResource(R.drawable.history_recv_progress_bg);
                }
            }


            String processFilesText;

            // Both directions fill the same four-argument summary string. Adding 1 turns a
            // zero-based counter into a one-based file number, so a counter of 0 shows as 1.
            if (shownRecord.direction == 0) {
                processFilesText = context.getString(R.string.history_item_summary, shownRecord.receivedCount + 1,
                        shownRecord.retryCount, shownRecord.priority, shownRecord.errorCode);
            } else {
                processFilesText = context.getString(R.string.history_item_summary, shownRecord.sentCount + 1,
                        shownRecord.retryCount, shownRecord.rate, shownRecord.progress);
            }

            viewHolder.progressText.setText(processFilesText);
            viewHolder.progressText.setSelected(true);
            // Retry state is set only for status 0. Sent rows hide the button. Received rows with
            // progress above 0 turn the status text red and show the button, and the rest use the
            // normal text color and hide it.
            if (shownRecord.status == 0) {
                if (shownRecord.direction == 0) {
                    // findViewById returns null when the inflated layout has no view with that id,
                    // which is why retryButton is null-checked.
                    if (viewHolder.retryButton != null) {
                        viewHolder.retryButton.setVisibility(View.GONE);
                    }
                } else {
                    if (shownRecord.progress > 0) {
                        viewHolder.size.setTextColor(
                                context.getResources().getColor(R.color.red));
                        if (viewHolder.retryButton != null) {
                            viewHolder.retryButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.size.setTextColor(
                                context.getResources().getColor(R.color.aliyun_black_tv));
                        if (viewHolder.retryButton != null) {
                            viewHolder.retryButton.setVisibility(View.GONE);
                        }
                    }
                }
            }

            if (viewHolder.retryButton != null) {
                // Rebound on every bind, like the row click, so the retry targets the record now
                // shown.
                viewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload(record);
                    }
                });
            }
            return convertView;
        }
        return null;
    }

    private void startDownload(TransferRecord record) {
        // The context is cast to RecordActivity, so this adapter must be built with that activity
        // as its context, or the cast throws.
        Intent intent = new Intent((RecordActivity) context, DownloadService.class);
        // reset state of the record
        record.status = 3;
        // The reset status, progress and error code are saved to the database before the intent is
        // sent.
        record.progress = 0;
        record.errorCode = 0;
        RecordDatabase.getInstance().updateRecord(record);

        intent.setAction("com.dranofen.com.dranofen.mobi360.DOWNLOAD_FILE");
        // The record is passed by its key, not as an object, and last_file_in_sequence is always
        // true from this path.
        intent.putExtra("record_key", record.getKey());
        intent.putExtra("last_file_in_sequence", true);
        AppController.instance.startSyncService(intent);
    }

    /**
     * Restarts every record whose status is 4 or 1. The read lock is enough, because only record
     * fields change and the list does not. Each startDownload call saves the record and starts the
     * service.
     */
    public void resumePending() {
        lock.readLock().lock();
        try {
            if (entries != null && entries.size() > 0) {
                for (TransferRecord record : entries) {
                    if (record.status == 4
                            || record.status == 1) {
                        startDownload(record);
                    }
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean hasPending() {
        // True when any record has status 4 or 1, the same test resumePending uses. A null or
        // empty list gives false, and the loop always visits every record.
        boolean hasPending = false;
        lock.readLock().lock();
        try {
            if (entries != null && entries.size() > 0) {
                for (TransferRecord record : entries) {
                    hasPending = (record.status == 4
                            || record.status == 1) || hasPending;
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return hasPending;
    }

    private void loadThumbnail(ImageView imageView, TransferFile file) {
        // With no placeholder the icon stays empty while the image loads, and on failure Ion shows
        // the photo icon.
        Ion.with(imageView).placeholder(null)
                .error(R.drawable.ic_easytransfer_photo).load(file.path);
    }

    /**
     * Runs on every row click and does nothing here; a subclass can override it.
     */
    public void onRecordClick(TransferRecord record) {

    }
}
