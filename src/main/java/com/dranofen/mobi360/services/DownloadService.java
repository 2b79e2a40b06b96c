/*
 * Receives the files of a stored transfer record one at a time on the IntentService worker thread.
 * onHandleIntent accepts only the download action. handleDownloadAction then loads the record by
 * its "record_key" extra and runs a DownloadTask inline for each item that is not already
 * completed or receiving. downloadItem fetches each item with Ion and blocks on the future, so
 * items finish in order. Progress, status and byte counts are written into the shared
 * TransferRecord, stored through RecordDatabase, and pushed to the history list and to toasts via
 * mainHandler, which onCreate must set before any intent is handled.
 */
package com.dranofen.mobi360.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.mobitool.mobi360.R;
import com.snappydb.SnappydbException;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.activity.RecordActivity;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DownloadService extends IntentService {

    /**
     * Checked by the progress callback and the error path to tell a cancellation from a failure;
     * reset to false at the start of each download intent.
     */
    private boolean cancelled;
    private RecordDatabase recordDatabase;

    public DownloadService()
    {
        super("DownloadService");
        Logger.info("Download Service is started.");
        recordDatabase = RecordDatabase.getInstance();
    }

    /**
     * Bound to the main looper in onCreate; all UI work from the worker thread and from Ion
     * callbacks is posted through it.
     */
    private Handler mainHandler;


    @Override
    public void onCreate()
    {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Any other action, or a null intent, is ignored.
            if ("com.dranofen.com.dranofen.mobi360.DOWNLOAD_FILE".equals(action)) {
                handleDownloadAction(intent);
            }
        }
    }


    private void handleDownloadAction(Intent intent) {

        cancelled = false;

        final String recordKey = intent.getStringExtra("record_key");


        try {
            // A database exception here or later in the loop is caught below, logged, and ends the
            // rest of this intent.
            TransferRecord record = recordDatabase.getRecord(recordKey);

            List<TransferFile> recordItemList = record.items;

            Logger.info("handleDownloadAction total file: " + recordItemList.size());

            // Marks the record as receiving in memory only; it is stored when an item later calls
            // updateRecord.
            record.status = 2;

            for (TransferFile recordItem : recordItemList) {

                // status 0: completed, 2: receiving
                if (recordItem.status == 0 || recordItem.status == 2) {

                    Logger.debug("Recording status: " + recordItem.status + ", don't need to download anymore");

                } else {
                    // run() is called directly instead of on a new thread, and downloadItem blocks
                    // on its Ion future, so items download one after another and the final log
                    // line runs only after each item has ended.
                    new DownloadTask(record, recordItem).run();
                }
            }


            Logger.debug("All download thread finished");

        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pairs a record with one of its items so a single download can be run as a Runnable; it holds
     * nothing beyond those two references.
     */
    public class DownloadTask implements Runnable {

        private TransferRecord record;
        private TransferFile item;

        public DownloadTask(TransferRecord record, TransferFile recordItem)
        {
            this.record = record;
            this.item = recordItem;
        }

        @Override
        public void run() {
            downloadItem(record, item);
        }
    }


    /**
     * Static, so the one-second UI throttle is shared by every item and every service instance in
     * the process; the progress callback and the non-final completion path both check and reset
     * it.
     */
    private static long lastUiUpdateTime = System.currentTimeMillis();

    /**
     * Outcomes set recordItem.status to 0 on success, 1 on failure, or 4 when cancelled or out of
     * space. On every path the item is put back into the record, and when its index equals
     * record.retryCount - 1 the record status and a toast follow from it.
     */
    private void downloadItem(final TransferRecord record, final TransferFile recordItem)
    {
        final Context context = AppController.instance.getApplicationContext();

        final String path;

        // sentCount becomes the index of the item now in flight.
        record.sentCount = recordItem.index;
        recordItem.status = 2;

        final long startTime = System.currentTimeMillis();

        File saveDir = StorageUtils.getNestedStorageDir(recordItem.category, recordItem.subDir);

        // App data items take their local path from the decoded download URL, with its directories
        // created first. Other categories save under the category storage directory and are
        // rejected if the file name resolves outside it.
        if ("app_data".equalsIgnoreCase(recordItem.category)) {
            Logger.info("Downloading app data file: " + recordItem.path);
            String downloadPath = Uri.decode(recordItem.path);
            StorageUtils.createAppDirs(downloadPath);
            path = StorageUtils.getFilePathFromDownloadUrl(downloadPath);
        } else {
            path = saveDir.getAbsolutePath() + File.separator + recordItem.fileName;
            // A fileName such as "../x" canonicalises outside saveDir, so the item is failed
            // without any network request.
            if (!isInsideDir(saveDir, new File(path))) {
                Logger.debug("Target path is outside of storage directory: " + path);
                record.progress++;
                if (recordItem.index == record.retryCount - 1) {
                    record.status = 1;
                    String toastText = String.format(getString(R.string.receive_failed), record.fileName);

                    showToast(toastText);
                }

                recordItem.status = 1;
                record.putItem(recordItem);
                recordDatabase.updateRecord(record);

                updateHistoryUI(record);
                return;
            }
        }

        File file = new File(path);

        // Clears any earlier copy at the final path; Ion itself writes to the path that
        // FileUtils.getDownloadPath derives from it.
        if (file != null && file.exists()) {
            Logger.info("@@@@@@@@@@@@@@@@@ File: " + file.getAbsolutePath() + " exist, remove it first");
            file.delete();
        }

        Logger.info("Downloading file: " + path);

        // Requires more than 2 MiB (2,097,152 bytes) of external space; otherwise the else branch
        // marks the item status 4 without contacting the server.
        if (StorageUtils.getAvailableExternalSpace() > (2 * 1024 * 1024)) {

            try {
                // Thirty-second timeout and no cache; progress is reported through the callback
                // below.
                Builders.Any.B ionRequest = Ion.with(context)
                        .load(recordItem.path)
                        .setTimeout(30 * 1000)
                        .noCache()
                        .progressHandler(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {

                                // Once cancelled, progress is no longer recorded.
                                if (cancelled) return;
                                
                                record.receivedSize = downloaded;


                                int percent;
                                if(record.totalSize > 0)
                                {
                                    // With a known record total, percent covers the whole record.
                                    // sentSize holds the bytes of items already ended and
                                    // receivedSize this item's bytes so far, so 4,000 sent plus
                                    // 1,000 received of 10,000 gives 50. Without a total, the
                                    // single item's downloaded/total is used.
                                    percent = (int)((double)(record.receivedSize + record.sentSize) / record.totalSize * 100);
                                }
                                else
                                {
                                    percent = (int) (((double) downloaded) / total * 100);
                                }

                                // At most once per second (shared static timer) the speed string
                                // is refreshed. The UI is updated only when percent exceeds the
                                // last value stored in record.type, so the shown progress never
                                // moves backwards.
                                if (System.currentTimeMillis() - lastUiUpdateTime > 1000) {
                                    float readBytes = downloaded;
                                    float spent = System.currentTimeMillis() - startTime;

                                    // Bytes per millisecond, truncated, times 1000: 5,000,000
                                    // bytes over 2,000 ms gives 2500 * 1000 = 2,500,000 per
                                    // second.
                                    long speed = (long) (readBytes / spent) * 1000;
                                    recordItem.speed = StorageUtils.formatSizeShort(speed) + "/s";
                                    if (percent > record.type) {
                                        recordItem.progress = percent;
                                        Logger.info("Updating history UI, Progress: " + percent);
                                        record.type = percent;
                                        lastUiUpdateTime = System.currentTimeMillis();

                                        updateHistoryUI(record);

                                        Logger.debug("Updating history UI DONE");
                                    }
                                }


                            }
                        })
                        .setLogging("xender", Log.DEBUG);

                File downloadFile = new File(FileUtils.getDownloadPath(path));
                // The callback runs when Ion finishes; future.get() below keeps this worker thread
                // waiting until then.
                Future<File> future = ionRequest.write(downloadFile)
                        .setCallback(new FutureCallback<File>() {

                            @Override
                            public void onCompleted(Exception e, File f) {

                                if (e != null) {

                                    e.printStackTrace();
                                    record.progress++;
                                    // Bytes already received for the failed item are folded into
                                    // sentSize, so later record percentages still count them.
                                    record.sentSize += record.receivedSize;
                                    record.receivedSize = 0;

                                    long totalFreeStorage = StorageUtils.getAvailableExternalSpace();
                                    Logger.debug("Before update status, total free storage: " + totalFreeStorage);

                                    String errorMsg = e.getMessage();
                                    Logger.debug("Error message: " + errorMsg);
                                    // status 4: canceled, 1: failed
                                    if (errorMsg != null) {

                                        // An out-of-space message is reported as status 4, like a
                                        // cancellation; any other message means status 1.
                                        if (errorMsg.toLowerCase().contains("no space left on device"))
                                            recordItem.status = 4;
                                        else
                                            recordItem.status = 1;
                                    } else {
                                        // With no message, the cancelled flag decides between 4
                                        // and 1.
                                        if (cancelled)
                                            recordItem.status = 4;
                                        else
                                            recordItem.status = 1;
                                    }
                                    record.putItem(recordItem);
                                    // Only when this item's index equals record.retryCount - 1
                                    // does the record take the item's status and a failure toast
                                    // appear; the record is stored either way.
                                    if (recordItem.index == record.retryCount - 1) {
                                        record.status = recordItem.status;
                                        String toastText = String.format(getString(R.string.receive_failed), record.fileName);
                                        showToast(toastText);

                                        updateHistoryUI(record);
                                    }
                                    recordDatabase.updateRecord(record);

                                }
                                else {
                                    Logger.debug("##### Download file completed, file: " + f.getName());

                                    record.rate++;

                                    // The completed file's length replaces the in-flight count,
                                    // and receivedSize returns to 0 for the next item.
                                    record.sentSize += f.length();
                                    record.receivedSize = 0;

                                    if(record.totalSize > 0)
                                    {
                                        long downloadTotal = (record.receivedSize + record.sentSize);

                                        Logger.debug("History item size total? " + record.totalSize + ", downloadTotal? " + downloadTotal);

                                        // With receivedSize now 0, this is sent bytes over the
                                        // record total, so 7,500 of 10,000 gives 75.
                                        record.type = (int) ((double) downloadTotal / record.totalSize * 100);
                                    }

                                    // Lets the media scanner index the new file; the listener only
                                    // logs.
                                    MediaScannerConnection.scanFile(DownloadService.this.getApplicationContext(),
                                            new String[]{f.getAbsolutePath()}, null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                @Override
                                                public void onScanCompleted(final String path, Uri uri) {
                                                    Logger.info("File scan completed: " + path);

                                                }
                                            });


                                    recordItem.progress = 100;
                                    recordItem.size = f.length();
                                    recordItem.status = 0;
                                    recordItem.fileName = f.getName();
                                    // The item now points to the local file instead of the
                                    // download URL.
                                    recordItem.path = f.getAbsolutePath();

                                    Logger.debug("history item updating recordItem");

                                    record.putItem(recordItem);

                                    Logger.debug("Updating history UI");
                                    // For the item at index record.retryCount - 1, the record is
                                    // finished and always stored. For other items, the database
                                    // write and UI refresh share the one-second throttle, so
                                    // stored progress can lag behind memory.
                                    if (recordItem.index == record.retryCount - 1) {
                                        record.status = 0;
                                        recordDatabase.updateRecord(record);
                                        String toastText = String.format(getString(R.string.receive_succeeded), record.fileName);
                                        showToast(toastText);

                                        updateHistoryUI(record);
                                    }
                                    else {

                                        if (System.currentTimeMillis() - lastUiUpdateTime > 1000) {
                                            lastUiUpdateTime = System.currentTimeMillis();
                                            recordDatabase.updateRecord(record);
                                            updateHistoryUI(record);
                                        }
                                    }


                                    Logger.debug("Stats.increaseReceiveData");

                                    TransferStats.addReceivedBytes(f.length());

                                    Logger.info("##### Record item file size: " + recordItem.size);

                                    // Contact, SMS and call-log files are announced through the
                                    // local broadcast manager with the sender and file path; other
                                    // categories send nothing.
                                    if(recordItem.category.equalsIgnoreCase("contact"))
                                    {
                                        Logger.info("Send Broadcast Contact");
                                        Intent intent = new Intent();
                                        intent.setAction("com.dranofen.com.dranofen.mobi360.CONTACT_RECEIVED");
                                        intent.putExtra("sender", recordItem.sender);
                                        intent.putExtra("com.dranofen.mobi360.activity.extra_string_file_path", f.getAbsolutePath());
                                        AppController.localBroadcastManager.sendBroadcast(intent);

                                    }
                                    else if(recordItem.category.equalsIgnoreCase("sms"))
                                    {
                                        Logger.info("Send Broadcast SMS");

                                        // SMS records are removed from the database, and the
                                        // history list is then refreshed with the same record
                                        // object.
                                        recordDatabase.deleteRecord(record);

                                        updateHistoryUI(record);


                                        Intent intent = new Intent();
                                        intent.setAction("sms_received_action");
                                        intent.putExtra("sender", recordItem.sender);
                                        intent.putExtra("sms_file_path", f.getAbsolutePath());
                                        AppController.localBroadcastManager.sendBroadcast(intent);
                                    }
                                    else if(recordItem.category.equalsIgnoreCase("call_log"))
                                    {
                                        Logger.info("Send Broadcast Call Log");
                                        Intent intent = new Intent();
                                        intent.setAction("com.dranofen.com.dranofen.mobi360.CALl_LOG_RECEIVED");
                                        intent.putExtra("sender", recordItem.sender);
                                        intent.putExtra("call_log_file_path", f.getAbsolutePath());
                                        AppController.localBroadcastManager.sendBroadcast(intent);

                                    }
                                }
                            }
                        });

                // Blocking here keeps downloads sequential. Interruption and execution failures
                // are only logged, and the item keeps whatever state the callback set.
                future.get();    // Block until completion


            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }


        } else {
            Logger.debug("No space left on device -> just update history");
            // Mirrors the path-rejection branch above, but with status 4.
            record.progress++;
            if (recordItem.index == record.retryCount - 1) {
                record.status = 4;
                String toastText = String.format(getString(R.string.receive_failed), record.fileName);

                showToast(toastText);
            }

            recordItem.status = 4;
            record.putItem(recordItem);
            recordDatabase.updateRecord(record);

            updateHistoryUI(record);
        }
    }

    /**
     * Downloads run on the service's worker thread, which has no looper, so toasts are posted to
     * the main thread.
     */
    private void showToast(final String text)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Compares canonical paths, which resolve "..", symlinks and the like. A trailing separator is
     * added to the base so that /data/x does not accept /data/xy/file. An IOException during
     * canonicalisation counts as outside.
     */
    private static boolean isInsideDir(File dir, File target)
    {
        try {
            String base = dir.getCanonicalPath();
            String resolved = target.getCanonicalPath();
            return resolved.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the main thread and updates the adapter only if a RecordActivity instance is
     * currently set; otherwise the update is dropped.
     */
    private void updateHistoryUI(final TransferRecord record)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (RecordActivity.instance != null)
                    RecordActivity.instance.getHistoryAdapter().addOrUpdateRecord(record);
            }

        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("Download service is destroy. Clean up");
    }

}
