/*
 * Stand-in for the phone's MediaStore ("media"), Contacts ("com.android.contacts"), call log
 * ("call_log") and SMS ("sms") providers, which Robolectric does not have. Rows live in an
 * in-memory SQLite database of this provider's own; insert, query, update and delete take the
 * real URIs with their projection, selection, selectionArgs and sortOrder, so a test puts its own
 * photos, songs, videos, files, contacts, calls and messages in through the ContentResolver and
 * the app reads them back as it would on a phone.
 *
 * A test registers one instance for all four authorities. Robolectric 4.18.1 has only
 * setupContentProvider(Class, String); the authority string is split at ';' as a manifest's
 * android:authorities is, and the one instance is registered under each part:
 *
 *     Robolectric.setupContentProvider(StubContentProvider.class, "media;com.android.contacts;call_log;sms");
 *
 * As on Android:
 * - Images, Audio and Video.Media are the rows of the files table (MediaStore.Files) with their
 *   media_type; a row inserted without a title or bucket_display_name takes them from its _data
 *   path. Video.Thumbnails and Audio.Albums are tables of their own.
 * - Phone.CONTENT_URI is Data.CONTENT_URI narrowed to the phone mimetype. A data row inserted
 *   without raw_contact_id, contact_id, lookup or display_name gets them: a new raw contact, one
 *   contact per raw contact, the lookup key and name of the contact's other rows, and a
 *   StructuredName row's data1 becomes the display_name of all of its contact's rows.
 * - Contacts.CONTENT_VCARD_URI/<lookup key> opens a vCard 3.0 of that contact (FN, TEL).
 * - Deleting through RawContacts or Contacts removes those contacts' data rows too.
 * - A trailing number on a URI selects the row with that _id.
 * Each change notifies the URI it came through and the URIs that show the same rows.
 */
package com.fendatro.stub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;

public class StubContentProvider extends ContentProvider {

    /**
     * Each table and the columns it starts with: those of Android's own table that the app reads,
     * with its types, so that a number column matches the string arguments of a selection.
     */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();
    static {
        TABLES.put("files", "_data TEXT, title TEXT, _size INTEGER, date_modified INTEGER, media_type INTEGER, "
                + "bucket_display_name TEXT, duration INTEGER, album_id INTEGER");
        TABLES.put("video_thumbnails", "_data TEXT, video_id INTEGER");
        TABLES.put("audio_albums", "album TEXT, album_art TEXT");
        TABLES.put("raw_contacts", "contact_id INTEGER");
        TABLES.put("data", "raw_contact_id INTEGER, contact_id INTEGER, lookup TEXT, mimetype TEXT, "
                + "display_name TEXT, data1 TEXT, data2 TEXT, photo_uri TEXT");
        TABLES.put("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT, "
                + "new INTEGER, is_read INTEGER");
        TABLES.put("sms", "thread_id INTEGER, address TEXT, date INTEGER, date_sent INTEGER, read INTEGER, "
                + "seen INTEGER, type INTEGER, body TEXT");
    }

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern MISSING_COLUMN = Pattern.compile("no such column: ([A-Za-z_][A-Za-z0-9_]*)");

    private SQLiteOpenHelper helper;
    /** Known columns of each table, so that a new one is added once. */
    private final Map<String, Set<String>> columns = new HashMap<>();

