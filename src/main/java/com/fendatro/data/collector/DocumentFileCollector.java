/*
 * Selects media-store files whose path ends in one of seven office-document extensions. The seven
 * LIKE placeholders bind the seven patterns in mSelectionArgs in order, so adding an extension
 * means adding both.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.provider.MediaStore;

public class DocumentFileCollector extends MediaFilesCollector {
	public DocumentFileCollector(Context context) {
		super(context);
		mSelection = MediaStore.Files.FileColumns.DATA + " like ? OR " + 
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ? OR " +
		            MediaStore.Files.FileColumns.DATA + " like ?";
		mSelectionArgs = new String[]{"%.doc", "%.docx", "%.ppt", "%.pptx", "%.xls", "%.xlsx", "%.wps"};
	}
}
