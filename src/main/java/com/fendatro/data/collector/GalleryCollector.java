/*
 * Reads images from the MediaStore external images table into ToggleEntry records and derives two
 * storage lists and three album lists from them: overall, internal and external. query is the only
 * writer: it runs the content query unlocked, then under the write lock reads every row, closes
 * the cursor, splits items by storage type and groups them into albums by bucket name. The getters
 * return the current list references under the read lock, and all are null before the first query.
 * Subclasses narrow or reorder the query by setting mSelection, mSelectionArgs and mSortOrder in
 * their constructor, before query runs.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fendatro.data.model.Counter;
import com.fendatro.data.model.ToggleEntry;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GalleryCollector implements IDataCollector {
    protected Context mContext;
    /**
     * Open from the content query in query until cleanup closes it; the reference is not cleared
     * after closing.
     */
    protected Cursor mCursor;
    protected List<ToggleEntry> mItems;
    protected List<Counter> mAlbums;
    protected List<ToggleEntry> mInternalItems;
    protected List<ToggleEntry> mExternalItems;
    /**
     * Null selection and arguments ask for every row; subclasses such as NoGifGalleryCollector
     * replace them.
     */
    protected String mSelection;
    protected String[] mSelectionArgs;
    protected String mSortOrder;
    protected boolean mIsQueryFinished;
    protected static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * readItems reads every column listed here by name, and getColumnIndex returns -1 for a column
     * left out, so the two must stay in step.
     */
    protected static final String[] PROJECTION = new String[] {
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.TITLE,
        MediaStore.Images.ImageColumns.SIZE,
        MediaStore.Images.ImageColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };
    /**
     * Built fresh by buildInternalExternalAlbums on each query; null until then.
     */
    protected List<Counter> mInternalAlbums;
    protected List<Counter> mExternalAlbums;
    protected ReentrantReadWriteLock mRWLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock mReadLock = mRWLock.readLock();
    protected ReentrantReadWriteLock.WriteLock mWriteLock = mRWLock.writeLock();
    protected ContentObserver mObserver;
    protected Object mLock;

    /**
     * Captures the default locale once, when the collector is created, so a later locale change
     * does not affect either comparator.
     */
    private Collator mCollator = Collator.getInstance(Locale.getDefault());
    /**
     * Orders entries by album name, lowercased and then collated; a null album name throws
     * NullPointerException.
     */
    private Comparator<ToggleEntry> mItemComparator = new Comparator<ToggleEntry>(){
        @Override
        public int compare(ToggleEntry item1, ToggleEntry item2) {
            return compareItems(item1, item2);
        }
        public int compareItems(ToggleEntry item1, ToggleEntry item2) {
            return mCollator.compare(
                    item1.getAlbumName().toLowerCase(),
                    item2.getAlbumName().toLowerCase());
        }

    };

    /**
     * The same ordering applied to album keys, which hold bucket names; a null key throws.
     */
    private Comparator<Counter> mAlbumComparator = new Comparator<Counter>(){
        @Override
        public int compare(Counter item1, Counter item2) {
            return compareAlbums(item1, item2);
        }
        public int compareAlbums(Counter item1, Counter item2) {
            return mCollator.compare(
                    item1.getKey().toLowerCase(),
                    item2.getKey().toLowerCase());
        }

    };

    /**
     * Sorts by title, case-insensitively and ascending, unless a subclass replaces mSortOrder.
     */
    public GalleryCollector(Context context) {
        mContext = context;
        mCursor = null;
        mItems = null;
        mInternalItems = null;
        mExternalItems = null;
        mSelection = null;
        mSelectionArgs = null;
        mSortOrder = MediaStore.Images.ImageColumns.TITLE + " COLLATE NOCASE ASC";
        mIsQueryFinished = false;
        mAlbums = null;
        mObserver = null;
        mLock = new Object();
    }

    @Override
    public void query() {
        mIsQueryFinished = false;
        // The query runs before the lock is taken, so readers are blocked only while rows are
        // copied and the lists rebuilt.
        mCursor = mContext.getContentResolver().query(IMAGES_URI, PROJECTION, mSelection, mSelectionArgs, mSortOrder);
        mWriteLock.lock();
        try {
            // A null cursor yields a null mItems: the storage lists then become empty, buildAlbums
            // throws on the null list, the catch prints it, and all three album lists keep the
            // values from the previous query.
            mItems = GalleryCollector.readItems(mContext, mCursor);
            // Closes the cursor as soon as its rows are copied; this must follow readItems, which
            // reads the cursor and leaves it open.
            cleanup();
            // Must follow the assignment of mItems, which it splits.
            buildStorageTypeItems();
            mAlbums = GalleryCollector.buildAlbums(mItems);
            buildInternalExternalAlbums(mItems);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
        }
        mIsQueryFinished = true;
    }

    /**
     * 根据内部存储/外部存储分类记录
     */
    private void buildStorageTypeItems() {
        // Fresh lists each time, so items from an earlier query never linger; their order follows
        // mItems, which follows mSortOrder.
        mExternalItems = new ArrayList<ToggleEntry>();
        mInternalItems = new ArrayList<ToggleEntry>();
        if (mItems != null) {
            for (int i = 0; i < mItems.size(); ++ i) {
                ToggleEntry item = mItems.get(i);
                if (item.getStorageType() == 2) {
                    mExternalItems.add(item);
                } else if (item.getStorageType() == 1) {
                    mInternalItems.add(item);
                }
            }
        } else {
            Logger.debug("buildStorageTypeItems failed, image item list is null");
        }
    }

    @Override
    public void cleanup() {
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Builds one Counter per distinct album name, in first-seen order; its value is the path of
     * the album's first image and its count the number of images. Example: buckets A, B, A give [A
     * with 2, value the first A path; B with 1]. A null album name becomes one album keyed by
     * null. Throws on a null list.
     */
    public static List<Counter> buildAlbums(List<ToggleEntry> items) {
        Map<String, Counter> map = new HashMap<String, Counter>();
        List<Counter> albums = new ArrayList<Counter>();

        for (int i = 0; i < items.size(); i++) {
            ToggleEntry item = items.get(i);
            String key = item.getAlbumName();
            Counter album = map.get(key);

            if (album == null) {
                album = new Counter();
                album.setKey(key);
                album.setValue(item.getFilePath());
                albums.add(album);
            }
            album.increment();
            map.put(key, album);
        }
        map.clear();
        return albums;
    }

    /**
     * Each getter returns the live list reference, not a copy; the read lock guards only the read
     * of the field.
     */
    public List<Counter> getAlbums() {
        List<Counter> result = null;
        mReadLock.lock();
        try {
            result = mAlbums;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    public List<Counter> getInternalAlbums() {
        List<Counter> result = null;
        mReadLock.lock();
        try {
            result = mInternalAlbums;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    public List<Counter> getExternalAlbums() {
        List<Counter> result = null;
        mReadLock.lock();
        try {
            result = mExternalAlbums;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    /**
     * 根据内部存储/外部存储合并相册分类
     * @param items 相片文件信息
     */
    private void buildInternalExternalAlbums(List<ToggleEntry> items) {
        // Groups as buildAlbums does, but with a separate map per storage type, so one bucket name
        // present in both stores gives one Counter in each list. Example: Camera with two internal
        // images and one external image gives internal [Camera, 2] and external [Camera, 1], each
        // valued with the first path seen in its store.
        mInternalAlbums = new ArrayList<Counter>();
        mExternalAlbums = new ArrayList<Counter>();
        Map<String, Counter> internalMap = new HashMap<String, Counter>();
        Map<String, Counter> externalMap = new HashMap<String, Counter>();

        for (int i = 0; i < items.size(); i++) {
            ToggleEntry item = items.get(i);
            String key = item.getAlbumName();
            if (item.getStorageType() == 2) {
                Counter album = externalMap.get(key);
                if (album == null) {
                    album = new Counter();
                    album.setKey(key);
                    album.setValue(item.getFilePath());
                    mExternalAlbums.add(album);
                }
                album.increment();
                externalMap.put(key, album);

            } else if (item.getStorageType() == 1) {
                Counter album = internalMap.get(key);
                if (album == null) {
                    album = new Counter();
                    album.setKey(key);
                    album.setValue(item.getFilePath());
                    mInternalAlbums.add(album);
                }
                album.increment();
                internalMap.put(key, album);
            }
        }
        internalMap.clear();
        externalMap.clear();
    }

    @Override
    public boolean isQueryFinished() {
        return mIsQueryFinished;
    }

    /**
     * Sum of the SIZE column over all images; 0 before query or after an empty cursor.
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

    public List<ToggleEntry> getItems() {
        List<ToggleEntry> result = null;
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
     * Same live-reference rule as getAlbums; these two lists are empty rather than null after any
     * query that reached buildStorageTypeItems.
     */
    public List<ToggleEntry> getExternalItems() {
        List<ToggleEntry> result = null;
        mReadLock.lock();
        try {
            result = mExternalItems;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }

    public List<ToggleEntry> getInternalItems() {
        List<ToggleEntry> result = null;
        mReadLock.lock();
        try {
            result = mInternalItems;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
        }
        return result;
    }
    
    /**
     * A null cursor gives null and an empty one an empty list; rows are read from the cursor's
     * current position, and the caller closes the cursor.
     */
    public static List<ToggleEntry> readItems(Context context, Cursor cursor) {
        List<ToggleEntry> items = null;

        if (cursor == null) {
            Logger.error("mCursor is null");
        } else if (cursor.getCount() == 0) {
            Logger.error("mCursor is empty");
            items = new ArrayList<ToggleEntry>();
        } else {
            items = new ArrayList<ToggleEntry>();
            // Fetched once per call. The test is a plain string prefix, so with a backup path of
            // "/s/bk" an image at "/s/bk2/a.jpg" also counts as internal; a null file path or null
            // backup path makes the entry external.
            String dirPath = FileUtils.getBackupDirPath();
            while (cursor.moveToNext()) {
                ToggleEntry item = new ToggleEntry();
                item.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
                item.setFilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                // 1: internal (inside the backup directory), 2: external
                if (item.getFilePath() != null && dirPath != null && item.getFilePath().startsWith(dirPath)) {
                    item.setStorageType(1);
                } else {
                    item.setStorageType(2);
                }
                // DATE_MODIFIED holds seconds since the epoch and is read as a long.
                item.setTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)));
                item.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE)));
                item.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));
                // The album name is the bucket name that the album builders group by.
                item.setAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Only stores the observer; nothing in this class registers it with the content resolver.
     */
    @Override
    public void registerDataObserver(ContentObserver observer) {
        Logger.info("GalleryCollector, registerContentObserver");
        mObserver = observer;
    }

    @Override
    public void unregisterDataObserver() {
        Logger.info("GalleryCollector, unregisterContentObserver");
        mObserver = null;
    }
}
