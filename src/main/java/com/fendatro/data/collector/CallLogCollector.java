/*
 * Reads the phone's call log into memory, writes records back into it, and parses call records
 * from an XML file or a content URI. query copies the provider rows, newest first, into callLogs
 * under the write lock, and getCallLogs and getTotalSize read that list under the read lock;
 * queryFinished is false while a query runs. The static helpers need no instance: readCallLogs
 * maps a cursor to CallRecord objects, insertCallLogs turns records back into provider rows, and
 * the two parse methods feed a stream to CallLogXml and return what it collected. Observer
 * registration does nothing, so call log changes appear only after another query.
 */
package com.fendatro.data.collector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.fendatro.data.xml.CallLogXml;
import com.fendatro.data.model.CallRecord;
import com.dranofen.mobi360.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CallLogCollector implements IDataCollector {
    private Context context;
    private ContentResolver resolver;
    private Cursor cursor;
    private List<CallRecord> callLogs;
    private boolean queryFinished;
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    protected ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    private static final Uri callLogUri = CallLog.Calls.CONTENT_URI;
    /**
     * Projection used by query. readCallLogs looks columns up by name, so every column it reads
     * must stay listed here.
     */
    private static final String[] projection = new String[]{
            CallLog.Calls._ID,
            CallLog.Calls.DATE,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.NEW,
            CallLog.Calls.IS_READ
    };

    public CallLogCollector(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.cursor = null;
        callLogs = null;
        queryFinished = false;
    }

    public void query() {
        queryFinished = false;
        // The cursor is fetched before locking; readers are blocked only while the rows are copied
        // and callLogs is replaced.
        cursor = resolver.query(callLogUri, projection,
                null, null, CallLog.Calls.DATE + " DESC");
        writeLock.lock();
        try {
            callLogs = readCallLogs(context, cursor);
            cleanup();
        } catch (Exception e) {
            // The exception is only printed. callLogs keeps its previous value, and queryFinished
            // still becomes true.
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        queryFinished = true;
    }

    /**
     * Returns -1 for a null list; otherwise returns the count the provider reports from
     * bulkInsert. Only number, duration, date, type and cached name are written, not the record's
     * id, so the provider gives each row a new id. An empty list still calls bulkInsert, with a
     * zero-length array.
     */
    public static int insertCallLogs(Context context, List<CallRecord> list) {
        int inserted = -1;
        if (list != null) {
            // One ContentValues per record, in list order, so values[i] always describes
            // list.get(i).
            ContentValues[] values = new ContentValues[list.size()];
            for (int i = 0; i < list.size(); i++) {
                CallRecord callLog = list.get(i);
                values[i] = new ContentValues();
                values[i].put(CallLog.Calls.NUMBER, callLog.getNumber());
                values[i].put(CallLog.Calls.DURATION, callLog.getDuration());
                values[i].put(CallLog.Calls.DATE, callLog.getDate());
                values[i].put(CallLog.Calls.TYPE, callLog.getType());
                values[i].put(CallLog.Calls.CACHED_NAME, callLog.getContactName());
            }
            inserted = context.getContentResolver().bulkInsert(callLogUri, values);
            Logger.info("Call log added: " + inserted);
        } else {
            Logger.info("Call log is null, don't insert");
        }

        return inserted;
    }

    /**
     * Returns null for a null cursor and an empty list for zero rows. Otherwise it returns one
     * CallRecord per remaining row, in the cursor's sort order. Every record is also written to
     * the info log.
     */
    public static List<CallRecord> readCallLogs(Context context, Cursor cursor) {
        List<CallRecord> list = null;
        if (cursor == null) {
            Logger.error("mCursor is null");
        } else if (cursor.getCount() == 0) {
            Logger.error("mCursor is empty");
            list = new ArrayList<CallRecord>();
        } else {
            list = new ArrayList<CallRecord>();
            Logger.info("Query call log, total log: " + cursor.getCount());
            while (cursor.moveToNext()) {
                CallRecord callRecord = new CallRecord();
                callRecord.setId(cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID)));
                callRecord.setNumber(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
                callRecord.setContactName(cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)));
                callRecord.setDuration(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)));
                callRecord.setDate(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
                callRecord.setType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));

                list.add(callRecord);
                Logger.info("call log item: " + callRecord.toString());
            }
        }

        return list;
    }

    /**
     * Returns null when the file is missing or when opening, configuring or parsing fails; each
     * such error is only printed. On success, the list is whatever CallLogXml's getCalls returns
     * after the whole document has been read.
     */
    public static List<CallRecord> parseCallLogFile(String path) {
        List<CallRecord> list = null;
        File file = new File(path);
        if (!file.exists()) {
            Logger.info("File path " + path + " doesnot exist");
        } else {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // CallLogXml matches local names, which a parser fills only with namespaces on.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // Called before parse so that the settings apply to the whole document.
                disableExternalEntities(reader);
                CallLogXml handler = new CallLogXml();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(fis));
                list = handler.getCalls();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and after every caught error, so the stream is closed however
                // parsing ends. A failing close is printed and does not change the result.
                if (fis != null) {
                    try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }
        }

        return list;
    }

    /**
     * Parses the same way as parseCallLogFile but reads through the content resolver, so it
     * accepts any URI that openInputStream can open. A FileNotFoundException here means the URI
     * could not be opened, and the result is then null.
     */
    public static List<CallRecord> parseCallLogUri(Context context, Uri uri) {
        List<CallRecord> list = null;
        InputStream fis = null;
        try {
            fis = context.getContentResolver().openInputStream(uri);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            disableExternalEntities(reader);
            CallLogXml handler = new CallLogXml();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(fis));
            list = handler.getCalls();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        return list;
    }

    /**
     * Turns off loading of external general and parameter entities, so entity references to
     * outside resources are not fetched while parsing. If the first setFeature throws, the second
     * feature is not set either.
     */
    private static void disableExternalEntities(XMLReader reader) {
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // The parser does not support these features; parse as before
            e.printStackTrace();
        }
    }

    public boolean isQueryFinished() {
        return queryFinished;
    }

    /**
     * Adds each record's getSize under the read lock. Returns 0 before a successful query or when
     * the cursor was null.
     */
    public long getTotalSize() {
        long totalSize = 0;
        readLock.lock();
        try {
            if (callLogs == null) {
                return totalSize;
            }

            totalSize = 0;
            for (int i = 0; i < callLogs.size(); i++) {
                CallRecord call = callLogs.get(i);
                totalSize += call.getSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return totalSize;
    }

    /**
     * Returns the stored list object itself. The lock covers only reading the field, not the
     * caller's later use of the list.
     */
    public List<CallRecord> getCallLogs() {
        readLock.lock();
        try {
            return callLogs;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return null;
    }

    /**
     * Closes the cursor from the last query; query already calls this after reading the rows.
     */
    public void cleanup() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Does nothing: the observer is neither kept nor registered.
     */
    @Override
    public void registerDataObserver(ContentObserver observer) {

    }

    @Override
    public void unregisterDataObserver() {

    }
}
