/*
 * Loads every audio entry from the external media store into memory and keeps it as one list plus
 * two views split by a storage type, 1 or 2, that depends on whether the file path starts with the
 * backup directory. query fills all three lists under the write lock, while the size sum and the
 * getters read them under the read lock. readAudioItems is static and maps cursor rows to records,
 * making one extra album lookup per row to attach album art. removeItem drops an entry without
 * querying again. queryFinished is false while query runs and turns true when it ends, whether or
 * not reading succeeded.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import com.fendatro.data.model.StorageInfo;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AudioCollector implements IDataCollector {
    private Context context;
    private Cursor cursor;
    private List<StorageInfo> audioItems;
    private List<StorageInfo> externalItems;
    private List<StorageInfo> internalItems;
    private boolean queryFinished;
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    protected ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    protected ContentObserver dataObserver;
    private Collator collator = Collator.getInstance(Locale.getDefault());
    private Comparator<StorageInfo> audioComparator = new Comparator<StorageInfo>() {
        @Override
        public int compare(StorageInfo o1, StorageInfo o2) {
            return compareAudioItems(o1, o2);
        }

        public int compareAudioItems(StorageInfo c1, StorageInfo c2) {
            if (c1.getTimestamp() < c2.getTimestamp()) {
                return 1;
            } else if (c1.getTimestamp() > c2.getTimestamp()) {
                return -1;
            }

            return 0;
        }
    };

    private static final Uri audioContentUri = Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri albumContentUri = Audio.Albums.EXTERNAL_CONTENT_URI;
    /**
     * readAudioItems looks each of these columns up by name, so every column it reads must stay
     * listed here.
     */
    private static final String[] projection = new String[]{
            Audio.Media._ID,
            Audio.Media.DATA,
            Audio.Media.TITLE,
            Audio.Media.DURATION,
            Audio.Media.SIZE,
            Audio.Media.DATE_MODIFIED,
            Audio.Media.ALBUM_ID
    };

    public AudioCollector(Context context) {
        this.context = context;
        this.cursor = null;
        audioItems = null;
        queryFinished = false;
        dataObserver = null;
    }

    public void query() {
        queryFinished = false;
        // The cursor is fetched before the lock is taken. Row reading and list replacement then
        // happen under the write lock, so readers see either the old lists or the new ones.
        cursor = context.getContentResolver().query(audioContentUri, projection, null, null,
                Audio.Media.DATE_MODIFIED + " DESC");
        writeLock.lock();
        try {
            audioItems = readAudioItems(context, cursor);
            // Closes the cursor as soon as its rows are copied; nothing later in the class reads
            // from it.
            cleanup();
            // Must come after readAudioItems, because the two split lists are built from the
            // audioItems just stored.
            buildStorageTypeItems();
        } catch (Exception e) {
            // The exception is only printed; queryFinished still becomes true below, and the
            // fields keep whatever was assigned before the failure.
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        queryFinished = true;
    }

    /**
     * Returns null for a null cursor and an empty list for a cursor with no rows, so callers must
     * tell these apart. Rows are read from the current position with moveToNext, so a fresh cursor
     * yields every row in the order the query sorted them.
     */
    public static List<StorageInfo> readAudioItems(Context context, Cursor cursor) {
        if (cursor == null) {
            Logger.error("mCursor is null");
            return null;
        } else if (cursor.getCount() == 0) {
            Logger.error("mCursor is empty");
            return new ArrayList<StorageInfo>();
        }

        // Fetched once per call rather than per row. A null result puts every item into storage
        // type 2.
        String backupDirPath = FileUtils.getBackupDirPath();
        List<StorageInfo> items = new ArrayList<StorageInfo>();
        while (cursor.moveToNext()) {
            StorageInfo info = new StorageInfo();
            info.setId(cursor.getInt(cursor.getColumnIndex(Audio.Media._ID)));
            info.setFilePath(cursor.getString(cursor.getColumnIndex(Audio.Media.DATA)));
            // Storage type 1: under the backup directory, 2: anywhere else
            if (info.getFilePath() == null || backupDirPath == null
                    || !info.getFilePath().startsWith(backupDirPath)) {
                info.setStorageType(2);
            } else {
                info.setStorageType(1);
            }
            info.setName(cursor.getString(cursor.getColumnIndex(Audio.Media.TITLE)));
            info.setDuration(cursor.getLong(cursor.getColumnIndex(Audio.Media.DURATION)));
            info.setSize(cursor.getLong(cursor.getColumnIndex(Audio.Media.SIZE)));
            info.setTimestamp(cursor.getLong(cursor.getColumnIndex(Audio.Media.DATE_MODIFIED)));

            // Get album art path from album
            int albumId = cursor.getInt(cursor.getColumnIndex(Audio.Media.ALBUM_ID));
            try {
                // Runs one album query per audio row, so n tracks cost n extra provider queries.
                // The album id is bound to the placeholder; for example, id 7 becomes the argument
                // "7".
                Cursor albumCursor = context.getContentResolver().query(albumContentUri,
                        new String[]{Audio.Albums._ID, Audio.Albums.ALBUM_ART},
                        Audio.Albums._ID + "=?",
                        new String[]{String.valueOf(albumId)}, null);
                // The album art path stays null when the album has no row or the lookup throws.
                if (albumCursor != null) {
                    if (albumCursor.moveToFirst()) {
                        info.setAlbumArtPath(albumCursor.getString(albumCursor.getColumnIndex(Audio.Albums.ALBUM_ART)));
                    } else {
                        info.setAlbumArtPath(null);
                    }
                    albumCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                info.setAlbumArtPath(null);
            }

            items.add(info);
        }
        return items;
    }

    public boolean isQueryFinished() {
        return queryFinished;
    }

    /**
     * Sums the size of every loaded item under the read lock. For example, items of 3000 and 5000
     * bytes give 8000. Returns 0 before the first query or when the cursor was null.
     */
    public long getTotalSize() {
        long totalSize = 0;
        readLock.lock();
        try {
            if (audioItems == null) {
                return totalSize;
            }

            totalSize = 0;
            for (int i = 0; i < audioItems.size(); i++) {
                StorageInfo item = audioItems.get(i);
                totalSize += item.getSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return totalSize;
    }

    /**
     * Runs inside query's write lock. Both lists are recreated even when audioItems is null, so
     * after a query they are empty rather than null. An item whose type is neither 1 nor 2 would
     * go into neither list.
     */
    private void buildStorageTypeItems() {
        externalItems = new ArrayList<StorageInfo>();
        internalItems = new ArrayList<StorageInfo>();
        if (audioItems != null) {
            for (int i = 0; i < audioItems.size(); i++) {
                StorageInfo item = audioItems.get(i);
                if (item.getStorageType() == 2) {
                    externalItems.add(item);
                } else if (item.getStorageType() == 1) {
                    internalItems.add(item);
                }
            }
        } else {
            Logger.debug("buildStorageTypeItems failed, audio item list is null");
        }
    }

    public void cleanup() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Only keeps the reference; nothing in this class registers it with a content resolver or
     * calls it.
     */
    @Override
    public void registerDataObserver(ContentObserver dataObserver) {
        Logger.info("AudioCollector, registerContentObserver");
        this.dataObserver = dataObserver;
    }

    @Override
    public void unregisterDataObserver() {
        Logger.info("AudioCollector, unregisterContentObserver");
        dataObserver = null;
    }

    /**
     * The lock guards only the read of the field. The caller receives the same list object that
     * removeItem edits and that the next query replaces, so the caller's iteration is not covered
     * by the lock.
     */
    public List<StorageInfo> getAudioItems() {
        readLock.lock();
        try {
            return audioItems;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return null;
    }

    public List<StorageInfo> getExternalItems() {
        readLock.lock();
        try {
            return externalItems;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return null;
    }

    /**
     * Drops a deleted item from the lists, so that a refresh from them, such as one whose wait began before the
     * delete, does not show it again.
     */
    public void removeItem(StorageInfo item) {
        writeLock.lock();
        try {
            // The split lists are built in the same query step that sets audioItems. Removal uses
            // the item's equals and drops only the first match from each list; the split lists
            // share the same objects, so all three must be edited.
            if (audioItems != null) {
                audioItems.remove(item);
                internalItems.remove(item);
                externalItems.remove(item);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holds the items of storage type 1, those under the backup directory; it is returned live, as
     * in getAudioItems.
     */
    public List<StorageInfo> getInternalItems() {
        readLock.lock();
        try {
            return internalItems;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return null;
    }
}
