/*
 * Hosts the scan history list and, once prepareScan is called, a camera preview that feeds frames
 * to a single decoder. Frames are requested one at a time through a one-shot preview callback, and
 * each frame starts a DecodeTask. A frame without a code re-arms the callback. A decoded code
 * stops the camera, beeps and hands a Record to RecordManager, whose onRecord callback opens the
 * result screen with the new row's id. Pausing stops the scan, and back first closes an open scan.
 */
package com.zbar.lib;

import android.content.ContentUris;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.br.syderix.AbstractDecodeAsyncTask;
import com.br.syderix.BaseActivity;
import com.br.syderix.CaptureUtils;
import com.br.syderix.ContactUtils;
import com.br.syderix.L;
import com.br.syderix.PreferenceUtils;
import com.br.syderix.R;
import com.br.syderix.ScanListFragment;
import com.br.syderix.content.Record;
import com.br.syderix.content.RecordManager;
import com.br.syderix.zxing.BeepManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The main screen: the scan history, and the camera preview that prepareScan opens. A decoded
 * code is saved to the history and its result screen opens.
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback,
        SurfaceHolder.Callback, RecordManager.RecordListener {

    private static final String TAG = L.toLogTag(CaptureActivity.class);

    private Camera mCamera;
    private ViewGroup mPreview;
    private DecodeTask mDecodeTask;
    private BeepManager mBeep;
    private RecordManager mRecordManager;
    private Record mRecord;
    /** One reader for every frame; only one frame is decoded at a time. */
    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mPreview = findViewById(R.id.preview);
        // On recreation the fragment manager restores the list fragment itself, so adding it again
        // would show it twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ScanListFragment()).commit();
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // The hints stay on the shared reader, and decodeWithState reuses them for every frame.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
        mBeep = new BeepManager(this);
        // The activity is both the context and the listener, so insert results come back to
        // onRecord.
        mRecordManager = new RecordManager(this, this);
        PreferenceUtils.showSlidingDownGuide(this, getSupportFragmentManager());
    }

    /**
     * Opens the camera preview and decodes its frames until a code is found.
     */
    public void prepareScan() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera unavailable", e);
            return;
        }
        SurfaceView surface = new SurfaceView(this);
        // The preview starts only in surfaceCreated, once this new surface exists.
        surface.getHolder().addCallback(this);
        mPreview.addView(surface);
        mPreview.setVisibility(View.VISIBLE);
        // A one-shot callback delivers a single frame and then stays silent until it is set again.
        mCamera.setOneShotPreviewCallback(this);
    }

    /**
     * Also runs from onPause when no scan is open, so each step checks its own state first.
     */
    private void stopScan() {
        // After cancel(true), onPostExecute is not called for this task. Clearing the field lets
        // the next scan start a task.
        if (mDecodeTask != null) {
            mDecodeTask.cancel(true);
            mDecodeTask = null;
        }
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mPreview.removeAllViews();
        mPreview.setVisibility(View.GONE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface may be created after stopScan has already released the camera.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "no preview display", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Skips the frame while a task is still running, or after the camera has been released.
        if (mDecodeTask == null && mCamera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            mDecodeTask = new DecodeTask(size.width, size.height);
            mDecodeTask.execute(data);
        }
    }

    @Override
    public void onRecord(Uri uri) {
        // uri is null when the insert failed. The id passed on is the number at the end of the
        // inserted row's URI.
        if (uri != null && mRecord != null) {
            CaptureUtils.startResultActivity(this, mRecord.getContent(), mRecord.getType(),
                    ContentUris.parseId(uri));
        }
        // Cleared whatever the outcome, so a later callback cannot reuse an old record.
        mRecord = null;
    }

    @Override
    public void onUpdateRecord() {
    }

    @Override
    public void onDeleteRecord(boolean complete) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_capture, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contacts:
                ContactUtils.startContactActivity(this);
                return true;
            case R.id.action_compose:
                ContactUtils.startComposeActivity(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open scan first and only leaves the screen when no scan is open.
        if (mCamera != null) {
            stopScan();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRecordManager.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
        mRecordManager.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBeep.close();
    }

    /**
     * Decodes one NV21 preview frame; a frame without a code asks the camera for the next one.
     */
    private class DecodeTask extends AsyncTask<byte[], Integer, Result> {
        private final int mWidth;
        private final int mHeight;

        DecodeTask(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Result doInBackground(byte[]... frames) {
            // Crops nothing: the whole frame is read. In an NV21 frame the first width × height
            // bytes are the luminance plane, which is what this source uses; false means no
            // horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frames[0], mWidth,
                    mHeight, 0, 0, mWidth, mHeight, false);
            try {
                return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // A frame with no readable code yields null, and onPostExecute answers that by
                // asking for another frame.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            // Cleared first, so the next preview frame can start a new task.
            mDecodeTask = null;
            // The scan may have been stopped while this task ran.
            if (mCamera == null) {
                return;
            }
            if (result == null) {
                mCamera.setOneShotPreviewCallback(CaptureActivity.this);
                return;
            }
            // Stopping before inserting means no further frames are decoded for this code.
            stopScan();
            mBeep.playBeepSoundAndVibrate();
            mRecord = AbstractDecodeAsyncTask.toRecord(result);
            // The result screen opens later, in onRecord, once the insert reports its URI.
            mRecordManager.insertRecord(mRecord);
        }
    }
}
