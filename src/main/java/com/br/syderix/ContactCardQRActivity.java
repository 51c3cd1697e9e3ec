/*
 * Shows one raw contact's card as a QR code and lets the user change the contact's photo or share
 * the card. onCreate takes the raw contact id from the intent data and starts a cursor loader over
 * that contact's data rows. onLoadFinished builds a ContactCard from the rows, shows the title and
 * photo, and runs GeneratingAsyncTask to draw the QR image. When that task posts, FLAG_GENERATED
 * is set and the menu is rebuilt so sharing becomes available. WeChat sharing takes a screenshot
 * of the list view, uploads it with UploadPhotoAsyncTask and hands the returned URL to shareAfter,
 * while a picked gallery image goes through UpdatePhotoAsyncTask to become the new contact photo.
 */
package com.br.syderix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.br.syderix.wxapi.WXUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

public class ContactCardQRActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ShareEntriable, View.OnClickListener, DialogInterface.OnClickListener {

	private static final String TAG = L.toLogTag(ContactCardQRActivity.class);
	private static final int LOADER_CONTACT = 1;
	/**
	 * Bit in mPrivateFlags, set when GeneratingAsyncTask posts its result, whether or not a bitmap
	 * was made; the share menu item and shareAfter both check it.
	 */
	private static final int FLAG_GENERATED = 1;
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	private static final int GET_IMAGE_CONTENT = 1;
	private ImageView mPhoto;
	private ImageView mQR;
	private String mRawContactId;
	private GeneratingAsyncTask mTask;
	private MultiViewRoleManager<View> mRoleMgr;
	private ContactCard mContactCard;
	private UpdatePhotoAsyncTask mUpdateTask;
	private UploadPhotoAsyncTask mUploadTask;
	private int mPrivateFlags;
	private IWXAPI mWXApi;
	
	/**
	 * Builds the QR bitmap off the main thread from the card value passed as params[0], sized by
	 * the qr_width and qr_height dimensions.
	 */
	private class GeneratingAsyncTask extends AsyncTask<String, Integer, Boolean>{
		
		private Bitmap mBitmap;

