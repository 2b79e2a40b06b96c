/*
 * Deletes rows of the contacts data table, identified by each selected ContactInfo's dataId, in
 * one batch with a single OR-joined selection. Only the rows with those ids are removed, not whole
 * contacts. On the main thread the listener receives true if the batch was applied, or false if it
 * threw or the list was empty.
 */
package com.fendatro.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.fendatro.data.model.ContactInfo;
import com.fendatro.listener.DeleteContactListener;
import com.dranofen.mobi360.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DeleteContactsTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private List<ContactInfo> contacts;
    private DeleteContactListener listener;

    public DeleteContactsTask(Context context, List<ContactInfo> selected, DeleteContactListener listener) {
        this.context = context;
        // The selection is copied so later changes to the caller's list don't affect the delete; a
        // null list cannot be copied.
        contacts = new ArrayList<>(selected);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        return deleteContacts(strings);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    protected Boolean deleteContacts(String... params) {
        Logger.debug("Deleting contacts...");
        Boolean result = false;
        if (contacts != null && contacts.size() > 0) {
            ContentResolver resolver = context.getContentResolver();
            List<String> ids = new ArrayList<>();
            String clause = null;
            // For three contacts the clause becomes "_id=? OR _id=? OR _id=?", with the three
            // dataIds as arguments in the same order.
            for (int i = 0; i < contacts.size(); i++) {
                if (i == 0) {
                    clause = ContactsContract.Contacts.Data._ID + "=?";
                } else {
                    clause += " OR " + ContactsContract.Contacts.Data._ID + "=?";
                }
                ids.add(String.valueOf(contacts.get(i).dataId));
            }
            String[] args = null;
            if (ids.size() > 0) {
                args = ids.toArray(new String[ids.size()]);
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation
                    .newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(clause, args)
                    .build());
            // Any of the caught exceptions leaves result false, and that false is what the
            // listener receives.
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                result = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } catch (SQLiteException e) {
                // e.g. more selected contacts than one statement can bind
                e.printStackTrace();
            }
            // This logs how many rows were selected, not how many the provider actually deleted.
            Logger.debug("Deleting contact DONE, total: " + contacts.size());
        } else {
            Logger.debug("Deleting contact failed, empty contact list");
        }
        return result;
    }

    protected void notifyResult(Boolean result) {
        if (listener != null) {
            listener.onCompleted(result);
        }
    }
}
