/*
 * Lets Picasso load thumbnails for video files addressed by a Uri whose scheme equals videoScheme.
 * It takes the file path from the Uri and asks ThumbnailUtils for a mini-size frame.
 */
package com.dranofen.mobi360.picasso;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class VideoThumbnailRequestHandler extends RequestHandler {
    public String videoScheme = "video";
    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        if (videoScheme.equals(scheme)) {
            return true;
        }

        return false;
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
