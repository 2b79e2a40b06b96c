/*
 * Loads every video in MediaStore's external video table into DurationEntry objects, newest
 * modification first, and looks up a thumbnail path for each one separately. query() runs the load
 * on the calling thread under the write lock: it parses the cursor, closes it, then splits the
 * entries by whether their path lies under the backup directory. getTotalSize and the getters read
 * those lists under the read lock. An observer given to registerDataObserver is attached to the
 * video URI only when query() next runs.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fendatro.data.model.DurationEntry;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoCollector implements IDataCollector {

	private static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private static final Uri thumbnailUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
	private static final String[] videoProjection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED };
	private static final String[] thumbnailProjection = { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA };

	/**
	 * query() swaps the lists under the write lock. The getters return the list objects
	 * themselves, so readers hold the lock only while fetching the reference.
	 */
	protected ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	protected ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
	protected ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
	private Collator collator = Collator.getInstance(Locale.getDefault());
	private Comparator<DurationEntry> dateComparator = new Comparator<DurationEntry>() {

		@Override
		public int compare(DurationEntry object1, DurationEntry object2) {
			return compareDates(object1, object2);
		}

		public int compareDates(DurationEntry item1, DurationEntry item2) {
			if (item1.getTimestamp() < item2.getTimestamp())
				return 1;
			else if (item1.getTimestamp() > item2.getTimestamp())
				return -1;
			else
				return 0;
		}
	};

	private Context context;
	private Cursor cursor;
	private List<DurationEntry> videos;
	private List<DurationEntry> externalVideos;
	private List<DurationEntry> internalVideos;

	/**
	 * False while query() runs and true once it returns, including when parsing threw and the old
	 * lists were kept.
	 */
	private boolean queryFinished;
	protected ContentObserver dataObserver;

	public VideoCollector(Context context) {
		this.context = context;
		this.cursor = null;
		this.videos = null;
		this.queryFinished = false;
		this.dataObserver = null;
	}

	@Override
	public void query() {
		queryFinished = false;
		// The resolver may return null, in which case parseCursor returns null and both storage
		// lists end up empty.
		cursor = context.getContentResolver().query(videoUri, videoProjection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
		if (dataObserver != null) {
			// watched once, on the resolver: the cursor is closed right after parsing
			context.getContentResolver().unregisterContentObserver(dataObserver);
			// notifyForDescendants is true, so changes to individual video URIs under the table
			// also reach the observer; unregistering first keeps repeated queries from registering
			// it twice.
			context.getContentResolver().registerContentObserver(videoUri, true, dataObserver);
		}
		writeLock.lock();
		try {
			// If parsing throws, the catch skips both the assignment and the split, so the
			// previous lists stay in place.
			videos = parseCursor(cursor);
			cleanup();
			buildStorageLists();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			writeLock.unlock();
		}
		queryFinished = true;
	}

	@Override
	public boolean isQueryFinished() {
		return queryFinished;
	}

	/**
	 * Sums the SIZE column, which MediaStore keeps in bytes, over all videos; the result is 0
	 * before any query or when the list is null.
	 */
	@Override
	public long getTotalSize() {
		long size = 0;
		readLock.lock();
		try {
			if (videos != null) {
				for (int i = 0; i < videos.size(); i++) {
					size += videos.get(i).getSize();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			readLock.unlock();
		}
		return size;
	}

	// splits the videos by storage state: 2 goes to externalVideos, 1 to internalVideos
	private void buildStorageLists() {
		externalVideos = new ArrayList<DurationEntry>();
		internalVideos = new ArrayList<DurationEntry>();
		if (null != videos) {
			for (int i = 0; i < videos.size(); i++) {
				DurationEntry item = videos.get(i);
				if (item.getStorageType() == 2)
					externalVideos.add(item);
				else if (item.getStorageType() == 1)
					internalVideos.add(item);
			}
		} else {
			Logger.debug("buildStorageTypeItems failed, video item list is null");
		}
	}

	/**
	 * Closes the cursor of the last query; query() calls this straight after parsing, so that
	 * cursor can't be used afterwards.
	 */
	@Override
	public void cleanup() {
		if (cursor != null)
			cursor.close();
	}

	@Override
	public void registerDataObserver(ContentObserver dataObserver) {
		Logger.info("VideoCollector, registerContentObserver");
		this.dataObserver = dataObserver;
	}

	@Override
	public void unregisterDataObserver() {
		Logger.info("VideoCollector, unregisterContentObserver");
		if (dataObserver != null)
			context.getContentResolver().unregisterContentObserver(dataObserver);
		dataObserver = null;
	}

	public List<DurationEntry> getVideos() {
		readLock.lock();
		try {
			return videos;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			readLock.unlock();
		}
		return null;
	}

	public List<DurationEntry> getExternalVideos() {
		readLock.lock();
		try {
			return externalVideos;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			readLock.unlock();
		}
		return null;
	}

	public List<DurationEntry> getInternalVideos() {
		readLock.lock();
		try {
			return internalVideos;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			readLock.unlock();
		}
		return null;
	}

	public List<DurationEntry> parseCursor(Cursor cursor) {
		// A null cursor gives null and an empty one gives an empty list. Otherwise rows are read
		// with moveToNext from the cursor's current position, which for a fresh cursor is before
		// the first row.
		List<DurationEntry> list = null;
		if (cursor == null) {
			Logger.error("mCursor is null");
		} else if (cursor.getCount() == 0) {
			Logger.error("mCursor is empty");
			list = new ArrayList<DurationEntry>();
		} else {
			String backupDirPath = FileUtils.getBackupDirPath();
			list = new ArrayList<DurationEntry>();
			while (cursor.moveToNext()) {
				DurationEntry entry = new DurationEntry();

				entry.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
				entry.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
				// A path starting with the backup directory gets type 1, and anything else gets 2,
				// null path or null backup directory included: with /sdcard/Backup,
				// /sdcard/Backup/a.mp4 gives 1 and /sdcard/DCIM/b.mp4 gives 2.
				if (null == entry.getName() || null == backupDirPath || !entry.getName().startsWith(backupDirPath)) {
					entry.setStorageType(2);
				} else {
					entry.setStorageType(1);
				}
				entry.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
				entry.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
				entry.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
				entry.setTimestamp(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)));

				String[] params = { String.valueOf(entry.getId()) };
				// Runs one extra thumbnail query per video, keyed by video id, so n videos cost n
				// + 1 queries. Only the first thumbnail row is used, and a video without one keeps
				// its file path unset.
				Cursor thumbnailCursor = context.getContentResolver().query(thumbnailUri, thumbnailProjection, MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", params, null);
				if (thumbnailCursor != null) {
					if (thumbnailCursor.moveToFirst()) {
						String thumbnailPath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
						entry.setFilePath(thumbnailPath);
					}
					thumbnailCursor.close();
				}
				list.add(entry);
			}
		}
		return list;
	}

}
