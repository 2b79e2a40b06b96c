package com.fendatro.data.collector;

import android.content.Context;
import android.provider.MediaStore;

public class ApkFileCollector extends MediaFilesCollector {
	public ApkFileCollector(Context context) {
		super(context);
		// The ? is filled from selectionArgs, so any path ending in .apk matches.
		selection = MediaStore.Files.FileColumns.DATA + " like ?";
		selectionArgs = new String[]{"%.apk"};
	}
}
