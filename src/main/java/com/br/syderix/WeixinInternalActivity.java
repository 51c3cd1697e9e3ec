/*
 * Shows a QR code for a URL passed in the launching intent and lets the user share it or save it
 * to disk. onCreate reads the URL into mContent and starts GeneratingAsyncTask, which builds the
 * bitmap off the main thread. On success that task puts the bitmap in mQR, sets FLAG_GENERATED and
 * enables the share and save buttons. Share hands mQR's bitmap and a link built by encodeURL to
 * WXUtils.shareUrl. Save runs SaveTask, which writes the bitmap to a file and then has the media
 * scanner index it, and onDestroy cancels whichever task is still held.
 */
package com.br.syderix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.br.syderix.wxapi.WXUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

public class WeixinInternalActivity extends DetailActivity implements View.OnClickListener {

    private static final String TAG = L.toLogTag(WeixinInternalActivity.class);
    /**
     * Bit in mPrivateFlags that is set once a generated QR bitmap is on screen; share refuses to
     * send until it is set.
     */
    private static final int FLAG_GENERATED = 1;
    private MultiViewRoleManager<ScrollView> mRoleMgr;
    private ImageView mQR;
    /**
     * Held so onDestroy can cancel it; cleared in onPostExecute once the result has been shown.
     */
    private GeneratingAsyncTask mTask;
    private IWXAPI mWXApi;
    private int mPrivateFlags;
    /**
     * Only the latest save is held: a new save click cancels this one before replacing it.
     */
    private SaveTask mSaveTask;

    private class SaveTask extends AsyncTask<Bitmap, Integer, Boolean> {
        /**
         * Written by doInBackground and read by onPostExecute on the main thread; null when saving
         * failed.
         */
        private File mSaveFile;

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];
            String name = FileUtils.timestampFileName();
            mSaveFile = FileUtils.saveDisk(getApplicationContext(), bitmap, name);
            // The result is true only when FileUtils.saveDisk returned a file.
            return mSaveFile != null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with hideDialog in onPostExecute; on failure only the dialog is hidden and no
            // message is shown.
            LoadingDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.action_loading));
        }

        @Override
        protected void onPostExecute(Boolean complete) {
            LoadingDialogFragment.hideDialog(getSupportFragmentManager());
            if (complete) {
                // Scans first so the new file shows up in the gallery, then reports its absolute
                // path in a toast.
                acquireOSFile(mSaveFile);
                Toast.makeText(getApplicationContext(), getString(R.string.msg_disk_save_complete, mSaveFile.getAbsoluteFile()), Toast.LENGTH_SHORT).show();
                mSaveFile = null;
            }
        }
    }

    /**
     * add file to os gallery
     */
    void acquireOSFile(final File f) {
        // The null MIME-type array lets the scanner work out the type from the file; the callback
        // only logs the indexed path.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{f.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "file acquired " + path);
                    }
                });
    }

    private class GeneratingAsyncTask extends AsyncTask<String, Integer, Boolean> {

        private Bitmap mBitmap;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            String content = params[0];

            // Both sizes come from dimension resources in pixels, so the QR size follows the
            // device density.
            int width = getResources().getDimensionPixelSize(R.dimen.qr_width);
            int height = getResources().getDimensionPixelSize(R.dimen.qr_height);

            mBitmap = QRUtils.create(content,
                    width,
                    height);

            int maxSize = getResources().getDimensionPixelOffset(R.dimen.max_qr_logo_size);
            try {
                // The logo overlay is best effort: if it throws, mBitmap keeps the plain QR from
                // QRUtils.create, which still counts as success.
                mBitmap = QRUtils.addLogo(getApplicationContext(), mBitmap, R.drawable.icon_weixin, maxSize);
            } catch (Exception e) {
                Log.e(TAG, "adding the logo failed", e);
            }

            if (mBitmap != null) {
                success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean complete) {

            // The activity may be gone by the time the background work finishes, so its views are
            // not touched then.
            if (isDestroyed()) {
                return;
            }
            // Rebuilds the options menu for the new state, whatever the outcome.
            supportInvalidateOptionsMenu();

            if (complete) {
                mPrivateFlags |= FLAG_GENERATED;
                mQR.setImageBitmap(mBitmap);
                // This code enables share and save only here, after a bitmap is on screen.
                findViewById(R.id.share).setEnabled(true);
                findViewById(R.id.save).setEnabled(true);
            } else {
                // On failure the error drawable replaces the QR and FLAG_GENERATED stays clear, so
                // share shows the can't-share toast.
                mQR.setImageResource(R.drawable.error);
            }
            mTask = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The super call's result is ignored; home always counts as handled and closes the
                // screen with the slide animation.
                super.onOptionsItemSelected(item);
                overridePendingTransition(R.anim.activity_slide_in_right,
                        R.anim.activity_slide_out_left);
                supportFinishAfterTransition();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_weixin_internal, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        pendingActivityAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so neither task touches the views or the
        // loading dialog after destruction.
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }
    }

    private static String encodeURL(String url) {
        // Appends the encoded target to the /weixin path from URLUtils.of, so the shared link
        // carries the original URL as its url parameter.
        return URLUtils.of("/weixin?url=") + URLUtils.encodeURL(url);
    }

    private void share(int scene) {

        // Checks the flag rather than the drawable, since mQR may hold the error image.
        if ((mPrivateFlags & FLAG_GENERATED) != 0) {
            Drawable d = mQR.getDrawable();

            // Only a bitmap drawable can be shared; anything else is skipped without a message.
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                String url = encodeURL(mContent);
                String title = getString(R.string.msg_weixin_share_link);
                WXUtils.shareUrl(mWXApi, url, title, bd.getBitmap(), false, scene);
            }
        } else {
            Toast.makeText(this, R.string.msg_can_not_share, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // Scene 0 is passed through unchanged to WXUtils.shareUrl.
                share(0);
                break;
            case R.id.save:
                if (mSaveTask != null) {
                    mSaveTask.cancel(true);
                }
                mSaveTask = new SaveTask();
                // Takes the bitmap currently in mQR; this code enables the save button only after
                // a generated bitmap has been set there.
                BitmapDrawable d = (BitmapDrawable) mQR.getDrawable();
                mSaveTask.execute(d.getBitmap());
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_internal);

        Intent intent = getIntent();

        // Manages the views under root_view; used here only to show an error when no URL arrives.
        mRoleMgr = new MultiViewRoleManager<>(findViewById(R.id.root_view));
        mQR = findViewById(R.id.qr);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        // Created before generation starts so share can use it as soon as a QR exists.
        mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");

        String content = intent.getStringExtra(IntentOptions.EXTRA_URL);
        // Without EXTRA_URL nothing is generated and the screen shows an error instead.
        if (content != null) {
            mContent = content;
            loadQr();
        } else {
            mRoleMgr.error(R.string.activity_qr_card_sys_error);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * mContent must be set before this is called; the task is kept in mTask so it can be
     * cancelled.
     */
    private void loadQr() {
        mTask = new GeneratingAsyncTask();
        mTask.execute(mContent);
    }
}
