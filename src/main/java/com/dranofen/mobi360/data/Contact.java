/*
 * Exports the device's contacts as vCard text and writes parsed VCard objects to files. The export
 * paths read rows from the contacts provider, append each row's lookup key to the Contacts vCard
 * Uri, and copy the bytes the provider returns into a BufferedWriter. Results go to a named file
 * under the contact storage directory (run on the calling thread or on a new thread) or to a
 * caller-supplied Uri (on a new thread). The two background exports share the static cancelled
 * flag, which each call resets, and report through handler callbacks that run on their worker
 * thread.
 */
package com.dranofen.mobi360.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.mobitool.mobi360.R;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.FileUtils;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;

public class Contact {
    /**
     * Checked before each row in both background loops; once it is true the loop stops and the
     * export still closes the writer and reports onSuccess with the rows written so far. Each
     * background export resets it to false, so exports running at the same time share one flag.
     */
    private static boolean cancelled = false;

    /**
     * Runs on the calling thread and returns the absolute path of the written file, or null when
     * the provider returns no cursor, the cursor is empty, the writer cannot be opened, or an
     * exception escapes. It queries the phone table with no projection, so there is one row per
     * phone number and a contact's vCard is appended once for each of its number rows, each
     * followed by a newline.
     */
    public static String exportContactsToFile(String filename) {
        File dir = StorageUtils.getSubStorageDir("contact");
        String path = null;
        final File file = new File(dir, filename);
        // An existing file is deleted here and only recreated once at least one row exists, so an
        // export with no contacts leaves no file behind.
        if (file.exists()) {
            file.delete();
        }

        try {
            Context context = AppController.instance.getApplicationContext();
            ContentResolver contentResolver = context.getContentResolver();
            Cursor contacts = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (contacts != null) {
                try {
                    boolean hasContact = contacts.moveToFirst();
                    if (hasContact) {
                        boolean ioException = false;
                        file.createNewFile();
                        BufferedWriter writer = null;
                        try {
                            writer = new BufferedWriter(new FileWriter(file, false));
                        } catch (IOException ex) {
                            ioException = true;
                            Logger.info("Create contact writer is null");
                            ex.printStackTrace();
                        }

                        if (!ioException) {
                            do {
                                // Appending the lookup key to CONTENT_VCARD_URI asks the contacts
                                // provider to render that whole contact as vCard text.
                                String lookupKey = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                                try {
                                    AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(uri, "r");
                                    byte[] buf = FileUtils.readBytes(fd.createInputStream());

                                    writer.write(new String(buf) + "\n");
                                    writer.flush();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } while (contacts.moveToNext());

                            Logger.info("Contact file exported successful at: " + file.getAbsolutePath());
                            // The path is set only when the writer was opened, so a failed open
                            // returns null even though an empty file was created.
                            path = file.getAbsolutePath();
                        }
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (Exception ex) {
                                Logger.info("Close contact writer error");
                            }
                        }
                    } else {
                        Logger.info("Empty contact on device");
                    }
                } finally {
                    // Closed in finally so the cursor is released even when writing throws.
                    contacts.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return path;
    }

    /**
     * Exports to filename under the contact storage directory on a new thread and calls handler
     * from that thread, not the main thread. onError is called for a null or empty cursor or a
     * failure while closing or copying; otherwise onSuccess receives the written file.
     */
    public static void exportContactsAsync(final ContactExportHandler handler, final String filename) {
        // Reset before the thread starts so a cancel from an earlier export does not stop this
        // one.
        cancelled = false;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = AppController.instance.getApplicationContext();
                ContentResolver contentResolver = context.getContentResolver();
                // Rows come from the Data table filtered to the phone-number MIME type, so a
                // contact appears once per phone number; sorting by display name is what places
                // one contact's rows next to each other for the duplicate check below.
                String[] projection = new String[] {
                        Contacts.LOOKUP_KEY,
                        Phone.CONTACT_ID,
                        Phone.MIMETYPE,
                        Phone.DISPLAY_NAME,
                        Phone.NUMBER,
                };
                String sortBy = Phone.DISPLAY_NAME + " COLLATE NOCASE COLLATE LOCALIZED ASC";
                String[] selectionArgs = new String[] {Phone.CONTENT_ITEM_TYPE};
                Cursor cursor = contentResolver.query(Data.CONTENT_URI, projection, Data.MIMETYPE + " = ?", selectionArgs, sortBy);
                File dir = StorageUtils.getSubStorageDir("contact");
                File file = new File(dir, filename);
                if (file.exists()) {
                    file.delete();
                }

                // The file is created before the cursor is checked, so a null or empty result
                // still leaves an empty file in place.
                try {
                    file.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                BufferedWriter writer = null;

                try {
                    writer = new BufferedWriter(new FileWriter(file, false));
                } catch (IOException ex) {
                    Logger.info("Create contact writer is null");
                    ex.printStackTrace();
                }

                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Logger.info("Export contact finished, empty contact");
                        handler.onError(context.getString(R.string.you_did_not_have_any_contact));
                    } else {
                        int total = 0, lastId = -1;
                        String name, number, lookupKey;
                        int id;
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast() && !cancelled){
                            id = cursor.getInt(cursor.getColumnIndex(Data.CONTACT_ID));
                            name = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
                            number = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                            lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));

                            // Only the previous row's contact id is compared: rows with ids 7, 7,
                            // 9 write vCards for 7 and 9, log the second 7 as a duplicate, and end
                            // with total 2. lastId starts at -1 so the first row is never treated
                            // as a duplicate.
                            if (lastId != -1 && id == lastId) {
                                Logger.debug("Duplicate contact: " + String.format("contact id %d, name %s, number %s", id, name, number));
                            } else {
                                total++;
                                Logger.debug("Contact info: " + String.format("contact id %d, name %s, number %s", id, name, number));

                                Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);

                                try {
                                    AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(uri, "r");
                                    byte[] buf = FileUtils.readBytes(fd.createInputStream());

                                    // Unlike the synchronous export, no newline is added; the
                                    // provider's vCard text is written as is.
                                    writer.write(new String(buf));
                                    writer.flush();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                lastId = id;
                            }

                            cursor.moveToNext();
                        }

                        Logger.info("Export contact finished, contact count: " + total);

                        try {
                            writer.close();
                            Logger.info("Contact file exported successful at: " + file.getAbsolutePath());

                            // After closing, FileUtils.copyFile is called with a fixed my.vcf path
                            // in the same directory and the export file's path; its result is only
                            // logged and does not change the onSuccess call.
                            String path = dir.getAbsolutePath() + File.separator + "my.vcf";
                            boolean isSucceeded = FileUtils.copyFile(path, file.getAbsolutePath());
                            Logger.info("Saved contact file completed, path: " + path + ", isSucceeded? " + isSucceeded);

                            handler.onSuccess(file);
                        } catch (Exception ex) {
                            Logger.info("Close contact writer error.");
                            handler.onError(context.getString(R.string.export_contact_failed));
                        }
                    }
                    // Reached after both the empty and the non-empty branch, so the cursor is
                    // closed whenever it was returned.
                    cursor.close();
                } else {
                    Logger.debug("Export contact finished, null contact");
                    handler.onError(context.getString(R.string.you_did_not_have_any_contact));
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Same row query, duplicate skipping and cancel check as exportContactsAsync, but writes
     * through a file descriptor opened on uri and passes that same uri to onSuccess. Callbacks run
     * on the new worker thread.
     */
    public static void exportContactsToUri(final ContactUriExportHandler handler, final Uri uri) {
        cancelled = false;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Context context = AppController.instance.getApplicationContext();
                ContentResolver contentResolver = context.getContentResolver();
                String[] projection = new String[] {
                        Contacts.LOOKUP_KEY,
                        Phone.CONTACT_ID,
                        Phone.MIMETYPE,
                        Phone.DISPLAY_NAME,
                        Phone.NUMBER,
                };
                String sortBy = Phone.DISPLAY_NAME + " COLLATE NOCASE COLLATE LOCALIZED ASC";
                String[] selectionArgs = new String[] {Phone.CONTENT_ITEM_TYPE};
                Cursor cursor = contentResolver.query(Data.CONTENT_URI, projection, Data.MIMETYPE + " = ?", selectionArgs, sortBy);
                ParcelFileDescriptor pfd = null;
                BufferedWriter writer = null;

                try {
                    // Mode wt opens the target for writing and truncates any content it already
                    // had.
                    pfd = context.getContentResolver().openFileDescriptor(uri, "wt");
                    writer = new BufferedWriter(new FileWriter(pfd.getFileDescriptor()));

                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            Logger.info("Export contact finished, empty contact");
                            handler.onError(context.getString(R.string.you_did_not_have_any_contact));
                        } else {
                            int total = 0, lastId = -1;
                            String name, number, lookupKey;
                            int id;
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast() && !cancelled){
                                id = cursor.getInt(cursor.getColumnIndex(Data.CONTACT_ID));
                                name = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
                                number = cursor.getString(cursor.getColumnIndex(Data.DATA1));
                                lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));

                                if (lastId != -1 && id == lastId) {
                                    Logger.debug("Duplicate contact: " + String.format("contact id %d, name %s, number %s", id, name, number));
                                } else {
                                    total++;
                                    Logger.debug("Contact info: " + String.format(Locale.US, "contact id %d, name %s, number %s", id, name, number));

                                    Uri vcardUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);

                                    try {
                                        AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(vcardUri, "r");
                                        byte[] buf = FileUtils.readBytes(fd.createInputStream());

                                        writer.write(new String(buf));
                                        writer.flush();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    lastId = id;
                                }

                                cursor.moveToNext();
                            }

