/*
 * Defines the authority, URIs, MIME types, table name and column names for the record table, which
 * the database helper, the content-provider calls and RecordManager all share. The nested Record
 * class adds the standard query projection with fixed column positions. It also provides helpers
 * that update a row's hint and turn a cursor row into a content Record.
 */
package com.br.syderix.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public final class TransContract {

    private TransContract() {
    }

    public static final String CONTENT_AUTHORITY = "com.br.syderix";
    public static final Uri BASE_CONTENT_URL = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String PATH_RECORD = "record";

    public interface SyncColumns {
        String SYNC_STATUS = "sync_status";
        String SYNC_TIME = "sync_time";
    }

    public interface RecordColumns {
        String CONTENT = "content";
        String TYPE = "type";
        String HINT = "hint";
        String THUMB = "thumb";
    }

    public interface TimeColumns {
        String UPDATE_TIME = "update_time";
        String CREATE_TIME = "create_time";
    }

    /**
     * Implements the column interfaces so that _ID and every column name can be reached as Record
     * constants.
     */
    public static class Record implements TimeColumns, BaseColumns, RecordColumns {

        public static final String TABLE_NAME = "record";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.br.record";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.br.record";
        /**
         * The order here fixes the cursor positions that ColumnIndex relies on; _ID is position 0.
         */
        public static final String[] PROJECTION = {
                Record._ID,
                Record.TYPE,
                Record.CONTENT,
                Record.THUMB,
                Record.CREATE_TIME,
                Record.UPDATE_TIME,
                Record.HINT
        };

        /**
         * Positions into PROJECTION; changing one without the other makes ofRecord read the wrong
         * columns.
         */
        public static interface ColumnIndex {
            int TYPE = 1;
            int CONTENT = 2;
            int THUMB = 3;
            int CREATE_TIME = 4;
            int UPDATE_TIME = 5;
            int HINT = 6;
        }

        public static final Uri CONTENT_URI = BASE_CONTENT_URL.buildUpon().appendPath(PATH_RECORD).build();

        /**
         * Newest first by creation time.
         */
        public static final String ORDER_BY = TimeColumns.CREATE_TIME + " desc";

        /**
         * Updates only the hint of the row whose id is appended to CONTENT_URI, and returns the
         * provider's count of changed rows.
         */
        public static int updateRecordHint(Context context, long id, String hint) {
            ContentValues values = new ContentValues();

            values.put(HINT, hint);

            return context.getContentResolver()
                    .update(CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(),
                            values,
                            null,
                            null);

        }

        /**
         * Reads the cursor's current row, so the cursor must come from a PROJECTION query and
         * already be positioned on a row. Returns null only for an empty cursor. An empty hint,
         * which is the column default, leaves the record's hint null.
         */
        public static com.br.syderix.content.Record ofRecord(Cursor cursor) {

            com.br.syderix.content.Record record = null;
            if (cursor.getCount() > 0) {
                String content = cursor.getString(ColumnIndex.CONTENT);
                int type = cursor.getInt(ColumnIndex.TYPE);
                String thumb = cursor.getString(ColumnIndex.THUMB);
                long create = cursor.getLong(ColumnIndex.CREATE_TIME);
                long update = cursor.getLong(ColumnIndex.UPDATE_TIME);

                record = new com.br.syderix.content.Record(type, content, thumb, create, update);

                String hint = cursor.getString(ColumnIndex.HINT);
                if (!TextUtils.isEmpty(hint)) {
                    record.setHint(hint);
                }
            }

            return record;
        }
    }
}
