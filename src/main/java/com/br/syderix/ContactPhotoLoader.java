/*
 * Loads contact thumbnails on a thread pool and binds them to ImageViews on the thread that built
 * the loader. schedule tags the view with a new PhotoRequest, shows the placeholder, records the
 * request under its raw contact id and queues it. The worker reads the contact's Data rows and
 * posts a Result through mHandler, and handleMessage applies it only if the view's tag is still
 * that request. start must run before schedule because it creates the executor; stop shuts the
 * executor down and clears STARTED.
 */
package com.br.syderix;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContactPhotoLoader implements PhotoLoader<Long>, Handler.Callback {
    private static final String TAG = L.toLogTag(ContactPhotoLoader.class);
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 3;
    /**
     * Milliseconds; start passes it with TimeUnit.MILLISECONDS.
     */
    private static final long KEEP_ALIVE_TIME = 3 * 1000l;
    private static final int MESSAGE_LOAD_COMPLETE=1;
    /**
     * STARTED and PAUSED are separate bits of mPrivateFlags, so pause and resume leave STARTED as
     * it is.
     */
    private static final int STARTED = 1 << 0;
    private static final int PAUSED = 1 << 1;

    private ThreadPoolExecutor mExecutor;
    private LinkedBlockingQueue<Runnable> mBlockingQueue;
    /**
     * Holds one request per raw contact id; scheduling the same id again replaces the entry.
     */
    private HashMap<Long, PhotoRequest> mInFlightTasks;
    private Handler mHandler;
    private Context mContext;

    private int mPrivateFlags;
    private int mContactEmptyRes;

    public ContactPhotoLoader(Context context, int contactEmptyId){
        mContext = context;
        // The Handler binds to the Looper of the constructing thread, so handleMessage runs there
        // and the constructor needs a thread with a Looper.
        mHandler = new Handler(this);
        mBlockingQueue = new LinkedBlockingQueue<Runnable>();
        mContactEmptyRes = contactEmptyId;
        mInFlightTasks = new HashMap<Long, PhotoRequest>();
    }

    @Override
    public void start() {
        mPrivateFlags |= STARTED;
        // Each start builds a new executor over the same queue object.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.MILLISECONDS,mBlockingQueue);
    }

    @Override
    public void stop() {
        mPrivateFlags &= ~STARTED;
        // shutdownNow drops queued tasks, but results already posted still reach handleMessage,
        // which then sees STARTED cleared.
        mExecutor.shutdownNow();
        Log.d(TAG, "contact photo loader is shutting down");
    }

    @Override
    public void pause() {
        mPrivateFlags |= PAUSED;
    }

    @Override
    public void resume() {
        mPrivateFlags &= ~PAUSED;
        Log.d(TAG, "photo loader is resumed");
    }

    @Override
    public void schedule(ImageView iv, Long id) {
        Log.d(TAG, "raw contact id = " + id + " has code " + iv.hashCode());
        if ((mPrivateFlags & STARTED) == 0) {
            throw new IllegalStateException("it is not started yet, please call start before call schedule");
        }
        if (iv == null) {
            throw new IllegalArgumentException("imageview is not allowed to be null");
        }
        // The tag holds the request last scheduled for this view; a different id means the view
        // was reused, so the old task is taken out of the queue if it has not started yet.
        PhotoRequest oldReq = (PhotoRequest) iv.getTag();
        if (oldReq != null) {
            if (oldReq.mId != id) {
                PhotoRequest task = mInFlightTasks.get(oldReq.mId);
                mExecutor.remove(task);
                iv.setTag(null);
            }
        }
        PhotoRequest req = new PhotoRequest(mContext.getContentResolver(), mHandler, iv, id);
        // The tag is set before execute, so the identity check in handleMessage can match the
        // result of this request.
        iv.setTag(req);
        iv.setImageResource(mContactEmptyRes);
        mInFlightTasks.put(id, req);
        mExecutor.execute(req);
    }

    @Override
    public void unschedule(Long id) {
        // ThreadPoolExecutor.remove only takes tasks still in the queue; a running task still
        // posts its Result.
        PhotoRequest task = mInFlightTasks.get(id);
        if (task != null) {
            mExecutor.remove(task);
            mInFlightTasks.remove(id);
        }
    }

    /**
     * Runs on the handler thread. A result whose view now waits for another request is dropped,
     * as the view was reused. Otherwise, after stop the placeholder is shown instead of a late
     * result, and the tag is cleared.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case MESSAGE_LOAD_COMPLETE:
                Log.d(TAG,"queue size=" + mBlockingQueue.size());
                Result result = (Result)msg.obj;
                if (result != null) {
                    // The entry is cleared before the stale-view check, so a dropped result also
                    // leaves the map.
                    mInFlightTasks.remove(result.rawContactId);
                }
                if (result.iv.getTag() != result.request) {
                    return true;
                }
                if ((mPrivateFlags & STARTED) != STARTED) {
                    Log.w(TAG, "load has been stopped or paused already, attaching photo is ignored");
                    result.iv.setImageResource(mContactEmptyRes);
                } else {
                    if (result.thumb != null) {
                        result.iv.setImageBitmap(ContactUtils.createBitmap(mContext, result.thumb));
                    } else {
                        result.iv.setImageResource(mContactEmptyRes);
                    }
                }
                result.iv.setTag(null);
                ret = true;
                break;
        }
        return ret;
    }

    public static class Result{
        PhotoRequest request;
        ImageView iv;
        long rawContactId;
        byte[] thumb;
    }

    /**
     * Runs on a pool thread; two requests with the same id are equal.
     */
    public static class PhotoRequest implements Runnable{
        private ContentResolver mCR;
        private ImageView mIV;
        private Long mId;
        private Handler mHandler;

        public PhotoRequest(ContentResolver cr, Handler handler, ImageView iv,Long id){
            mHandler = handler;
            mCR = cr;
            mIV = iv;
            mId = id;
        }

        @Override
        public int hashCode() {
            // Hashes the id as text, matching equals, which compares only mId; a queue remove can
            // therefore take out any queued request with the same id.
            return String.valueOf(mId).hashCode();
        }

        private void loadContact() {
            Log.d(TAG,"current thread name " + Thread.currentThread().getName());
            String sel = ContactsContract.Data.RAW_CONTACT_ID + "=?";
            String[] selArgs = new String[] {String.valueOf(mId)};
            // Selects every Data row of this raw contact, and getContact keeps the photo blob
            // among them.
            Cursor cursor = mCR.query(ContactsContract.Data.CONTENT_URI, null, sel, selArgs, null);
            ContactCard card;
            try{
                card = ContactUtils.getContact(cursor);
            }finally{
                cursor.close();
            }
            Result result = new Result();
            result.request = this;
            result.iv = mIV;
            result.thumb = card.getThumb();
            result.rawContactId = mId;
            Message msg = mHandler.obtainMessage(MESSAGE_LOAD_COMPLETE,result);
            mHandler.sendMessage(msg);
        }

        @Override
        public void run() {
            loadContact();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o.getClass() != getClass()) return false;
            final PhotoRequest req = (PhotoRequest)o;
            if (mId == null ? req.mId != null : !mId.equals(req.mId)) return false;
            return true;
        }
    }
}
