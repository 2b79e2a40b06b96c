package com.fendatro.data.collector;

import android.content.Context;
import android.provider.MediaStore;

public class ArchiveFileCollector extends MediaFilesCollector {
	public ArchiveFileCollector(Context context) {
		super(context);
		// Each ? takes the next mSelectionArgs entry, so the number of placeholders and extensions
		// must stay equal (four here).
		mSelection = MediaStore.Files.FileColumns.DATA + " like ? OR " + 
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ?";
		mSelectionArgs = new String[]{"%.7z", "%.rar", "%.zip", "%.iso"};
	}
}
