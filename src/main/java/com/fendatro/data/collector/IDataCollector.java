/*
 * Shared collector lifecycle: query loads data, then callers check completion, read the total size
 * and call cleanup.
 */
package com.fendatro.data.collector;

import android.database.ContentObserver;

public interface IDataCollector {
	public void query();
	public boolean isQueryFinished();
	public long getTotalSize();
	public void cleanup();
	public void registerDataObserver(ContentObserver observer);
	public void unregisterDataObserver();
}
