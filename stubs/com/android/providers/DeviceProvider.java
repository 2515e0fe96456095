/*
 * Stand-in for the device's own content providers, which the host (the phone, or Robolectric here)
 * serves: contacts (Phone and Email data, PhoneLookup, Contacts starred, RawContacts and Data
 * inserts), the call log (CallLog.Calls) and the media store (the DATA path of an image, and the
 * scan of a file that enters it). Each instance keeps its rows in an in-memory SQLite database.
 * The start and the tests register it with Robolectric.setupContentProvider for
 * ContactsContract.AUTHORITY, CallLog.AUTHORITY and MediaStore.AUTHORITY; the manifest does not.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

public class DeviceProvider extends ContentProvider {
    private static final int PHONES = 1, EMAILS = 2, PHONE_LOOKUP = 3, CONTACTS = 4, RAW_CONTACTS = 5,
            DATA = 6, CALLS = 7, IMAGES = 8, IMAGE = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE);
    }

    private static final String CONTACT_COLUMNS = "raw_contacts._id AS contact_id, display_name, "
            + "lower(display_name) AS sort_key, photo_uri, photo_id, starred";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, photo_id INTEGER NOT NULL DEFAULT 0,"
                        + " account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                // Each raw contact is its own contact here, with the same id. The platform
                // provider aggregates raw contacts, so there contact ids and raw contact ids can
                // differ.
                db.execSQL("CREATE VIEW contacts AS SELECT raw_contacts._id AS _id, display_name, starred,"
                        + " photo_uri, photo_id FROM raw_contacts");
                db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, " + CONTACT_COLUMNS + ", data1, data2"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id WHERE mimetype = '"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
                db.execSQL("CREATE VIEW emails AS SELECT data._id AS _id, " + CONTACT_COLUMNS + ", data1, data2"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id WHERE mimetype = '"
                        + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                        + " date INTEGER, duration INTEGER, type INTEGER)");
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case EMAILS:
                return db.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CALLS:
                return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
            case IMAGE:
                // The caller's selection and its arguments are dropped in favour of the id in the
                // uri, while the platform media store applies both.
                return db.query("images", projection, "_id = ?", new String[]{uri.getLastPathSegment()},
                        null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            default:
                return null;
        }
    }

    /** The contacts that have a phone number with the same digits as this one. */
    private Cursor lookup(String number, String[] projection) {
        String digits = number.replaceAll("[^0-9]", "");
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = db.query("phones", new String[]{"contact_id", "display_name", "data1"},
                null, null, null, null, null);
        while (phones.moveToNext()) {
            // Only an exact match of all digits counts here, so numbers that differ by a country
            // prefix do not match; the platform lookup compares numbers loosely.
            if (digits.equals(phones.getString(2).replaceAll("[^0-9]", ""))) {
                MatrixCursor.RowBuilder row = result.newRow();
                row.add("_id", phones.getLong(0));
                row.add("display_name", phones.getString(1));
            }
        }
        phones.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insertOrThrow("raw_contacts", "account_type", values);
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(
                        values.getAsString("mimetype"))) {
                    ContentValues name = new ContentValues();
                    name.put("display_name", values.getAsString("data1"));
                    db.update("raw_contacts", name, "_id = ?",
                            new String[]{values.getAsString("raw_contact_id")});
                }
                break;
            case CALLS:
                id = db.insertOrThrow("calls", null, values);
                break;
            case IMAGES:
                id = db.insertOrThrow("images", null, values);
                break;
            default:
                return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /** The media store's scan of a file: enters it and answers its content uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        return out;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only contacts take updates here. For calls, nothing changes and 0 returns, though the
        // platform call log updates its rows.
        if (MATCHER.match(uri) == CONTACTS) {
            return db.update("raw_contacts", values, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is ever deleted here, whereas the platform providers remove the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri, whereas the platform providers give one for the
        // uris they serve.
        return null;
    }
}
