/*
 * Runs inserts, updates, deletes and a row-count report against the record content provider on a
 * background HandlerThread, and reports results back through a RecordListener. Requests are queued
 * on mWorkerHandler only while the RESUME flag is set, which start sets and stop clears, so calls
 * made before start or after stop are dropped without notice. Worker methods post their outcome to
 * mHandler, which runs on the thread that built the manager, and handleMessage there calls the
 * listener. The static insertRecord applies a batch synchronously on the caller's thread and needs
 * no start.
 */
package com.br.syderix.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.br.syderix.L;

import java.util.ArrayList;

/**
 * 提供{@link RecordManager.Worker}线程封装各种DB操作
 */
public class RecordManager implements Handler.Callback {

    private static final String TAG = L.toLogTag(RecordManager.class);

    public interface RecordListener {

        void onDeleteRecord(boolean complete);

        void onUpdateRecord();

        void onRecord(Uri uri);
    }

    /**
     * Flag bit in mPrivateFlags meaning start has run and stop has not; every asynchronous request
     * checks it.
     */
    private static final int RESUME = 1 << 0;
    /**
     * The same codes serve both as requests to the worker and as feedback to mHandler.
     */
    private static final int MSG_INSERT = 1;
    private static final int MSG_REPORT = 2;
    private static final int MSG_DELETE = 3;
    private static final int MSG_UPDATE = 4;

    private int mPrivateFlags;
    /**
     * Built with the constructing thread's Looper, so a RecordManager must be created on a thread
     * that has one; all feedback is delivered there.
     */
    private Handler mHandler = new Handler(this);
    private Context mContext;
    private RecordListener mRecordListener;
    private Handler mWorkerHandler;
    private Worker mWorker;
    private static final String WORKER_NAME = "record_worker";
    private static final String UPDATE_BUNDLE_KEY = "data";

    public RecordManager(Context context) {
        mContext = context;
    }

    public RecordManager(Context context, RecordListener listener) {
        this(context);
        mRecordListener = listener;
    }

    public void signalReport() {
        if ((mPrivateFlags & RESUME) != 0) {
            Message msg = mWorkerHandler.obtainMessage(MSG_REPORT);
            mWorkerHandler.sendMessage(msg);
        }
    }

    public void deleteRecord(long id) {
        // The id travels as a boxed Long in msg.obj and is unboxed by the worker.
        if ((mPrivateFlags & RESUME) != 0) {
            Message msg = mWorkerHandler.obtainMessage(MSG_DELETE);
            msg.obj = id;
            mWorkerHandler.sendMessage(msg);
        }
    }

    public void updateRecord(long id, ContentValues v) {
        if ((mPrivateFlags & RESUME) != 0) {
            Message msg = mWorkerHandler.obtainMessage(MSG_UPDATE);
            msg.obj = id;
            // ContentValues is parcelable, so it rides in the message's Bundle under
            // UPDATE_BUNDLE_KEY.
            Bundle data = new Bundle();
            data.putParcelable(UPDATE_BUNDLE_KEY, v);
            msg.setData(data);

            mWorkerHandler.sendMessage(msg);
        }
    }

    public void insertRecord(Record record) {
        if ((mPrivateFlags & RESUME) != 0) {
            Message msg = mWorkerHandler.obtainMessage(MSG_INSERT, 0, 0, record);
            mWorkerHandler.sendMessage(msg);
        }
    }

    public void start() {

        mPrivateFlags |= RESUME;

        // Calling start twice reuses the running worker; only the flag is set again.
        if (mWorker == null) {
            mWorker = new Worker();
            mWorker.start();

            // getLooper blocks until the new thread has prepared its Looper, so the handler can be
            // built right after start.
            mWorkerHandler = new Handler(mWorker.getLooper(), mWorker);
        }
    }

    public void stop() {
        mPrivateFlags &= ~RESUME;

        if (mWorker != null) {
            // quit drops any messages still queued, so pending requests are discarded rather than
            // finished.
            mWorker.quit();
            mWorker = null;
        }
    }

    /**
     * Background thread whose Looper processes the request messages; every provider call of the
     * asynchronous API runs here, off the caller's thread.
     */
    private class Worker extends HandlerThread implements Handler.Callback {

        public Worker() {
            super(WORKER_NAME);
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean handle = true;
            switch (msg.what) {
                case MSG_INSERT: {
                    Log.d(TAG, "insert on thread-" + Thread.currentThread().getName());
                    Record record = (Record) msg.obj;
                    insert(record);
                    break;
                }
                // Only logs how many rows the provider returns; nothing is sent back to the
                // listener.
                case MSG_REPORT: {
                    ContentResolver cr = mContext.getContentResolver();
                    Cursor cursor = cr.query(TransContract.Record.CONTENT_URI,
                            TransContract.Record.PROJECTION,
                            null,
                            null,
                            null);
                    Log.d(TAG, "has items: " + cursor.getCount());
                    // Closed at once, since only the count is needed.
                    cursor.close();
                    break;
                }
                case MSG_DELETE: {
                    delete(msg);
                    break;
                }
                case MSG_UPDATE: {
                    update(msg);
                    break;
                }
                default:
                    // Unknown codes return false so the Handler falls back to its own handling.
                    handle = false;
                    break;
            }
            return handle;
        }

