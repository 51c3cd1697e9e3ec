/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps raw contacts and their data rows in SQLite and answers the queries the
 * app makes: contacts with has_phone_number, data rows, phone lookup, photo rows. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int CONTACTS = 3;
    private static final int DATA = 4;
    private static final int PHONE_LOOKUP = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    private static final String NORMALIZED = "replace(replace(replace(replace(replace(d.data1,"
            + "'-',''),' ',''),'(',''),')',''),'+','')";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "contacts_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT)");
                StringBuilder columns = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    columns.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0"
                        + columns + ", data15 BLOB)");
                // Each raw contact is its own contact here, with only the id, name raw contact id,
                // display name, photo thumb URI and has_phone_number columns; the platform
                // provider aggregates raw contacts into contacts and offers many more columns.
                db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id,"
                        + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                        + " (SELECT 'content://com.android.contacts/contacts/' || r._id || '/photo'"
                        + " FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL) AS photo_thumb_uri,"
                        + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                        + " FROM raw_contacts r");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                cursor = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DATA:
                cursor = db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case RAW_CONTACTS:
                cursor = db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PHONE_LOOKUP: {
                String number = uri.getLastPathSegment().replaceAll("[^0-9]", "");
                Cursor found = db.rawQuery("SELECT c._id AS _id, c.display_name AS display_name,"
                        + " d.data1 AS number FROM data d JOIN contacts c ON c._id = d.raw_contact_id"
                        + " WHERE d.mimetype = ?1 AND ?2 <> '' AND (" + NORMALIZED + " = ?2 OR ?2 LIKE '%' || "
                        + NORMALIZED + " OR " + NORMALIZED + " LIKE '%' || ?2)",
                        new String[]{Phone.CONTENT_ITEM_TYPE, number});
                cursor = projection == null ? found : project(found, projection);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static Cursor project(Cursor found, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection);
        while (found.moveToNext()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = found.getString(found.getColumnIndexOrThrow(projection[i]));
            }
            result.addRow(row);
        }
        found.close();
        return result;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACT:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            // Only raw contact URIs get a MIME type in this stub; the platform provider also
            // reports types for contacts and data URIs.
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insert("raw_contacts", "account_name", values);
                break;
            case DATA:
                id = db.insert("data", null, values);
                break;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
        if (id == -1) {
            return null;
        }
        notifyChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data rows can be updated here; the platform provider also accepts updates to
        // contacts and raw contacts.
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        int count = mHelper.getWritableDatabase().update("data", values, selection, selectionArgs);
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case DATA:
                count = db.delete("data", selection, selectionArgs);
                break;
            // Deleting a raw contact removes it and its data rows at once here; the platform
            // provider instead marks it deleted unless the caller is a sync adapter.
            case RAW_CONTACT:
                String[] id = {uri.getLastPathSegment()};
                db.delete("data", "raw_contact_id = ?", id);
                count = db.delete("raw_contacts", "_id = ?", id);
                break;
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    private void notifyChanged() {
        Context context = getContext();
        context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        context.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        context.getContentResolver().notifyChange(ContactsContract.DisplayPhoto.CONTENT_URI, null);
    }
}
