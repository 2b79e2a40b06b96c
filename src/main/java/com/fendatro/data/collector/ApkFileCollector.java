package com.fendatro.data.collector;

import android.content.Context;
import android.provider.MediaStore;

public class ApkFileCollector extends MediaFilesCollector {
	public ApkFileCollector(Context context) {
		super(context);
		// The ? is filled from mSelectionArgs, so any path ending in .apk matches.
		mSelection = MediaStore.Files.FileColumns.DATA + " like ?";
		mSelectionArgs = new String[]{"%.apk"};
	}
}