        private void update(Message msg) {
            long id = (long) msg.obj;

            // Targets a single row by appending the id to CONTENT_URI, so id 7 becomes the record
            // URI with /7 added.
            Uri uri = TransContract.Record.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
            ContentValues v = msg.getData().getParcelable(UPDATE_BUNDLE_KEY);
            int count = mContext.getContentResolver().update(uri, v, null, null);

            Log.d(TAG, "update record complete " + count);

            // Sends whether any row changed, though the main-thread side calls onUpdateRecord
            // without reading it.
            Message updateFeedback = mHandler.obtainMessage(MSG_UPDATE, 0, 0, count > 0);
            mHandler.sendMessage(updateFeedback);
        }

        private void delete(Message msg) {
            ContentResolver cr = mContext.getContentResolver();

            long id = (long) msg.obj;
            // Unlike update, delete uses the collection URI with an _id selection bound as an
            // argument.
            String selection = TransContract.Record._ID + "=?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            int deleteCount = cr.delete(TransContract.Record.CONTENT_URI,
                    selection,
                    selectionArgs
            );
            // True when at least one row was removed; handed to onDeleteRecord.
            Message deleteFeedback = mHandler.obtainMessage(MSG_DELETE, 0, 0, deleteCount > 0);
            mHandler.sendMessage(deleteFeedback);
        }

        private void insert(Record record) {
            ContentResolver cr = mContext.getContentResolver();

            long now = System.currentTimeMillis();
            ContentValues item = new ContentValues();
            item.put(TransContract.RecordColumns.TYPE, record.getType());
            item.put(TransContract.RecordColumns.CONTENT, record.getContent());
            item.put(TransContract.RecordColumns.THUMB, record.getThumb());
            // Times of 0 or less are replaced by now; records made with the three-argument
            // constructor already carry the current time. The hint is not written, so its column
            // takes the table default.
            item.put(TransContract.TimeColumns.CREATE_TIME, record.getCreateTime() > 0 ? record.getCreateTime() : now);
            item.put(TransContract.TimeColumns.UPDATE_TIME, record.getUpdateTime() > 0 ? record.getUpdateTime() : now);
            Uri uri = cr.insert(TransContract.Record.CONTENT_URI, item);
            Log.d(TAG, "new record: " + uri);

            // The returned row URI is passed to onRecord on the manager's thread.
            Message insertFeedback = mHandler.obtainMessage(MSG_INSERT, uri);
            mHandler.sendMessage(insertFeedback);
        }
    }

    /**
     * Inserts all records in one applyBatch call on the calling thread, with the same column
     * values and time fallback as the worker's insert. Returns the number of operation results, or
     * 0 when the batch throws.
     */
    public static int insertRecord(Context context, Record[] records) {
        final ArrayList<ContentProviderOperation> batchOps = new ArrayList<ContentProviderOperation>();

        long now = System.currentTimeMillis();
        for (Record record : records) {
            ContentProviderOperation opt = ContentProviderOperation.newInsert(TransContract.Record.CONTENT_URI)
                    .withValue(TransContract.RecordColumns.TYPE, record.getType())
                    .withValue(TransContract.RecordColumns.CONTENT, record.getContent())
                    .withValue(TransContract.RecordColumns.THUMB, record.getThumb())
                    .withValue(TransContract.TimeColumns.CREATE_TIME, record.getCreateTime() > 0 ? record.getCreateTime() : now)
                    .withValue(TransContract.TimeColumns.UPDATE_TIME, record.getUpdateTime() > 0 ? record.getUpdateTime() : now)
                    .build();
            batchOps.add(opt);
        }

        ContentResolver cr = context.getContentResolver();

        ContentProviderResult[] optResults = null;
        try {
            optResults = cr.applyBatch(TransContract.CONTENT_AUTHORITY, batchOps);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return optResults != null ? optResults.length : 0;
    }


    /**
     * Runs on mHandler's thread; each feedback code maps to one listener call, which is skipped
     * when no listener was given.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handle = true;
        switch (msg.what) {
            case MSG_INSERT: {
                if (mRecordListener != null) {
                    mRecordListener.onRecord((Uri) msg.obj);
                }
                break;
            }
            case MSG_DELETE: {
                if (mRecordListener != null) {
                    mRecordListener.onDeleteRecord((Boolean) msg.obj);
                }
                break;
            }
            case MSG_UPDATE: {
                if (mRecordListener != null) {
                    mRecordListener.onUpdateRecord();
                }
                break;
            }
            default:
                handle = false;
                break;
        }
        return handle;
    }
}