    /** Where a URI's rows are: a table, the filter of the view it names, and the URIs to notify. */
    private static class Target {
        String table;
        String where;
        List<String> whereArgs = new ArrayList<>();
        /** Values a row inserted here has unless the caller gives them. */
        ContentValues defaults = new ContentValues();
        Uri base;
        List<Uri> related = new ArrayList<>();
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, String> table : TABLES.entrySet()) {
                    db.execSQL("CREATE TABLE " + table.getKey() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + table.getValue() + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private Target resolve(Uri uri) {
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        Target t = new Target();
        String id = null;
        if (!segments.isEmpty() && TextUtils.isDigitsOnly(segments.get(segments.size() - 1))) {
            id = segments.remove(segments.size() - 1);
        }
        String authority = uri.getAuthority();
        t.base = uri.buildUpon().path(TextUtils.join("/", segments)).clearQuery().build();
        String path = TextUtils.join("/", segments);
        if (MediaStore.AUTHORITY.equals(authority) && !segments.isEmpty()) {
            // The first segment is the volume ("external"); every volume is the same store here.
            String volume = segments.get(0);
            path = TextUtils.join("/", segments.subList(1, segments.size()));
            t.related.add(MediaStore.Files.getContentUri(volume));
            if ("images/media".equals(path)) {
                mediaView(t, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            } else if ("audio/media".equals(path)) {
                mediaView(t, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            } else if ("video/media".equals(path)) {
                mediaView(t, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            } else if ("file".equals(path)) {
                t.table = "files";
            } else if ("video/thumbnails".equals(path)) {
                t.table = "video_thumbnails";
                t.related.clear();
            } else if ("audio/albums".equals(path)) {
                t.table = "audio_albums";
                t.related.clear();
            }
        } else if (ContactsContract.AUTHORITY.equals(authority)) {
            t.related.add(ContactsContract.Data.CONTENT_URI);
            t.related.add(Phone.CONTENT_URI);
            if ("data".equals(path)) {
                t.table = "data";
            } else if ("data/phones".equals(path)) {
                t.table = "data";
                t.where = ContactsContract.Data.MIMETYPE + " = ?";
                t.whereArgs.add(Phone.CONTENT_ITEM_TYPE);
                t.defaults.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            } else if ("raw_contacts".equals(path)) {
                t.table = "raw_contacts";
            } else if ("contacts".equals(path)) {
                t.table = "contacts";
            }
        } else if (CallLog.AUTHORITY.equals(authority) && "calls".equals(path)) {
            t.table = "calls";
        } else if (Telephony.Sms.CONTENT_URI.getAuthority().equals(authority) && path.isEmpty()) {
            t.table = "sms";
        }
        if (t.table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id != null) {
            t.where = (t.where == null ? "" : t.where + " AND ") + "_id = ?";
            t.whereArgs.add(id);
        }
        return t;
    }

    private static void mediaView(Target t, int mediaType) {
        t.table = "files";
        t.where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";
        t.whereArgs.add(String.valueOf(mediaType));
        t.defaults.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
    }

    /** The view's filter and the caller's selection together; their arguments go into args. */
    private static String where(Target t, String selection, String[] selectionArgs, List<String> args) {
        args.addAll(t.whereArgs);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (TextUtils.isEmpty(selection)) {
            return t.where;
        }
        return t.where == null ? selection : "(" + t.where + ") AND (" + selection + ")";
    }

    private void servedOnlyForDelete(Target t, Uri uri) {
        if ("contacts".equals(t.table)) {
            throw new UnsupportedOperationException("Only delete is served on " + uri);
        }
    }

    /** A column added for a value takes the value's type; one named by a query has none. */
    private void addColumn(String table, String column) {
        addColumn(table, column, null);
    }

    private void addColumn(String table, String column, Object value) {
        Set<String> known = columns.get(table);
        if (known == null) {
            known = new HashSet<>();
            Cursor c = helper.getReadableDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (c.moveToNext()) {
                    known.add(c.getString(c.getColumnIndex("name")).toLowerCase());
                }
            } finally {
                c.close();
            }
            columns.put(table, known);
        }
        if (NAME.matcher(column).matches() && known.add(column.toLowerCase())) {
            String type = "";
            if (value instanceof Float || value instanceof Double) {
                type = " REAL";
            } else if (value instanceof Number || value instanceof Boolean) {
                type = " INTEGER";
            } else if (value instanceof String) {
                type = " TEXT";
            } else if (value instanceof byte[]) {
                type = " BLOB";
            }
            helper.getWritableDatabase().execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"" + type);
        }
    }

    private interface Statement<T> {
        T run();
    }

    /**
     * Runs the statement; a column of the table that no row ever had is added and the statement
     * run again. A null table is not amended.
     */
    private <T> T withColumns(String table, Statement<T> statement) {
        for (int tries = 0; ; tries++) {
            try {
                return statement.run();
            } catch (SQLiteException e) {
                Matcher m = MISSING_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (table == null || tries >= 32 || !m.find()) {
                    throw e;
                }
                addColumn(table, m.group(1));
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, final String[] projection, String selection,
                                     String[] selectionArgs, final String sortOrder) {
        final Target t = resolve(uri);
        servedOnlyForDelete(t, uri);
        if (projection != null) {
            for (String column : projection) {
                addColumn(t.table, column);
            }
        }
        final List<String> args = new ArrayList<>();
        final String where = where(t, selection, selectionArgs, args);
        Cursor cursor = withColumns(t.table, new Statement<Cursor>() {
            @Override
            public Cursor run() {
                return helper.getReadableDatabase().query(t.table, projection, where,
                        args.toArray(new String[0]), null, null, sortOrder);
            }
        });
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        final Target t = resolve(uri);
        servedOnlyForDelete(t, uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues row = new ContentValues(t.defaults);
        if (values != null) {
            row.putAll(values);
        }
        if ("files".equals(t.table)) {
            fillFileRow(row);
        } else if ("data".equals(t.table)) {
            fillContactRow(db, row);
        }
        for (String key : row.keySet()) {
            addColumn(t.table, key, row.get(key));
        }
        long id = db.insertOrThrow(t.table, "_id", row);
        if ("raw_contacts".equals(t.table) && !row.containsKey("contact_id")) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        }
        notifyChange(t);
        return ContentUris.withAppendedId(t.base, id);
    }

    /** MediaStore takes a file's title and album (its folder) from its path. */
    private static void fillFileRow(ContentValues row) {
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!row.containsKey(MediaStore.MediaColumns.TITLE)) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            row.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        }
        if (!row.containsKey(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME) && file.getParentFile() != null) {
            row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        }
    }

    /** Gives a data row its raw contact, contact, lookup key and display name as the Contacts provider does. */
    private void fillContactRow(SQLiteDatabase db, ContentValues row) {
        Long rawId = row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        Long contactId = row.getAsLong(ContactsContract.Data.CONTACT_ID);
        if (rawId == null) {
            ContentValues raw = new ContentValues();
            raw.put("contact_id", contactId);
            rawId = db.insertOrThrow("raw_contacts", "_id", raw);
        } else {
            db.execSQL("INSERT OR IGNORE INTO raw_contacts (_id, contact_id) VALUES (?, ?)",
                    new Object[] {rawId, contactId});
        }
        if (contactId == null) {
            String owner = first(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", rawId);
            contactId = owner != null ? Long.valueOf(owner) : rawId;
        }
        db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ? AND contact_id IS NULL",
                new Object[] {contactId, rawId});
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        if (row.getAsString(ContactsContract.Data.LOOKUP_KEY) == null) {
            String lookup = first(db, "SELECT lookup FROM data WHERE contact_id = ? AND lookup IS NOT NULL", contactId);
            row.put(ContactsContract.Data.LOOKUP_KEY, lookup != null ? lookup : "stub-" + contactId);
        }
        String name = row.getAsString(StructuredName.DISPLAY_NAME);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE)) && name != null) {
            // StructuredName.DISPLAY_NAME is data1: the contact's name on all of its rows
            db.execSQL("UPDATE data SET display_name = ? WHERE contact_id = ?", new Object[] {name, contactId});
            row.put(ContactsContract.Data.DISPLAY_NAME, name);
        } else if (row.getAsString(ContactsContract.Data.DISPLAY_NAME) == null) {
            row.put(ContactsContract.Data.DISPLAY_NAME,
                    first(db, "SELECT display_name FROM data WHERE contact_id = ? AND display_name IS NOT NULL", contactId));
        }
    }

