/*
 * Selects media-store files over 50 MiB (52,428,800 bytes); the limit is inlined, so the selection
 * arguments are null.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.provider.MediaStore;

public class LargeFileCollector extends MediaFilesCollector {
	public LargeFileCollector(Context context) {
		super(context);
		mSelection = MediaStore.Files.FileColumns.SIZE + " > " + 50 * 1024 * 1024;
		mSelectionArgs = null;
	}
}
