/*
 * Template for background content-provider queries. onPreExecute calls configureQuery on the main
 * thread so a subclass can fill in the URI, projection, selection, arguments and sort order.
 * doInBackground runs the query and passes the cursor to parseCursor. onPostExecute gives the
 * parsed list to the listener, or calls onError when no cursor came back. Progress values and
 * cancellation go to the same listener.
 */
package com.fendatro.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.List;

public abstract class BaseQueryTask<T> extends AsyncTask<Void, Integer, Boolean> {
    protected Context context;
    protected DataCollectorTaskListener<T> listener;
    protected Uri queryUri;
    protected String[] projection;
    protected String selection;
    protected String[] selectionArgs;
    protected String sortOrder;
    protected List<T> results;

    public BaseQueryTask(Context context, DataCollectorTaskListener<T> listener) {
        this.context = context;
        this.listener = listener;
        queryUri = null;
        projection = null;
        selection = null;
        selectionArgs = null;
        sortOrder = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        configureQuery();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return doQuery(voids);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    protected Boolean doQuery(Void... voids) {
        Boolean success = false;
        // A null cursor leaves success false and results unset, which notifyResult turns into
        // onError.
        Cursor cursor = context.getContentResolver().query(queryUri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                results = parseCursor(cursor);
                success = true;
            } finally {
                // Closing in finally releases the cursor even when parseCursor throws.
                cursor.close();
            }
        }
        return success;
    }

    protected void notifyResult(Boolean result) {
        if (listener != null) {
            if (result) {
                listener.onCompleted(results);
            } else {
                listener.onError();
            }
        }
    }

    protected void reportProgress(Integer... values) {
        if (listener != null) {
            // Only the first progress value is passed on.
            listener.onProgress(values[0]);
        }
    }

    protected abstract void configureQuery();

    protected abstract List<T> parseCursor(Cursor cursor);
}
