/*
 * Turns text typed into a box into a QR image with a logo, and lets the user save or share that
 * image. Edits are debounced through mHandler and one reusable Runnable, which starts a
 * GeneratingAsyncTask that encodes the trimmed text off the main thread and overlays either the
 * picked image in mUri or the launcher icon. A successful result is shown and the Save and Share
 * buttons are enabled. Saves and image shares both run through SaveTask, which writes the bitmap
 * to disk and then reads mAttachFlags, set just before the save, to decide whether to show a
 * toast, send the image to WeChat or open an email share.
 */
package com.br.syderix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.br.syderix.wxapi.WXUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

/**
 * Implements its own listeners, so the edit box, the QR view, both buttons and the logo dialog all
 * dispatch here; the two onClick overloads are told apart by parameter type.
 */
public class GeneratingTextableActivity extends BaseActivity implements
		TextView.OnEditorActionListener, TextWatcher, View.OnClickListener,
		ShareEntriable, DialogInterface.OnClickListener {
	private static final String TAG = L
			.toLogTag(GeneratingTextableActivity.class);
	/**
	 * Upper limit on trimmed text length: 300 characters is encoded, while 301 shows a toast,
	 * clears the image and disables the buttons.
	 */
	private static final int MAX_CHARS = 300;
	/**
	 * Bit in mPrivateFlags that is cleared when a generation starts and set when it finishes,
	 * whether or not it succeeded; onPrepareOptionsMenu enables the new-logo item only while it is
	 * set.
	 */
	private static final int FLAG_GENERATED = 1;
	/**
	 * Request code used when starting the image picker, both from the QR dialog and from the menu.
	 */
	private static final int GET_IMAGE_CONTENT = 1; // request code
	private static final int GENERATING_DELAY = 300;

	private EditText mEditText;
	private ImageView mQR;
	private Button mButtonSave;
	private Button mButtonShare;
	private GeneratingAsyncTask mTask;
	private SaveTask mSaveTask;
	private Uri mUri; // the uri for logo
	private int mPrivateFlags;
	private IWXAPI mWXApi;
	/**
	 * Share destination for the next SaveTask to finish; 0 means a plain save that only shows a
	 * toast. It is reset to 0 once a save finishes.
	 */
	private int mAttachFlags;

	private Handler mHandler;
	/**
	 * Created lazily on the first edit and then reused, so removeCallbacks can find and drop the
	 * earlier pending post.
	 */
	private Runnable mGeneratingTaskRunnable;

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves editor actions to default handling; generation is driven by
		// afterTextChanged instead.
		return false;
	}

	@Override
	public ShareEntry getShareEntry(int destinationFlag) {
		// Used for the non-image share actions; whitespace-only text yields a null entry.
		String shareText = mEditText.getEditableText().toString().trim();
		return TextUtils.isEmpty(shareText) ? null : new DetailActivity.ShareEntryImpl(
				shareText);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mGeneratingTaskRunnable == null)
			mGeneratingTaskRunnable = new Runnable() {
				@Override
				public void run() {
					generatingTask();
				}
			};
		// This debounces typing: every edit cancels the pending or running generation, so only
		// text left unchanged for GENERATING_DELAY ms (300) is encoded.
		mHandler.removeCallbacks(mGeneratingTaskRunnable);
		cancelGeneratingTask();
		String textInBox = s.toString().trim();
		if (textInBox.isEmpty()) {
			enableButtons(false);
			mQR.setImageBitmap(null);
		} else if (textInBox.length() > MAX_CHARS) {
			Toast.makeText(this, R.string.msg_less_words_pls,
					Toast.LENGTH_LONG).show();
			enableButtons(false);
			mQR.setImageBitmap(null);
		} else {
			// Example: typing "abc" with keys 100 ms apart posts, removes and reposts three times,
			// so a single task runs 300 ms after the "c"; generatingTask re-reads the box at that
			// moment.
			mHandler.postDelayed(mGeneratingTaskRunnable, GENERATING_DELAY);
		}

	}

	@Override
	public void onClick(View v) {
		// Clicks from the QR image, Save and Share arrive here; the dialog buttons use the other
		// onClick overload.
		switch (v.getId()) {
		case R.id.qr:
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.msg_would_you_like_change_logo)
					.setPositiveButton(R.string.msg_yes_ido, this)
					.setNegativeButton(R.string.action_cancel, this).create();
			dialog.show();
			break;
		case R.id.btn_save:
			saveImage();
			break;
		// Action:
		// Step1: Save image
		// Step2: Complete the chooser
		case R.id.btn_share:
			// The callback decides whether the image must be saved first: the two WeChat flags and
			// email go through SaveTask with mAttachFlags set, and any other flag goes to
			// ActivityUtils.handleShare with this activity as the ShareEntriable, so the text is
			// shared.
			ShareDialogFragment.showShareDialog(getSupportFragmentManager(), 0,
					ShareDialogFragment.FLAG_ACTION_COPY,
					new ShareDialogFragment.OnShareItemClickListener() {
						@Override
						public void onShareItemClick(int flag) {
							switch (flag) {
							case ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND:
							case ShareDialogFragment.FLAG_BUTTON_WECHAT_MOMENT:
								// FRIEND shares to scene 0, MOMENT to scene 1
								int scene = (flag == ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND) ? 0 : 1;
								share(scene, flag);
								break;
							case ShareDialogFragment.FLAG_ACTION_EMAIL:
								// step 1: save the QR image to client
								mAttachFlags = flag; // here, makes sure the
														// mAttachFlags is
														// non-zero
								saveImage();
								break;
							default:
								ActivityUtils.handleShare(
										GeneratingTextableActivity.this, flag,
										GeneratingTextableActivity.this);
								break;
							}
						}
					});
			break;

		default:
			break;
		}
	}

	private void saveImage() {
		BitmapDrawable d = (BitmapDrawable) mQR.getDrawable();
		// Nothing is saved when the view has no drawable, as after the text was cleared.
		if (d != null) {
			// A new save cancels the previous one, and a cancelled AsyncTask skips onPostExecute,
			// so only the newest save reports back.
			cancelSaveTask();
			mSaveTask = new SaveTask();
			mSaveTask.execute(d.getBitmap());
		}
	}

	// Step1: Save QR image to disk
	// Step2: Share
	private void share(int scene, int flag) {
		mAttachFlags = flag; // make mAttachFlags == flag
		saveImage();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button opens the picker; Cancel just closes the dialog.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			// this operation will stay awhile, so hide the soft keyboard first
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			FileUtils.startGalleryActivity(this, GET_IMAGE_CONTENT);
		}
	}

	private void completeShare(final File f) {
		// Captured as final so the anonymous ShareEntriable sees the text as it was when the save
		// finished, paired with the saved file's absolute path.
		final String title = mEditText.getText().toString().trim();
		ActivityUtils.handleShare(this, ShareDialogFragment.FLAG_ACTION_EMAIL,
				new ShareEntriable() {
					@Override
					public ShareEntry getShareEntry(int destinationFlag) {
						return new DetailActivity.ShareEntryImpl(title, f.getAbsolutePath());
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generating_textable);
		mQR = findViewById(R.id.qr);
		mQR.setOnClickListener(this);
		mEditText = findViewById(R.id.text);
		mEditText.setOnEditorActionListener(this);
		mEditText.addTextChangedListener(this);
		mButtonSave = findViewById(R.id.btn_save);
		mButtonShare = findViewById(R.id.btn_share);
		mButtonSave.setOnClickListener(this);
		mButtonShare.setOnClickListener(this);

		mHandler = new Handler();

		mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is kept unless this activity handles the item itself.
		boolean retValue = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			pendingActivityAnimation();
			supportFinishAfterTransition();
			break;
		case R.id.action_clear:
			mEditText.getText().clear();
			// Clearing the text fires afterTextChanged, which empties the image and disables the
			// buttons; the cursor is then put back at the start.
			Selection.setSelection(mEditText.getEditableText(), 0);
			retValue = true;
			break;
		case R.id.action_new_logo:
			FileUtils.startGalleryActivity(this, GET_IMAGE_CONTENT);
			retValue = true;
			break;
		}
		return retValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_compose, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result that carries a data Uri becomes the new logo and triggers regeneration at
		// once, without the typing delay.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				Log.d(TAG, "data uri=" + uri);
				mUri = uri;
				generatingTask();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem changeItem = menu.findItem(R.id.action_new_logo);
		// With mPrivateFlags == 1 the item is enabled; while a generation runs the bit is 0, so it
		// is disabled.
		changeItem.setEnabled((mPrivateFlags & FLAG_GENERATED) != 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both tasks are cancelled so neither finishes against a destroyed activity; their
		// onPostExecute methods also check isDestroyed.
		cancelGeneratingTask();
		cancelSaveTask();
	}

	private void enableButtons(boolean b) {
		mButtonShare.setEnabled(b);
		mButtonSave.setEnabled(b);
		// Rebuilds the options menu so onPrepareOptionsMenu re-reads FLAG_GENERATED.
		supportInvalidateOptionsMenu();
	}

	void cancelGeneratingTask() {
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	void cancelSaveTask() {
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}
	}

	/**
	 * Asks the media scanner to index the saved file so it can show up in the gallery; the
	 * callback only logs the path.
	 */
	void acquireOSFile(File f) {
		MediaScannerConnection.scanFile(GeneratingTextableActivity.this,
				new String[] { f.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String s, Uri uri) {
						Log.d(TAG, "file acquired " + s);
					}
				});
	}

	/**
	 * Builds the QR bitmap in the background; no progress is published, and the Boolean result
	 * says whether a bitmap exists.
	 */
	private class GeneratingAsyncTask extends AsyncTask<String, Integer, Boolean> {
		private Bitmap mBitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// set flags
			mPrivateFlags &= ~FLAG_GENERATED;
			mQR.setImageResource(R.drawable.loading);
			enableButtons(false);
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			String text2Qr = strings[0];
			int width = getResources().getDimensionPixelSize(R.dimen.qr_width);
			int height = getResources().getDimensionPixelSize(R.dimen.qr_height);
			mBitmap = QRUtils.create(text2Qr, width, height);
			int maxLogoSize = getResources().getDimensionPixelOffset(
					R.dimen.max_qr_logo_size);
			try {
				if (mUri != null) {
					Bitmap fg = MediaStore.Images.Media.getBitmap(
							getApplicationContext().getContentResolver(), mUri);
					mBitmap = QRUtils.addLogo(getApplicationContext(), mBitmap,
							fg, maxLogoSize);
					// recycle the logo bitmap and make GC can quickly
					// find it
					fg.recycle();
				} else {
					// inject logo
					mBitmap = QRUtils.addLogo(getApplicationContext(), mBitmap,
							R.drawable.ic_launcher, maxLogoSize);
				}
			} catch (Exception e) {
				// If adding the logo throws, mBitmap keeps the plain code from QRUtils.create, so
				// the result still counts as complete.
				Log.e(TAG, "adding the logo failed", e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OOM on generating qr code image");
				// Out of memory drops the bitmap entirely, so the task reports failure and the
				// error image is shown.
				mBitmap = null;
			}
			return mBitmap != null;
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			// View updates are skipped once the activity is gone. The bit is set even on failure,
			// so the new-logo item becomes usable again either way.
			if (!isDestroyed()) {
				mPrivateFlags |= FLAG_GENERATED;
				supportInvalidateOptionsMenu();
				if (complete) {
					mQR.setImageBitmap(mBitmap);
					enableButtons(true);
				} else {
					mQR.setImageResource(R.drawable.error);
				}
			}
		}
	}

	/**
	 * Called from the debounced Runnable and after a logo is picked; cancelling the earlier task
	 * first means only the newest result is ever shown.
	 */
	private void generatingTask() {
		cancelGeneratingTask();
		mTask = new GeneratingAsyncTask();
		String text2Qr = mEditText.getText().toString().trim();
		mTask.execute(text2Qr);
	}

	/**
	 * Writes the bitmap to a timestamp-named file off the main thread, then carries out whatever
	 * share mAttachFlags requested.
	 */
	private class SaveTask extends AsyncTask<Bitmap, Integer, Boolean> {
		private File mSaveFile;

		@Override
		protected Boolean doInBackground(Bitmap... args) {
			boolean complete = false;
			Bitmap bitmap = args[0];
			String timestamp = FileUtils.timestampFileName();
			mSaveFile = FileUtils.saveDisk(getApplicationContext(), bitmap,
					timestamp);
			if (mSaveFile != null) {
				complete = true;
			}
			return complete;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog stays up until onPostExecute hides it.
			LoadingDialogFragment.showDialog(getSupportFragmentManager(),
					getString(R.string.action_loading));
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			// Cleared so that cancelSaveTask has nothing to cancel once this save is done.
			mSaveTask = null;
			LoadingDialogFragment.hideDialog(getSupportFragmentManager());
			if (!isDestroyed() && complete) {
				// makes OS to acquire the file
				acquireOSFile(mSaveFile);

				if (mAttachFlags != 0) {
					switch (mAttachFlags) {
					case ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND:
					case ShareDialogFragment.FLAG_BUTTON_WECHAT_MOMENT:
						// The same mapping as in onClick: FRIEND goes to scene 0 and MOMENT to
						// scene 1.
						int scene = (mAttachFlags == ShareDialogFragment.FLAG_BUTTON_WECHAT_FRIEND) ? 0 : 1;
						// The image sent to WeChat is decoded back from the saved file rather than
						// taken from the view.
						final Bitmap bitmap = BitmapFactory
								.decodeFile(mSaveFile.getAbsolutePath());
						// share the qr image to WeChat
						WXUtils.shareImage(mWXApi, getApplicationContext(),
								bitmap, scene, false);
						break;
					// share QR image to other third party applications
					case ShareDialogFragment.FLAG_ACTION_EMAIL:
						completeShare(mSaveFile);
						break;
					default:
						break;
					}
					// Reset so the next plain save shows the toast instead of repeating this
					// share.
					mAttachFlags = 0;
				} else {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.msg_disk_save_complete,
									mSaveFile.getAbsoluteFile()),
							Toast.LENGTH_SHORT).show();
				}
				mSaveFile = null;
			} else {
				// A failed save drops the share it was for, so a later plain save only saves.
				mAttachFlags = 0;
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Routes the action bar's home button to the android.R.id.home case in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		pendingActivityAnimation();

	}
}
