/*
 * Holds the state of one transfer task: direction, status code, byte counts, file counts and the
 * list of files it covers. A new record stamps the current time, which getKey turns into its
 * database key. copyFrom takes every field except timestamp from another record, so the copy keeps
 * its own key. getStatusText turns the status and sizes into the text shown for the record.
 */
package com.dranofen.mobi360.data;

import android.content.Context;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.util.StorageUtils;

import java.util.Date;
import java.util.List;

public class TransferRecord {

    /**
     * Milliseconds since the epoch at construction; getKey depends on it, so changing it moves the
     * record to another key.
     */
    public long timestamp;
    public int status;
    public int direction;
    public Date createdAt;
    public int retryCount;
    public int progress;
    public int rate;
    public long totalSize;
    public long sentSize;
    public long receivedSize;
    public String fileName;
    public int type;
    public int sentCount;
    public int receivedCount;
    public int errorCode;
    public int priority;
    public List<TransferFile> items;
    public boolean cancelled;

    public TransferRecord() {
        resetDefaults();
    }

    private void resetDefaults() {
        timestamp = System.currentTimeMillis();
        // New records start with status 3, which getStatusText shows as queued; createdAt is not
        // set here and stays null until assigned.
        status = 3;
        direction = 1;
        retryCount = 0;
        progress = 0;
        rate = 0;
        totalSize = 0;
        sentSize = 0;
        receivedSize = 0;
        fileName = "";
        type = 0;
        sentCount = 0;
        receivedCount = 0;
        errorCode = 0;
        priority = 0;
        items = null;
        cancelled = false;
    }

    public void copyFrom(TransferRecord another) {
        createdAt = another.createdAt;
        totalSize = another.totalSize;
        sentSize = another.sentSize;
        receivedSize = another.receivedSize;
        status = another.status;
        type = another.type;
        fileName = another.fileName;
        direction = another.direction;
        retryCount = another.retryCount;
        progress = another.progress;
        rate = another.rate;
        sentCount = another.sentCount;
        receivedCount = another.receivedCount;
        errorCode = another.errorCode;
        priority = another.priority;
        // Assigns the reference, so both records share one items list and later changes show in
        // both.
        items = another.items;
        cancelled = another.cancelled;
    }

    /**
     * Replaces the entry at item.index; does nothing when items is null, and index must already be
     * within the list or List.set throws.
     */
    public void putItem(TransferFile item) {
        if(items != null) {
            items.set(item.index, item);
        }
    }

    public String getKey() {
        return "record:" + this.timestamp;
    }

    public String getStatusText(Context context) {
        String result = "";
        if(direction == 1) {
            if(status == 0) {
                long total = sentSize + receivedSize;
                // When totalSize is unknown (0), the done amount is shown on both sides, e.g. sent
                // 512 and received 0 gives formatSizeShort(512) + "/" + formatSizeShort(512).
                if (totalSize > 0) {
                    result = StorageUtils.formatSizeShort(total) + "/" + StorageUtils.formatSizeShort(totalSize);
                } else {
                    result = StorageUtils.formatSizeShort(total) + "/" + StorageUtils.formatSizeShort(total);
                }
            } else if (status == 2) {
                long total = sentSize + receivedSize;
                if (totalSize > 0) {
                    result = StorageUtils.formatSizeShort(total) + "/" + StorageUtils.formatSizeShort(totalSize);
                } else {
                    result = StorageUtils.formatSizeShort(total) + "/" + StorageUtils.formatSizeShort(total);
                }
            } else if (status == 3) {
                result = context.getString(R.string.record_status_queue);
            } else if (status == 1) {
                result = context.getString(R.string.record_status_failed_network_error);
            } else if (status == 4) {
                result = context.getString(R.string.record_status_failed_no_space);
            }
        }
        else {
            // For any direction other than 1 the status is ignored and the total size appears on
            // both sides; for direction 1 with a status outside 0 to 4 the result stays "".
            result = StorageUtils.formatSizeShort(totalSize) + "/" + StorageUtils.formatSizeShort(totalSize);
        }

        return result;
    }

}
