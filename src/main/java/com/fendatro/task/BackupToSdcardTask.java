/*
 * Copies a list of files into a chosen DocumentFile folder in the background, putting each file in
 * a subfolder named after its album when one is set. Callers set the listener, items and backup
 * folder before executing; doInBackground reads the item list, so setItems must have been called.
 * Each file publishes a 1-based index and its name as progress. On the main thread the listener
 * hears either that the backup failed, when a folder or target file could not be created and the
 * loop stopped, or that it completed with counts of successful and failed copies.
 */
package com.fendatro.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.fendatro.listener.BackupToSdcardHandler;
import com.dranofen.mobi360.data.PeerInfo;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupToSdcardTask extends AsyncTask<Void, String, Void> {
    private Context context;
    private BackupToSdcardHandler listener;
    private List<PeerInfo> items;
    /**
     * Set when an album folder or target file cannot be created; the item that stops the run
     * counts as neither success nor failure.
     */
    private boolean aborted;
    private int successCount;
    private int failCount;
    private DocumentFile backupDir;

    public BackupToSdcardTask(Context context) {
        this.context = context;
        listener = null;
        failCount = 0;
        successCount = 0;
        aborted = false;
    }

    public void setListener(BackupToSdcardHandler listener) {
        this.listener = listener;
    }

    /**
     * The caller's list is copied, so later changes to it do not affect the run; null or empty
     * gives an empty list, and the run then reports completion with zero counts.
     */
    public void setItems(List<PeerInfo> items) {
        if (items != null && items.size() > 0) {
            this.items = new ArrayList<>(items);
        } else {
            this.items = new ArrayList<>();
        }
    }

    public void setBackupDir(DocumentFile backupDir) {
        this.backupDir = backupDir;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.debug("Start backing up file to sdcard task...");
        if (backupDir != null) {
            for (int i = 0; i < items.size(); i++) {
                PeerInfo info = items.get(i);
                // Only the last segment of this path names the copy in the backup folder.
                File file = new File(info.getName());
                Logger.debug("Backup file: " + file.getName());
                // Progress is typed as String, so the index travels as text and reportProgress
                // parses it back.
                publishProgress(String.valueOf(i + 1), file.getName());
                DocumentFile backupFile = null;
                if (!TextUtils.isEmpty(info.getAlbum())) {     // This can be album name
                    // An existing album folder is reused; a non-folder entry with that name makes
                    // the code try to create a new folder instead.
                    DocumentFile albumDir = backupDir.findFile(info.getAlbum());
                    if (albumDir != null && albumDir.isDirectory()) {
                        Logger.debug("Album: " + info.getAlbum() + " already exist in backup dir " + backupDir.getName() + " -> don't need to create a new one");
                    } else {
                        albumDir = backupDir.createDirectory(info.getAlbum());
                    }
                    if (albumDir == null) {
                        Logger.debug("Can't create album: " + info.getAlbum());
                        aborted = true;
                        break;
                    }
                    backupFile = albumDir.findFile(file.getName());
                    if (backupFile != null && backupFile.isFile()) {
                        Logger.debug("File: " + file.getName() + " already exist in album " + albumDir.getName() + " -> overwrite it");
                    } else {
                        backupFile = albumDir.createFile("*/*", file.getName());
                    }
                } else {
                    backupFile = backupDir.findFile(file.getName());
                    if (backupFile != null && backupFile.isFile()) {
                        Logger.debug("File: " + file.getName() + " already exist in backup dir " + backupDir.getName() + " -> overwrite it");
                    } else {
                        backupFile = backupDir.createFile("*/*", file.getName());
                    }
                }
                // A failed copy is only counted and the loop goes on, while a file that cannot be
                // created stops the whole run.
                if (backupFile != null) {
                    boolean result = FileUtils.copyFileToUri(context.getApplicationContext(), backupFile.getUri(), file);
                    Logger.debug("Copy file: " + file.getName() + ", success? " + result);
                    if (result) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } else {
                    Logger.debug("Can't create file: " + file.getName());
                    aborted = true;
                    break;
                }
            }
        } else {
            // With no backup folder nothing is copied, and since aborted stays false the listener
            // is told the backup completed with zero successes and zero failures.
            Logger.error("BackupSdcardTask fail, backup dir is null");
        }
        Logger.debug("Back up to sdcard task completed, success? " + successCount + ", fail? " + failCount);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        notifyResult(unused);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        reportProgress(values);
    }

    protected void reportProgress(String... params) {
        if (listener != null) {
            // For the third of five items the listener receives total 5, current 3 and that item's
            // name.
            int current = Integer.valueOf(params[0]);
            String itemName = params[1];
            listener.onSdcardBackupProgress(items.size(), current, itemName);
        }
    }

    protected void notifyResult(Void v) {
        if (listener != null) {
            if (aborted) {
                listener.onSdcardBackupFailed();
            } else {
                listener.onSdcardBackupCompleted(successCount, failCount);
            }
        }
    }
}
