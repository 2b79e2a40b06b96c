/*
 * Narrows GalleryCollector's image query to paths not ending in .gif and sorts by bucket name,
 * case-insensitively and locale-aware, instead of by title.
 */
package com.fendatro.data.collector;

import android.content.Context;
import android.provider.MediaStore;

public class NoGifGalleryCollector extends GalleryCollector {
    public NoGifGalleryCollector(Context context) {
        super(context);

        mSelection = MediaStore.Images.ImageColumns.DATA + " not like ?";
        mSelectionArgs = new String[]{"%.gif"};
        mSortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " COLLATE NOCASE COLLATE LOCALIZED ASC";
    }
}
