package com.dranofen.mobi360.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens a local file in another app through ACTION_VIEW on its file URI.
 */
public class FileOpener {

    /**
     * Opens the file with the MIME type FileTypes gives for its extension.
     */
    public static void openFile(String path, Activity activity) {
        openFile(path, activity, FileTypes.getMimeType(path));
    }

    /**
     * Opens the file with the given MIME type, e.g. "audio/*". When no app handles it, this is
     * only logged.
     */
    public static void openFile(String path, Activity activity, String mimeType) {
        Logger.info("Open file: " + path + ", mime type: " + mimeType);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("No activity found to open " + path + " as " + mimeType);
        }
    }

    /**
     * Like openFile, for any file: an extension FileTypes does not know is opened with the
     * wildcard type, so every viewer is offered.
     */
    public static void open(String path, Activity activity) {
        String mimeType = FileTypes.getMimeType(path);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        openFile(path, activity, mimeType);
    }
}
