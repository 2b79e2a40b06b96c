/*
 * Selects media-store files whose path ends in one of eight e-book or text extensions. Each
 * pattern matches only its exact suffix, so "%.ebk" does not match ".ebk1", and each numbered
 * variant needs its own pattern.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.provider.MediaStore;

public class EbookFileCollector extends MediaFilesCollector {
	public EbookFileCollector(Context context) {
		super(context);
		mSelection = MediaStore.Files.FileColumns.DATA + " like ? OR " + 
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ?";
		mSelectionArgs = new String[]{"%.umd", "%.ebk", "%.ebk1", "%.ebk2", "%.txt", "%.epub", "%.chm",  "%.pdf"};
	}
}
