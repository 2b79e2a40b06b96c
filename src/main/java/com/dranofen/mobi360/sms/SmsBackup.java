/*
 * Copies the device's SMS provider rows to and from a line-based text format, with one SmsRecord
 * serialized as JSON per line. The two exports query the provider oldest first and write either to
 * a filesystem path or to a content Uri. Restore parses such lines back and inserts each one as a
 * new row. Every public operation runs on its own new thread and reports through
 * FutureCallback.onCompleted: a null exception on success, the caught exception otherwise, and
 * never a result string.
 */
package com.dranofen.mobi360.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class SmsBackup {

    public static Uri getSmsUri(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            return Telephony.Sms.CONTENT_URI;
        }else{
            return Uri.parse("content://sms");
        }
    }

    public static void exportToFile(final String path, final FutureCallback<String> callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = AppController.instance.getApplicationContext();

                Cursor cursor = null;
                OutputStream fos = null;
                try {
                    Logger.info("Export SMS to file: " + path);
                    File file = new File(path);
                    // The file is opened, which creates or truncates it, before the provider is
                    // queried.
                    fos = new FileOutputStream(file);

                    // A null projection selects every column; sorting by date ascending keeps the
                    // written lines in chronological order.
                    cursor = context.getContentResolver().query(getSmsUri(),  null, null, null, "date asc");

                    if (cursor != null) {
                        Logger.info("Export SMS, total count: " + cursor.getCount());

                        // one JSON record per line
                        while (cursor.moveToNext()) {

                            SmsRecord rec = new SmsRecord();
                            String addressColumn = null;
                            // Recomputed for each row, though it depends only on the platform
                            // version; both branches name the same address column.
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                addressColumn = Telephony.TextBasedSmsColumns.ADDRESS;
                            }
                            else {
                                addressColumn = "address";
                            }
                            // The two timestamps are read as long, body and address as strings,
                            // and everything else as int.
                            long date = cursor.getLong(cursor.getColumnIndex("date"));
                            long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
                            Integer nId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Integer nThreadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
                            String strBody = cursor.getString(cursor.getColumnIndex("body"));
                            Integer nType = cursor.getInt(cursor.getColumnIndex("type"));
                            String strPhone = cursor.getString(cursor.getColumnIndex(addressColumn));
                            Integer nRead = cursor.getInt(cursor.getColumnIndex("read"));
                            Integer nSeen = cursor.getInt(cursor.getColumnIndex("seen"));

                            rec.setDate(date);
                            rec.setDateSent(dateSent);
                            rec.setMessageId(nId);
                            rec.setType(nType);
                            rec.setThreadId(nThreadId);
                            rec.setAddress(strPhone);
                            rec.setBody(strBody);
                            rec.setRead(nRead);
                            rec.setSeen(nSeen);

                            // The trailing newline is the record separator that restore splits on
                            // with readLine.
                            fos.write((rec.toJson() + "\n").getBytes(Charset.forName("UTF-8")));

                        }

                        // Closed here so the export file is complete before the copy below; the
                        // finally block closes both again, which has no effect on an already
                        // closed stream or cursor.
                        cursor.close();
                        fos.close();

                        // A fixed file name in the app's "sms" storage directory; it and the
                        // export path go to FileUtils.copyFile, whose result is only logged and
                        // does not affect the callback.
                        String internalFile = StorageUtils.getSubStorageDir("sms").getAbsolutePath() + File.separator + "my.sms";
                        Logger.info("Saved sms file completed, path: " + internalFile + ", isSucceeded? " + FileUtils.copyFile(internalFile, path));
                    } else {
                        Logger.debug("ExportSMS, cursor is null");
                    }

                    // Also reached when the cursor was null, so a missing provider result is not
                    // reported as an error.
                    callback.onCompleted(null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a write that fails midway, reaches the callback;
                    // lines already written stay in the output.
                    callback.onCompleted(e,null);
                } finally{
                    // Runs after the callback, so resources are released only once the callback
                    // has returned.
                    if(cursor != null){
                        cursor.close();
                    }
                    if (fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Same row-to-JSON export as exportToFile, but it writes to a stream opened through the
     * ContentResolver and makes no internal copy.
     */
    public static void exportToUri(final Uri uri, final FutureCallback<String> callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = AppController.instance.getApplicationContext();

                Cursor cursor = null;
                OutputStream fos = null;
                try {
                    Logger.info("Export SMS to uri: " + uri.getPath());
                    // Mode "wt" opens for writing and truncates, so exporting over an existing
                    // document replaces its contents instead of leaving old bytes after the new
                    // end.
                    fos = context.getContentResolver().openOutputStream(uri, "wt");
                    cursor = context.getContentResolver().query(getSmsUri(),  null, null, null, "date asc");
                    if (cursor != null) {
                        Logger.info("Export SMS, total count: " + cursor.getCount());

                        // one JSON record per line
                        while (cursor.moveToNext()) {

                            SmsRecord rec = new SmsRecord();
                            String addressColumn = null;
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                addressColumn = Telephony.TextBasedSmsColumns.ADDRESS;
                            }
                            else {
                                addressColumn = "address";
                            }
                            long date = cursor.getLong(cursor.getColumnIndex("date"));
                            long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
                            Integer nId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Integer nThreadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
                            String strBody = cursor.getString(cursor.getColumnIndex("body"));
                            Integer nType = cursor.getInt(cursor.getColumnIndex("type"));
                            String strPhone = cursor.getString(cursor.getColumnIndex(addressColumn));
                            Integer nRead = cursor.getInt(cursor.getColumnIndex("read"));
                            Integer nSeen = cursor.getInt(cursor.getColumnIndex("seen"));

                            rec.setDate(date);
                            rec.setDateSent(dateSent);
                            rec.setMessageId(nId);
                            rec.setType(nType);
                            rec.setThreadId(nThreadId);
                            rec.setAddress(strPhone);
                            rec.setBody(strBody);
                            rec.setRead(nRead);
                            rec.setSeen(nSeen);

                            fos.write((rec.toJson() + "\n").getBytes(Charset.forName("UTF-8")));

                        }
                    } else {
                        Logger.debug("ExportSMS to Uri, cursor is null");
                    }
                    // Called before the finally block closes the stream, so the callback runs
                    // while the output is still open.
                    callback.onCompleted(null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCompleted(e,null);

                } finally{
                    if(cursor != null){
                        cursor.close();
                    }
                    if (fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * The reader must hold lines produced by the exports; restore takes ownership of it and closes
     * it when done, on success or failure.
     */
    public static void restore(final BufferedReader reader, final FutureCallback<String> callback){
        final Context context = AppController.instance.getApplicationContext();
        // From KitKat on only the default SMS app can write to the provider, so the current
        // default is logged before any insert is tried.
        if (AppController.isKitKatOrLater()) {
            Logger.info("Start to restore SMS, default app: " + Telephony.Sms.getDefaultSmsPackage(AppController.instance.getApplicationContext()));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = context.getContentResolver();
                Gson gson = new Gson();
                try {
                    int count = 0;
                    String line = reader.readLine();
                    while(line != null){
                        // A blank line parses to null, so the getters below throw and the loop
                        // stops through the catch; malformed JSON ends it the same way. Rows
                        // inserted before that stay in the provider.
                        SmsRecord rec = gson.fromJson(line, SmsRecord.class);
                        ContentValues values = new ContentValues();
                        // Only seven fields are copied; the exported id and thread_id are not put
                        // into values, so each row is inserted without them.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            values.put(Telephony.Sms.ADDRESS, rec.getAddress());
                            values.put(Telephony.Sms.BODY, rec.getBody());
                            values.put(Telephony.Sms.READ, rec.getRead());
                            values.put(Telephony.Sms.SEEN, rec.getSeen());
                            values.put(Telephony.Sms.DATE, rec.getDate());
                            values.put(Telephony.Sms.TYPE, rec.getType());
                            values.put(Telephony.Sms.DATE_SENT, rec.getDateSent());
                        }
                        else{
                            values.put("address", rec.getAddress());
                            values.put("body", rec.getBody());
                            values.put("read", rec.getRead());
                            values.put("seen", rec.getSeen());
                            values.put("date", rec.getDate());
                            values.put("type", rec.getType());
                            values.put("date_sent", rec.getDateSent());
                        }

                        // The next line is read before the insert, so an IOException here stops
                        // the restore before the current record is inserted.
                        line = reader.readLine();
                        // The Uri returned by insert is not checked, so count counts attempts, not
                        // confirmed rows.
                        cr.insert(getSmsUri(), values);
                        count ++ ;
                        Logger.info("SMS total inserted: " + count);

                    }
                    // Success means the reader reached end of stream; an empty reader yields
                    // success with zero inserts.
                    callback.onCompleted(null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCompleted(e,null);
                }
                finally {
                    // Closed in every outcome, after the callback has already been called.
                    if(reader != null){
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();

    }
}