    private static String first(SQLiteDatabase db, String sql, Object arg) {
        Cursor c = db.rawQuery(sql + " LIMIT 1", new String[] {String.valueOf(arg)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public synchronized int update(Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        final Target t = resolve(uri);
        servedOnlyForDelete(t, uri);
        for (String key : values.keySet()) {
            addColumn(t.table, key, values.get(key));
        }
        final List<String> args = new ArrayList<>();
        final String where = where(t, selection, selectionArgs, args);
        int count = withColumns(t.table, new Statement<Integer>() {
            @Override
            public Integer run() {
                return helper.getWritableDatabase().update(t.table, values, where, args.toArray(new String[0]));
            }
        });
        if (count > 0) {
            notifyChange(t);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        final Target t = resolve(uri);
        final SQLiteDatabase db = helper.getWritableDatabase();
        final List<String> args = new ArrayList<>();
        final String where = where(t, selection, selectionArgs, args);
        int count;
        if ("contacts".equals(t.table) || "raw_contacts".equals(t.table)) {
            // A contact's or raw contact's rows go with it; the selection names the contact's columns.
            final boolean contacts = "contacts".equals(t.table);
            final String from = contacts
                    ? "(SELECT DISTINCT contact_id AS _id, lookup, display_name FROM data)" : "raw_contacts";
            List<String> ids = withColumns(contacts ? null : "raw_contacts", new Statement<List<String>>() {
                @Override
                public List<String> run() {
                    List<String> found = new ArrayList<>();
                    Cursor c = db.query(from, new String[] {"_id"}, where, args.toArray(new String[0]),
                            null, null, null);
                    try {
                        while (c.moveToNext()) {
                            found.add(c.getString(0));
                        }
                    } finally {
                        c.close();
                    }
                    return found;
                }
            });
            for (String id : ids) {
                db.delete("data", (contacts ? "contact_id" : "raw_contact_id") + " = ?", new String[] {id});
                db.delete("raw_contacts", (contacts ? "contact_id" : "_id") + " = ?", new String[] {id});
            }
            count = ids.size();
        } else {
            count = withColumns(t.table, new Statement<Integer>() {
                @Override
                public Integer run() {
                    return db.delete(t.table, where, args.toArray(new String[0]));
                }
            });
        }
        if (count > 0) {
            notifyChange(t);
        }
        return count;
    }

    private void notifyChange(Target t) {
        ContentResolver resolver = getContext().getContentResolver();
        Set<Uri> uris = new HashSet<>(t.related);
        uris.add(t.base);
        for (Uri u : uris) {
            resolver.notifyChange(u, null);
        }
    }

    private static boolean isVcardUri(Uri uri) {
        return uri.toString().startsWith(ContactsContract.Contacts.CONTENT_VCARD_URI + "/");
    }

    @Override
    public String getType(Uri uri) {
        return isVcardUri(uri) ? ContactsContract.Contacts.CONTENT_VCARD_TYPE : null;
    }

    /**
     * Contacts.CONTENT_VCARD_URI/<lookup key>: the contact's vCard 3.0, FN from its display name
     * and a TEL for each number. openTypedAssetFile comes here too, through getType.
     */
    @Override
    public synchronized AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isVcardUri(uri)) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String lookupKey = uri.getLastPathSegment();
        Cursor c = helper.getReadableDatabase().query("data",
                new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, Phone.NUMBER, Phone.TYPE},
                ContactsContract.Data.LOOKUP_KEY + " = ?", new String[] {lookupKey}, null, null, "_id");
        VCard card = new VCard();
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No contact with lookup key " + lookupKey);
            }
            do {
                if (card.getFormattedName() == null && c.getString(0) != null) {
                    card.setFormattedName(c.getString(0));
                }
                if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(1)) && c.getString(2) != null) {
                    TelephoneType type = telephoneType(c.isNull(3) ? -1 : c.getInt(3));
                    if (type != null) {
                        card.addTelephoneNumber(c.getString(2), type);
                    } else {
                        card.addTelephoneNumber(c.getString(2));
                    }
                }
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            Ezvcard.write(card).version(VCardVersion.V3_0).prodId(false).go(file);
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot write the vCard of " + lookupKey + ": " + e.getMessage());
        }
    }

    private static TelephoneType telephoneType(int phoneType) {
        switch (phoneType) {
            case Phone.TYPE_HOME:
                return TelephoneType.HOME;
            case Phone.TYPE_MOBILE:
                return TelephoneType.CELL;
            case Phone.TYPE_WORK:
                return TelephoneType.WORK;
            default:
                return null;
        }
    }
}
