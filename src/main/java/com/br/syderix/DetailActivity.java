/*
 * Base screen for showing one saved record, with menu actions to share it, delete it or show its
 * content as a QR code. The RecordManager is built in onPostCreate, started in onResume and
 * stopped in onPause, so it is only used between those calls. Deleting goes from the menu to a
 * confirmation dialog, then onClick, then RecordManager.deleteRecord, and ends in the
 * onDeleteRecord callback, which shows a toast and closes the screen on success. WeChat sharing
 * runs through onShareItemClick, which either shares at once or builds a QR bitmap on a background
 * task and shares it as an image.
 */
package com.br.syderix;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.br.syderix.content.RecordManager;
import com.br.syderix.wxapi.WXUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public abstract class DetailActivity extends BaseActivity implements RecordManager.RecordListener,
        DialogInterface.OnClickListener, ShareEntriable, ShareDialogFragment.OnShareItemClickListener {

    private static final String TAG = L.toLogTag(DetailActivity.class);

    /**
     * Record id to delete; set in onCreateOptionsMenu, so it keeps its default 0 until the menu
     * has been built.
     */
    private long mId;
    /**
     * The QR generation task now running, if any; a new share cancels the old one and onDestroy
     * cancels it too.
     */
    private GeneratingAsyncTask mTask;
    protected IWXAPI mWXApi;

    /**
     * Record text that subclasses fill in; it is used as the share text, the QR dialog content and
     * the input for QR image generation.
     */
    protected String mContent;
    protected int mType;
    protected RecordManager mRecordManager;

    @Override
    public ShareEntry getShareEntry(int target) {
        // Only the text is set, so the content type stays 0 and the description falls back to the
        // parent's, which leads onShareItemClick to the plain text branch unless a subclass
        // overrides this.
        return new ShareEntryImpl(mContent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button is also routed here but does nothing, so only a positive answer
        // deletes.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                mRecordManager.deleteRecord(mId);
                break;
        }
    }

    @Override
    protected void pendingActivityAnimation() {
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, in onCreate, so the API handle exists before any share item can be
        // clicked.
        mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built after the subclass's onCreate has run; onPostCreate comes before onResume, so
        // start() below always sees a non-null manager.
        mRecordManager = new RecordManager(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRecordManager.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRecordManager.stop();
    }

    /**
     * Subclasses can override this to encode something other than mContent in the QR dialog.
     */
    protected String toQRContentString(){
        return mContent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_share:
                ShareDialogFragment.showShareDialog(getSupportFragmentManager(), this);
                break;
            case R.id.action_delete:
                // This activity listens to both buttons, and onClick tells them apart by the
                // button id.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
                dialogBuilder.setPositiveButton(getText(R.string.action_delete), this);
                dialogBuilder.setNegativeButton(R.string.action_cancel, this);
                dialogBuilder.setMessage(R.string.msg_ensure_delete_history);
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                break;
            case R.id.action_generate_qr:
                ActivityUtils.showQrDialog(getSupportFragmentManager(), toQRContentString());
                break;
        }
        // Items handled above still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShareItemClick(int target) {
        switch (target) {
            case ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND:
            case ShareDialogFragment.FLAG_BUTTON_WECHAT_MOMENT:
                // Friend maps to scene 0 and moment to scene 1, e.g. FLAG_BUTTON_WECHAT_MOMENT
                // gives 1.
                int scene = target == ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND ? 0 : 1;
                ShareEntry entry = getShareEntry(target);
                switch (entry.getContentType()){
                    case 1:
                        // The entry's text and description are passed to WXUtils.shareUrl.
                        WXUtils.shareUrl(mWXApi, entry.getText(), entry.getDescription(), scene);
                        ActivityUtils.handleShare(this, target, this);
                        return;
                    case 3:
                        // Cancelling the previous task means only the latest request goes on to
                        // share an image.
                        if (mTask !=null){
                            mTask.cancel(true);
                        }
                        mTask = new GeneratingAsyncTask();
                        mTask.mScene = scene;
                        // handleShare below runs at once and does not wait for the bitmap, which
                        // the task shares later in onPostExecute.
                        mTask.execute(mContent);
                        ActivityUtils.handleShare(this, target, this);
                        return;
                    default:
                        // Any other content type is shared as text with a fixed message string.
                        WXUtils.shareText(mWXApi, entry.getText(), getString(R.string.msg_weixin_share), scene);
                        ActivityUtils.handleShare(this, target, this);
                        return;
                }
            default:
                break;
        }
        // Targets other than the two WeChat ones are handled only by ActivityUtils.handleShare.
        ActivityUtils.handleShare(this, target, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The record id comes from the launching intent at menu creation, and the delete action
        // uses it.
        mId = DeleteMenuResolver.resolveDeleteMenuItem(getIntent(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRecord(Uri uri) {
        //no op
    }

    @Override
    public void onUpdateRecord() {
        //no op
    }

    @Override
    public void onDeleteRecord(boolean deleted) {
        Toast.makeText(this, deleted ? R.string.msg_delete_history_complete:
                R.string.msg_delete_history_failure, Toast.LENGTH_SHORT).show();
        // On failure the screen stays open so the user can try again.
        if (deleted) {
            finish();
            // Same transition as pendingActivityAnimation.
            overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_left);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            // Stops a pending generation from sharing after the screen is gone.
            mTask.cancel(true);
        }
    }

    /**
     * Builds a QR bitmap from mContent off the main thread, with a loading dialog shown from
     * onPreExecute until onPostExecute, and then shares the image to WeChat.
     */
    private class GeneratingAsyncTask extends AsyncTask<String, Integer, Boolean>{

        private Bitmap mBitmap;
        /**
         * WeChat scene (0 or 1), set by onShareItemClick before execute.
         */
        private int mScene;

        @Override
        protected Boolean doInBackground(String... params) {
            String qr = params[0];
            int width = getResources().getDimensionPixelSize(R.dimen.qr_width);
            int height = getResources().getDimensionPixelSize(R.dimen.qr_height);
            // The bitmap size comes from the qr_width and qr_height dimension resources; a null
            // result makes the task report failure.
            mBitmap = QRUtils.create(qr, width, height);
            return mBitmap != null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.action_loading));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LoadingDialogFragment.hideDialog(getSupportFragmentManager());
            // Sharing is skipped when the activity is already destroyed or no bitmap was made, but
            // the loading dialog is hidden either way.
            if (!isDestroyed() && result) {
                WXUtils.shareImage(mWXApi, getApplicationContext(), mBitmap, mScene);
                mTask = null;
            }
        }
    }

    /**
     * Holds the text, optional description, image and content type of one share; fields that no
     * constructor sets stay null or 0.
     */
    static class ShareEntryImpl extends ShareEntry.OptionShareEntry{

        public String mName;
        private String mDesc;
        public String mImage;
        public int mType;

        public ShareEntryImpl(String name){
            mName = name;
        }

        public ShareEntryImpl(String name, String image){
            mName = name;
            mImage = image;
        }

        public ShareEntryImpl(String name, String image, int type){
            mName = name;
            mImage =image;
            mType = type;
        }

        public ShareEntryImpl(String name, String desc, String image, int type){
            mName = name;
            mDesc = desc;
            mImage =image;
            mType = type;
        }

        @Override
        public String getImage(){
            return mImage;
        }

        @Override
        public String getDescription(){
            // A null or empty description falls back to the parent's description.
            return TextUtils.isEmpty(mDesc)? super.getDescription():mDesc;
        }

        @Override
        public String getText(){
            return mName;
        }

        @Override
        public int getContentType() {
            return mType;
        }
    }
}
