/*
 * Serves one SQLite table, opened through a TransDatabase helper created in onCreate, to other
 * components as a ContentProvider. Incoming URIs are matched either to the table as a whole or to
 * one row named by a further path segment. query, insert and delete act only on the whole-table
 * form, while update also takes the single-row form. Each write that changes rows notifies
 * observers of the URI it was called with, and cursors from query are registered on that URI so
 * they see those changes. applyBatch runs a list of operations between one beginTransaction and
 * endTransaction.
 */
package com.br.syderix.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.br.syderix.L;

import java.util.ArrayList;

public class TransProvider extends ContentProvider {

    /**
     * Maps authority plus record path to RECORD, and that path plus one more segment (e.g.
     * record/7) to RECORD_ID; any other URI yields NO_MATCH, which no switch below handles.
     */
    private static final UriMatcher URI_MATCHER =
            new UriMatcher(UriMatcher.NO_MATCH);

    private static final int RECORD = 100;
    private static final int RECORD_ID = 101;

    static {
        URI_MATCHER.addURI(TransContract.CONTENT_AUTHORITY, TransContract.PATH_RECORD, RECORD);
        URI_MATCHER.addURI(TransContract.CONTENT_AUTHORITY, TransContract.PATH_RECORD + "/*", RECORD_ID);
    }

    private static final String TAG = L.toLogTag(TransProvider.class);
    /**
     * Created in onCreate; every operation below asks it for the writable database.
     */
    private TransDatabase mSQLHelper;

    @Override
    public boolean onCreate() {
        mSQLHelper = new TransDatabase(getContext());
        Log.d(TAG, "TransProvider works");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int type = URI_MATCHER.match(uri);
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        Cursor cursor = null;
        // Only RECORD is served; a RECORD_ID or unknown URI falls through and null is returned.
        switch (type) {
            case RECORD:
                // A null projection or sort order is replaced by the contract's defaults, so
                // callers may pass null for either.
                cursor = db.query(TransContract.Record.TABLE_NAME, projection == null ? TransContract.Record.PROJECTION : projection
                    , selection, selectionArgs, null, null, sortOrder == null ? TransContract.Record.ORDER_BY : sortOrder);
                // Registering the query URI lets the notifyChange that insert, update and delete
                // send on that same URI mark this cursor's data as changed.
                watchCursor(cursor, uri);
                break;
        }
        return cursor;
    }

    private void watchCursor(Cursor cursor, Uri noti) {
        Context c = getContext();
        // Without a context there is no resolver to register with, so the cursor is left
        // unwatched.
        if (c != null) {
            cursor.setNotificationUri(c.getContentResolver(), noti);
        }
    }

    @Override
    public String getType(Uri uri) {
        int type = URI_MATCHER.match(uri);
        String mime = null;
        // RECORD gives the directory MIME type and RECORD_ID the single-item type; unmatched URIs
        // give null.
        switch (type) {
            case RECORD:
                mime = TransContract.Record.CONTENT_TYPE;
                break;
            case RECORD_ID:
                mime = TransContract.Record.CONTENT_ITEM_TYPE;
                break;
        }
        return mime;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int type = URI_MATCHER.match(uri);
        final SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        Uri retUri = null;
        switch (type) {
            case RECORD:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure; a failure leaves
                // retUri null and sends no notification.
                long id = db.insert(TransContract.Record.TABLE_NAME, null, values);
                if (id != -1) {
                    // Example: id 42 gives CONTENT_URI with /42 appended, which is the RECORD_ID
                    // form that update accepts.
                    retUri = TransContract.Record.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                    notifyChange(uri, false);
                }
                break;
        }
        return retUri;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> opts) throws OperationApplicationException {
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int optsSize = opts.size();
            ContentProviderResult[] result = new ContentProviderResult[optsSize];
            for (int i = 0; i < optsSize; i++) {
                result[i] = opts.get(i).apply(this, result, i);
            }
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri, boolean syncToNetwork) {
        // Observer null means no observer is left out of the notification; every caller here
        // passes syncToNetwork false.
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int type = URI_MATCHER.match(uri);
        final SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        int cnt = 0;
        switch (type) {
            case RECORD:
                // A RECORD_ID uri reaches no case, so cnt stays 0, nothing is deleted and no
                // notification is sent.
                cnt = db.delete(TransContract.Record.TABLE_NAME, selection, selectionArgs);
                break;
        }
        if (cnt > 0) {
            notifyChange(uri, false);
        }
        return cnt;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int type = URI_MATCHER.match(uri);
        final SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        int cnt = 0;
        switch (type) {
            case RECORD:
                cnt = db.update(TransContract.Record.TABLE_NAME, values, selection, selectionArgs);
                break;
            case RECORD_ID:
                // An explicit selection takes precedence and the id in the path is then ignored;
                // without one the row is picked by _id, e.g. record/7 becomes _id=? with argument
                // "7".
                if (TextUtils.isEmpty(selection)) {
                    selection = TransContract.Record._ID + "=?";
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                }
                cnt = db.update(TransContract.Record.TABLE_NAME, values, selection, selectionArgs);
                break;
        }
        // Observers are told only when at least one row changed.
        if (cnt > 0) {
            notifyChange(uri, false);
        }
        return cnt;
    }
}
