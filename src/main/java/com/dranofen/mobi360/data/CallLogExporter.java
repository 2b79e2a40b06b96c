/*
 * Exports the device's call log on a background thread, either to a caller-supplied Uri or to a
 * file in the "call_log" storage subdirectory, and reports the result through the given handler.
 * Both paths follow the same steps: query a CallLogCollector, write the records as XML through
 * CallLogXml, then call onSuccess or onError with a localized message. exportCallLogs builds a
 * file name from the device name and delegates to the file path. The handler callbacks run on the
 * new worker thread, not on the caller's thread.
 */
package com.dranofen.mobi360.data;

import android.content.Context;
import android.net.Uri;

import com.fendatro.data.xml.CallLogXml;
import com.fendatro.data.collector.CallLogCollector;
import com.fendatro.data.model.CallRecord;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.File;
import java.util.List;

public class CallLogExporter {

    /**
     * Returns at once; the query and the write happen on a new thread, so the handler may be
     * called after this method has returned.
     */
    public static void exportCallLogsToUri(final Contact.ContactUriExportHandler handler, final Uri uri) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = AppController.instance.getApplicationContext();
                CallLogCollector collector = new CallLogCollector(context);
                collector.query();
                List<CallRecord> callRecords = collector.getCallLogs();

                // A null list and an empty list are treated the same: neither writes a file, and
                // both report the "no call log" message.
                if(callRecords != null && callRecords.size() != 0) {
                    boolean isComplete = CallLogXml.exportToUri(context, uri, callRecords);
                    Logger.info("Saved call log file completed, path: " + uri.getPath() + ", isSucceeded? " + isComplete);

                    if(isComplete) {
                        // The handler receives the same Uri it was given, so the caller can open
                        // or share what was written.
                        handler.onSuccess(uri);
                    }
                    else {
                        handler.onError(context.getString(R.string.export_call_log_failed));
                    }
                }
                else {
                    handler.onError(context.getString(R.string.you_did_not_have_any_call_log));
                }
            }
        };

        new Thread(runnable).start();
    }

    public static void exportCallLogsToFile(final Contact.ContactExportHandler handler, final String filename) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = AppController.instance.getApplicationContext();
                // The target directory is resolved on each run, so the file always lands in the
                // "call_log" subdirectory, whatever path the caller had in mind.
                File expectedDir = StorageUtils.getSubStorageDir("call_log");
                File expectedFile = new File(expectedDir, filename);

                CallLogCollector collector = new CallLogCollector(context);
                collector.query();
                List<CallRecord> callRecords = collector.getCallLogs();

                if(callRecords != null && callRecords.size() != 0) {
                    boolean isComplete = CallLogXml.exportToFile(context, expectedFile.getAbsolutePath(), callRecords);

                    if(isComplete) {
                        // copy the exported file to my.call_log in the same directory
                        String backupCopyPath = expectedDir.getAbsolutePath() + File.separator + "my.call_log";
                        // The copy result replaces isComplete but is only logged; onSuccess below
                        // is called with the exported file whether or not the copy worked.
                        isComplete = FileUtils.copyFile(backupCopyPath, expectedFile.getAbsolutePath());
                        Logger.info("Saved call log file completed, path: " + backupCopyPath + ", isSucceeded? " + isComplete);

                        handler.onSuccess(expectedFile);
                    }
                    else {
                        handler.onError(context.getString(R.string.export_call_log_failed));
                    }
                }
                else {
                    handler.onError(context.getString(R.string.you_did_not_have_any_call_log));
                }
            }
        };

        new Thread(runnable).start();
    }

    public static void exportCallLogs(Contact.ContactExportHandler handler) {
        // For example, a device name of "Phone" gives the file name "Phone.call_log" in the
        // call_log directory.
        String filename = AppController.deviceSettings.getDeviceName() + ".call_log";
        exportCallLogsToFile(handler, filename);
    }
}