                            Logger.info("Export contact finished, contact count: " + total);

                            try {
                                // The writer is closed again in finally; closing a BufferedWriter
                                // that is already closed has no effect.
                                writer.close();

                                Logger.info("Contact file exported successful at: " + uri.getEncodedPath());

                                handler.onSuccess(uri);
                            } catch (Exception ex) {
                                Logger.info("Close contact writer error.");

                                handler.onError(context.getString(R.string.export_contact_failed));
                            }
                        }
                        cursor.close();
                    } else {
                        Logger.debug("Export contact finished, null contact");

                        handler.onError(context.getString(R.string.you_did_not_have_any_contact));
                    }
                } catch (IOException ex) {
                    Logger.info("Create contact writer is null");
                    ex.printStackTrace();

                    handler.onError(context.getString(R.string.export_contact_failed));
                } finally {
                    // The writer is closed before the descriptor it wraps, so buffered text is
                    // flushed while the descriptor is still open.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * The file is named after the device name plus .vcf, so a device named Office exports to
     * Office.vcf.
     */
    public static void exportContacts(final ContactExportHandler handler){
        exportContactsAsync(handler, AppController.deviceSettings.getDeviceName() + ".vcf");
    }

    /**
     * Writes cards as vCard 3.0 to outputFile, replacing any existing file. Returns true once the
     * file and writer were created and every card was attempted, even if some cards failed; it
     * returns false only when creating the file or the writer throws IOException. index counts
     * attempted cards, failed ones included.
     */
    public static boolean writeVCardsToFile(List<VCard> cards, File outputFile){
        boolean isSuccessful = false;
        VCardWriter writer = null;
        int index = 0;
        try {
            if (outputFile.exists()) {
                outputFile.delete();
            }

            outputFile.createNewFile();
            writer = new VCardWriter(outputFile, VCardVersion.V3_0);

            Logger.info("Save contact file path: " + outputFile.getAbsolutePath());
            for (VCard c : cards) {
                index++;
                try {
                    writer.write(c);
                } catch (IOException ex) {
                    Logger.info("Write filter contact failed.");
                    ex.printStackTrace();
                } catch (Exception ex) {
                    Logger.debug("Write filter contact failed.");
                    ex.printStackTrace();
                }
            }
            isSuccessful = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Logger.debug("Import contact done, total? " + index);
        return isSuccessful;
    }

    /**
     * Callbacks for the file exports; onError receives a message from string resources.
     */
    public interface ContactExportHandler {
        void onSuccess(File file);
        void onError(String reason);
    }

    /**
     * Counterpart for the Uri export; onSuccess receives the Uri that was passed in.
     */
    public interface ContactUriExportHandler {
        void onSuccess(Uri uri);
        void onError(String reason);
    }
}
