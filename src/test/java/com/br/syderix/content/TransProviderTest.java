/*
 * Tests the record content provider through ContentResolver, TransContract and RecordManager:
 * static batch inserts, queries that list newer records first, hint updates, deletes, and the item
 * URIs that support only type and update. The background RecordManager is started, then fed
 * requests whose listener callbacks are collected in order and polled for. After stop() its
 * requests are ignored. contents() reads every row through the provider and maps each to its hint,
 * or to its content when the hint is empty.
 */
package com.br.syderix.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.br.syderix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    private List<String> contents() {
        List<String> result = new ArrayList<String>();
        // Rows come back in the provider's default order, newer records first, so the list order
        // is what the tests compare.
        Cursor cursor = mResolver.query(TransContract.Record.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            result.add(TransContract.Record.ofRecord(cursor).getHintOrContent());
        }
        cursor.close();
        return result;
    }

    @Test
    public void recordsAreStoredListedNewestFirstUpdatedAndDeleted() {
        Record[] first = {new Record(0, "older", "", 1000L, 1000L)};
        Record[] second = {new Record(1, "http://a.example/", "", 2000L, 2000L)};
        // insertRecord returns the number of rows stored.
        assertEquals(1, RecordManager.insertRecord(mContext, first));
        assertEquals(1, RecordManager.insertRecord(mContext, second));
        // The second record, with the larger 2000 values, is listed first, and an empty hint shows
        // the content.
        assertEquals("[http://a.example/, older]", contents().toString());

        Cursor cursor = mResolver.query(TransContract.Record.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        // Reads the id from column 0, which these tests take to be _id.
        long urlId = cursor.getLong(0);
        cursor.moveToNext();
        long olderId = cursor.getLong(0);
        cursor.close();

        // One row updated, and a non-empty hint now replaces the content in the listing.
        assertEquals(1, TransContract.Record.updateRecordHint(mContext, urlId, "Title"));
        assertEquals("[Title, older]", contents().toString());

        assertEquals(1, mResolver.delete(TransContract.Record.CONTENT_URI, "_id=?",
                new String[]{String.valueOf(olderId)}));
        assertEquals("[Title]", contents().toString());

        Record[] batch = {new Record(0, "a", ""), new Record(2, "tel:1", ""), new Record(4, "mailto:x@y.z", "")};
        // Records built without the two long values are also accepted; 1 remaining plus 3 new
        // gives 4.
        assertEquals(3, RecordManager.insertRecord(mContext, batch));
        assertEquals(4, contents().size());
    }

    @Test
    public void itemUrisOnlyServeUpdateAndType() {
        Uri item = ContentUris.withAppendedId(TransContract.Record.CONTENT_URI, 1);
        assertEquals(TransContract.Record.CONTENT_ITEM_TYPE, mResolver.getType(item));
        assertEquals(TransContract.Record.CONTENT_TYPE, mResolver.getType(TransContract.Record.CONTENT_URI));
        // An item URI reports the item type, but query returns null and delete removes nothing.
        assertNull(mResolver.query(item, null, null, null, null));
        assertEquals(0, mResolver.delete(item, null, null));
        // Updating a missing id 99 changes 0 rows.
        assertEquals(0, TransContract.Record.updateRecordHint(mContext, 99, "none"));
    }

    @Test
    public void recordManagerWorksOffTheMainThreadAndReports() throws Exception {
        final List<Object> events = new ArrayList<Object>();
        RecordManager manager = new RecordManager(mContext, new RecordManager.RecordListener() {
            @Override
            public void onDeleteRecord(boolean complete) {
                events.add("deleted " + complete);
            }

            @Override
            public void onUpdateRecord() {
                events.add("updated");
            }

            @Override
            public void onRecord(Uri uri) {
                // onRecord gives the URI of the inserted row, whose last segment is the new id.
                events.add(uri);
            }
        });
        // The manager must be started before requests are processed.
        manager.start();
        manager.insertRecord(new Record(0, "hello", ""));
        // Results arrive through the listener after background work, so the test polls the main
        // looper for each new event.
        TestSupport.waitUntil(() -> events.size() == 1);
        Uri uri = (Uri) events.get(0);
        long id = ContentUris.parseId(uri);
        assertEquals("[hello]", contents().toString());

        android.content.ContentValues hint = new android.content.ContentValues();
        hint.put(TransContract.RecordColumns.HINT, "greeting");
        manager.updateRecord(id, hint);
        TestSupport.waitUntil(() -> events.size() == 2);
        assertEquals("updated", events.get(1));
        assertEquals("[greeting]", contents().toString());

        manager.deleteRecord(id);
        TestSupport.waitUntil(() -> events.size() == 3);
        assertEquals("deleted true", events.get(2));
        assertTrue(contents().isEmpty());

        // Deleting an id that is already gone still reports, with complete false.
        manager.deleteRecord(id);
        TestSupport.waitUntil(() -> events.size() == 4);
        assertEquals("deleted false", events.get(3));

        manager.stop();
        // After stop() the request is dropped: no event and no row, checked after a 200 ms sleep
        // and one looper pass.
        manager.insertRecord(new Record(0, "dropped", ""));
        Thread.sleep(200);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(4, events.size());
        assertTrue(contents().isEmpty());
    }

    @Test
    public void aBatchWithABadRecordInsertsNothing() {
        Record[] batch = {new Record(0, "fine", ""), new Record(0, null, "")};
        // The null content in the second record fails the whole batch: 0 is returned and "fine" is
        // not stored either.
        assertEquals(0, RecordManager.insertRecord(mContext, batch));
        assertTrue(contents().isEmpty());
    }
}
