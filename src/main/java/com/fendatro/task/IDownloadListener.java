/*
 * Callbacks for a download: the finished file, an error code with details, or progress out of a
 * total.
 */
package com.fendatro.task;

import java.io.File;

public interface IDownloadListener {
    void onDownloadCompleted(File file);
    void onDownloadError(int errCode, String details);
    void onDownloadProgress(int currentProgress, int total);
}