		@Override
		protected Boolean doInBackground(String... params) {
			final String qr = params[0];
			final int width = getResources().getDimensionPixelSize(R.dimen.qr_width);
			final int height = getResources().getDimensionPixelSize(R.dimen.qr_height);
			mBitmap = QRUtils.create(qr, width, height);
			final int maxLogoPixelSize = getResources().getDimensionPixelOffset(R.dimen.max_qr_logo_size);
			// If adding the logo throws, mBitmap still holds the plain QR from QRUtils.create, so
			// a QR without a logo is shown instead of the error image.
			try {
				if(mContactCard.getThumb() != null){
					Bitmap bitmap = ContactUtils.createBitmap(getApplicationContext(), mContactCard.getThumb());
					mBitmap = QRUtils.addLogo(getApplicationContext(), mBitmap, bitmap, maxLogoPixelSize);
				} else {
					mBitmap = QRUtils.addLogo(getApplicationContext(), mBitmap, R.drawable.ic_launcher, maxLogoPixelSize);
				}
			} catch (Exception e) {
				Log.e(TAG, "adding the logo failed", e);
			}
			// Only a null bitmap, from create or addLogo, counts as failure and leads to the error
			// drawable.
			return mBitmap != null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Skips touching views once the activity is destroyed; the flag is set even when
			// result is false, so sharing is enabled after a failed render too.
			if(!isDestroyed()){
				mPrivateFlags |= FLAG_GENERATED;
				// Rebuilds the menu so onCreateOptionsMenu sees FLAG_GENERATED and enables the
				// share item.
				supportInvalidateOptionsMenu();
				if(result){
					mQR.setImageBitmap(mBitmap);
				} else {
					mQR.setImageResource(R.drawable.error);
				}
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case GET_IMAGE_CONTENT:
			// Cancelling the picker or returning no URI starts nothing; the task is kept in
			// mUpdateTask so onDestroy can cancel it.
			if(resultCode == RESULT_OK){
				Uri uri = data.getData();
				if(uri != null){
					Log.d(TAG, "now choose uri=" + uri);
					UpdatePhotoAsyncTask task = new UpdatePhotoAsyncTask();
					task.execute(uri);
					mUpdateTask = task;
				}
			}
			break;
			
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(null);
		if(isLandscape()){
			hideToolbar();
		}
		
	}
	
	private boolean isLandscape(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_contact_card, menu);
		// The share item is enabled only after the QR task has posted; before that it keeps the
		// state given by the menu resource.
		if((mPrivateFlags & FLAG_GENERATED) != 0){
			menu.findItem(R.id.action_share).setEnabled(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public ShareEntry getShareEntry(int flag) {
		if(mContactCard == null){
			return null;
		}
		// Builds "name<tel>", e.g. "Ann<5551234>"; before the loader delivers a card there is
		// nothing to share and null is returned.
		String people = String.format("%s<%s>", mContactCard.getDisplayName(), mContactCard.getTel());
		return new DetailActivity.ShareEntryImpl(people);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass runs first and its return value is returned whichever item was handled.
		boolean result = super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case android.R.id.home:
			pendingActivityAnimation();
			supportFinishAfterTransition();
			break;
		case R.id.action_share:
			ShareDialogFragment.showShareDialog(getSupportFragmentManager(), 0, ShareDialogFragment.FLAG_ACTION_COPY, 
					new ShareDialogFragment.OnShareItemClickListener() {
						
						@Override
						public void onShareItemClick(int flag) {
							switch(flag){
							case ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND:
							case ShareDialogFragment.FLAG_BUTTON_WECHAT_MOMENT:
								// FRIEND shares to a WeChat chat (scene 0), MOMENT to the timeline (scene 1)
								share(flag == ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND ? 0 : 1, flag);
								break;
							default:
								// Other targets go through ActivityUtils, which gets this activity
								// as the ShareEntriable whose getShareEntry supplies the text.
								ActivityUtils.handleShare(ContactCardQRActivity.this, flag, ContactCardQRActivity.this);
								break;
							}
						}
					});
			break;
		case R.id.action_change_photo:
			FileUtils.startGalleryActivity(this, GET_IMAGE_CONTENT);
			break;
		}
		return result;
	}

	private void shareAfter(String shareUrl, int flag, int scene) {
		Log.d(TAG, "has share url " + shareUrl);
		// The WeChat thumbnail is the contact's own thumb when it has one, otherwise the generic
		// contact drawable; the message text carries the display name.
		if((mPrivateFlags & FLAG_GENERATED) != 0){
			if(mContactCard.getThumb() == null){
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.contact);
				WXUtils.shareUrl(mWXApi, URLUtils.of(shareUrl), getString(R.string.msg_digi_contact_card, mContactCard.getDisplayName()), b,
						scene);
			} else {
				WXUtils.shareUrl(mWXApi, URLUtils.of(shareUrl), getString(R.string.msg_digi_contact_card, mContactCard.getDisplayName()), ContactUtils.createBitmap(getApplicationContext(), mContactCard.getThumb()),
						scene);
			}
		}
	}
	
	private void share(int scene, int flag) {
		// When no screenshot is available nothing happens; otherwise any earlier upload is
		// cancelled so mUploadTask always refers to the latest one.
		final Bitmap b = getScreenshot();
		if(b != null) {
			if(mUploadTask != null){
				mUploadTask.cancel(true);
			}
			mUploadTask = new UploadPhotoAsyncTask(flag, scene);
			mUploadTask.execute(b);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		pendingActivityAnimation();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Toast.makeText(this, "low memory, please restart the app", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The same listener serves both dialog buttons; only the positive one opens the gallery.
		if(which == DialogInterface.BUTTON_POSITIVE){
			FileUtils.startGalleryActivity(this, GET_IMAGE_CONTENT);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the photo asks for confirmation before the gallery is opened through the dialog
		// listener.
		case R.id.photo:
			AlertDialog dialog = 
					new AlertDialog.Builder(this).setMessage(R.string.msg_would_yout_like_change_photo).setPositiveButton(R.string.msg_yes_ido, this)
							.setNegativeButton(R.string.action_cancel, this).create();
			dialog.show();	
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_card);
		mRoleMgr = new MultiViewRoleManager<View>(findViewById(R.id.root_view));
		mPhoto = findViewById(R.id.photo);
		mPhoto.setOnClickListener(this);
		mQR = findViewById(R.id.qr);
		// The launching intent must carry a data URI whose last path segment is the raw contact
		// id; the loader query uses it.
		mRawContactId = getIntent().getData().getLastPathSegment();
		initLoader();
		mWXApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");
	}
	
	private void testUpload(){
	    final HashMap<String, String> files = new HashMap<String, String>();
	    files.put("file","/storage/emulated/0/Download/1461198744543.png");
		new Thread(){
			
			public void run() {
				try {
					HttpUtility.multipartPost(getApplicationContext(), "http://203.0.113.10:3000/apis/", null, files);
				} catch (UploadPictureException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private Bitmap getScreenshot() {
		// The drawing cache is left on here and switched off in
		// UploadPhotoAsyncTask.onPostExecute, after the upload has used the bitmap.
		View root = findViewById(R.id.list);
		root.setDrawingCacheEnabled(true);
		Bitmap b = root.getDrawingCache();
		Log.d(TAG, "has drawing cache " + b);
		return b;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects every column of every data row belonging to the raw contact;
		// ContactUtils.getContact folds these rows into one card.
		String where = ContactsContract.Data.RAW_CONTACT_ID+"=?";
		String[] whereArgs = new String[]{mRawContactId};
		return new CursorLoader(this, ContactsContract.Data.CONTENT_URI, null, where, whereArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mContactCard = ContactUtils.getContact(data);
		if(mContactCard != null){
			String title = mContactCard.getName();
			// An empty name falls back to the phone number for the title.
			if(TextUtils.isEmpty(title)){
				title = mContactCard.getTel();
			}
			setTitle(title);
			if(mContactCard.getThumb() != null){
				mPhoto.setImageBitmap(ContactUtils.createBitmap(getApplicationContext(), mContactCard.getThumb()));
			}
			String cardValue = mContactCard.getCardValue();
			mTask = new GeneratingAsyncTask();
			mTask.execute(cardValue);
			// Switches the root view from the progress state set in initLoader to the content; a
			// null card shows the error state instead.
			mRoleMgr.done();
		} else {
			mRoleMgr.error(R.string.activity_qr_card_sys_error);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mTask != null){
			mTask.cancel(true);
		}
		// Only mUpdateTask is cleared here; the other two tasks are cancelled but keep their
		// references.
		if(mUpdateTask != null){
			mUpdateTask.cancel(true);
			mUpdateTask = null;
		}
		if(mUploadTask != null){
			mUploadTask.cancel(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A reset loader leaves no data to show, so the error state replaces the content.
		mRoleMgr.error(R.string.activity_qr_card_sys_error);
	}
	
	private void initLoader(){
		// Progress stays visible until onLoadFinished or onLoaderReset changes the role.
		mRoleMgr.progress(true);
		getSupportLoaderManager().initLoader(LOADER_CONTACT, null, this);
	}
	
	/**
	 * Decodes the picked image scaled to the photo size dimension, encodes it as PNG and writes it
	 * as the raw contact's photo, with a loading dialog around the work.
	 */
	private class UpdatePhotoAsyncTask extends AsyncTask<Uri, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(Uri... params) {
			final Uri uri = params[0];
			if(uri == null){
				throw new IllegalArgumentException("uri is null");
			}
			Bitmap bitmap = ContactUtils.decodeBitmap(getApplicationContext(), uri, getResources().getDimensionPixelSize(R.dimen.activity_contact_card_photo_size));
			boolean result;
			if(bitmap == null){
				result = false;
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect on the bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				byte[] photo = bos.toByteArray();
				result = ContactUtils.setContactPhoto(getApplicationContext(), mRawContactId, photo);
				Log.d(TAG, "set as new photo complete " + result);
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			LoadingDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.action_loading));
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			LoadingDialogFragment.hideDialog(getSupportFragmentManager());
			if(!result){
				Toast.makeText(getApplicationContext(), R.string.msg_can_not_set_photo, Toast.LENGTH_LONG).show();
			}
			// Clearing the field lets onDestroy skip a finished task.
			mUpdateTask = null;
		}
		
	}
	
	/**
	 * Saves the screenshot as a PNG in the public Downloads folder, uploads it with the contact's
	 * display name, and returns the share URL from the server's reply, or null on any failure.
	 */
	private class UploadPhotoAsyncTask extends AsyncTask<Bitmap, Integer, String>{
		
		private static final String DATA = "data";

		private static final String SHARE_URL = "shareUrl";

		private int flag;
		
		private int scene;
		
		public UploadPhotoAsyncTask(int flag, int scene) {
			this.flag = flag;
			this.scene = scene;
		}

		@Override
		protected String doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];
			// File name is the current time in milliseconds, e.g. "12345.png", placed in the
			// Downloads directory.
			final String filename = String.format("%s.png", System.currentTimeMillis());
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File temp = new File(folder, filename);
			String response = null;
			boolean result = false;
			try {
				FileOutputStream fos = new FileOutputStream(temp);
				result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// If the file could not be written, response stays null and the task returns null
			// without uploading.
			if(result){
				HashMap<String, String> files = new HashMap<String, String>();
				files.put("file", temp.getAbsolutePath());
				HashMap<String, String> texts = new HashMap<String, String>();
				texts.put("name", mContactCard.getDisplayName());
				try {
					response = HttpUtility.multipartPost(getApplicationContext(), URLUtils.of("apis/"), texts, files);
					Log.d(TAG, "upload response: " + response);
				} catch (UploadPictureException e) {
					e.printStackTrace();
					return null;
				}
				
			}
			String shareUrl = null;
			if(!TextUtils.isEmpty(response)){
				ServerResponse parser = ServerResponse.of(getApplicationContext(), response);
				// A server error is only logged; shareUrl stays null, which onPostExecute reports
				// with a toast.
				if(parser.hasError()){
					Log.e(TAG, "server error " + parser.getError());
				} else {
					JSONObject json = parser.getJSONResponse();
					// Expects a reply shaped like {"data":{"shareUrl":"..."}}.
					JSONObject jsonData = json.getJSONObject(DATA);
					shareUrl = jsonData.getString(SHARE_URL);
				}
			}
			return shareUrl;
		}
		
		@Override
		protected void onPreExecute() {
			LoadingDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.action_loading));
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Clears the task, hides the dialog and turns the drawing cache off before acting on
			// the result, so these happen on failure too.
			mUploadTask = null;
			LoadingDialogFragment.hideDialog(getSupportFragmentManager());
			findViewById(R.id.list).setDrawingCacheEnabled(false);
			if(TextUtils.isEmpty(result)){
				Toast.makeText(getApplicationContext(), R.string.msg_share_fail_from_server, Toast.LENGTH_LONG).show();
			} else {
				shareAfter(result, flag, scene);
			}
		}
	}
	
}
