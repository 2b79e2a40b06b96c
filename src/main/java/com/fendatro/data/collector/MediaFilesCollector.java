/*
 * Loads rows from the MediaStore external files table into MediaEntry records and keeps that list
 * current one path at a time. query replaces the whole list, newest modification first. addFile
 * looks up one path, appends what it finds and re-sorts the whole list by title, while removeFile
 * drops the first entry whose name equals the path. All three clear mIsQueryFinished, change the
 * list under the write lock and set the flag again; getItems and getTotalSize read under the read
 * lock.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fendatro.data.model.MediaEntry;
import com.dranofen.mobi360.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MediaFilesCollector implements IDataCollector {
    protected Context mContext;
    protected Cursor mCursor;
    protected String mSelection;
    protected String[] mSelectionArgs;
    /**
     * Null until query: addFile before that throws on addAll, the catch prints it and nothing is
     * added, while removeFile does nothing.
     */
    protected List<MediaEntry> mItems;
    protected String mSortOrder;
    protected boolean mIsQueryFinished;
    protected ReentrantReadWriteLock mRWLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock mReadLock = mRWLock.readLock();
    protected ReentrantReadWriteLock.WriteLock mWriteLock = mRWLock.writeLock();

    public final static Uri FILES_URI = MediaStore.Files.getContentUri("external");
    public static final String[] PROJECTION = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.SIZE
    };

    private Collator mCollator = Collator.getInstance(Locale.getDefault());
    /**
     * Sorts by the title, which readItems fills from the TITLE column, lowercased and compared
     * with the default locale's collator.
     */
    private Comparator<MediaEntry> mComparator = new Comparator<MediaEntry>(){
        @Override
        public int compare(MediaEntry item1, MediaEntry item2) {
            return compareByTitle(item1, item2);
        }
        public int compareByTitle(MediaEntry item1, MediaEntry item2) {
            return mCollator.compare(
                    item1.getTitle().toLowerCase(),
                    item2.getTitle().toLowerCase());
        }
    };

    public MediaFilesCollector(Context context) {
        mContext = context;
        mSelection = null;
        mSelectionArgs = null;
        mItems = null;
        // Newest first; this order holds only until the first addFile re-sorts by title.
        mSortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
        mIsQueryFinished = false;
    }

    @Override
    public void query() {
        mIsQueryFinished = false;
        // Runs before the lock is taken; a null selection returns every file row unless a subclass
        // sets mSelection.
        mCursor = mContext.getContentResolver().query(
                FILES_URI, PROJECTION, mSelection, mSelectionArgs, mSortOrder);
        mWriteLock.lock();
        try {
            mItems = MediaFilesCollector.readItems(mCursor);
            cleanup();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        mIsQueryFinished = true;
    }

    public void addFile(String path) {
        mIsQueryFinished = false;
        // The path is bound as an argument to an exact match on the DATA column, so quotes in it
        // need no escaping; with no sort order the provider's default applies.
        String[] selectionArgs = new String[] {path};
        Cursor cursor = mContext.getContentResolver().query(
                FILES_URI, PROJECTION, MediaStore.Files.FileColumns.DATA + " = ?", selectionArgs, null);
        List<MediaEntry> newItems = MediaFilesCollector.readItems(cursor);
        // Closed here because readItems leaves the cursor open.
        if (cursor != null) {
            cursor.close();
        }
        mWriteLock.lock();
        try {
            if (newItems != null && newItems.size() > 0) {
                // 如果找到相应文件，增加该文件
                Logger.info("Found new item, path: " + newItems.get(0).getName());
                // There is no check for an entry already present, so adding a path that is already
                // listed gives two entries for it.
                mItems.addAll(newItems);
                // Re-sorting by title replaces the date order from query across the whole list.
                Collections.sort(mItems, mComparator);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        mIsQueryFinished = true;
    }

    /**
     * Matches on name, which readItems fills from the DATA column, so path must be the full file
     * path; only the first match is removed, and the break also stops the loop before shifted
     * indices are read.
     */
    public void removeFile(String path) {
        mIsQueryFinished = false;
        mWriteLock.lock();
        try {
            if (mItems != null && mItems.size() > 0) {
                for (int i = 0; i < mItems.size(); i++) {
                    MediaEntry item = mItems.get(i);
                    if (item.getName().equals(path)) {
                        Logger.info("Removed item: " + item.getName());
                        mItems.remove(i);

                        // 找到并移除删除的文件
                        break;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        mIsQueryFinished = true;
    }

    @Override
    public boolean isQueryFinished() {
        return mIsQueryFinished;
    }

    /**
     * Sum of SIZE over the list; 0 before query.
     */
    @Override
    public long getTotalSize() {
        long size = 0;
        mReadLock.lock();
        try {
            if (mItems != null) {
                for (int i = 0; i < mItems.size(); i++) {
                    size += mItems.get(i).getSize();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return size;
    }

    @Override
    public void cleanup() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * The observer is ignored.
     */
    @Override
    public void registerDataObserver(ContentObserver observer) {
    }

    @Override
    public void unregisterDataObserver() {
    }

    public List<MediaEntry> getItems() {
        List<MediaEntry> result = null;
        mReadLock.lock();
        try {
            result = mItems;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    /**
     * A null cursor gives null; an empty cursor gives an empty list. The cursor is read from its
     * current position and is not closed here; the caller owns it. Every column read below must be
     * in PROJECTION, since getColumnIndex returns -1 for a missing one. Name holds the file path,
     * title holds the TITLE column and media type holds MEDIA_TYPE.
     */
    public static List<MediaEntry> readItems(Cursor cursor) {
        List<MediaEntry> items = null;

        if (cursor == null) {
            Logger.error("mCursor is null");
        } else if (cursor.getCount() == 0) {
            Logger.error("mCursor is empty");
            items = new ArrayList<MediaEntry>();
        } else {
            items = new ArrayList<MediaEntry>();
            while (cursor.moveToNext()) {
                MediaEntry item = new MediaEntry();
                item.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                item.setMediaType(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)));
                item.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)));
                item.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
                // Read with getInt, unlike GalleryCollector's getLong for the same column.
                item.setTimestamp(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
                items.add(item);
            }
        }
        return items;
    }
}
