/*
 * Shows a list of image URLs or parcelable items as a swipeable, full-screen pager inside a
 * dialog. The static showGallery methods pack the items, start index and selection mode into an
 * arguments Bundle. onCreate resolves the start page and builds the adapter, and onActivityCreated
 * builds the ImageChannel sized to the display and wires it to the pager. Each page asks the
 * channel for its image, and the listener that build() returns updates that page and the download
 * button. Page changes drive the counter, title and zoom reset. onDestroy persists the active item
 * and undoes the fullscreen flag only if this fragment added it.
 */
package com.br.syderix;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.br.syderix.widget.GalleryImageViewTouch;
import com.br.syderix.widget.GalleryViewPager;
import com.br.syderix.widget.ImageChannel;
import com.br.syderix.widget.ListGalleryPagerAdapter;
import com.br.syderix.widget.ViewPager;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public final class GalleryDialogFragment extends DialogFragment implements
		ViewPager.OnPageChangeListener, ImageChannel.ImageListenerBuilder,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Argument keys: URLS holds the item list, URL_ACTIVE the start index, and SELECTION_MODE the
	 * boolean that shows the header with its title and radio button.
	 */
	public static final String URLS = "urls";
	public static final String URL_ACTIVE = "url_active";
	public static final String SELECTION_MODE = "selection_mode";
	/**
	 * Used both in the instance-state Bundle and in the shared preferences file; it always holds
	 * the active item's string value.
	 */
	private static final String KEY_ACTIVE_PHOTO = "active_photo_url";
	/**
	 * Bit flags kept in mPrivateFlags: EDGE_BAR_SHOW is 1 and FULL_SCREEN is 2, so both can be set
	 * at once and each is tested with its own mask.
	 */
	private static final int EDGE_BAR_SHOW = 0x01;
	private static final int FULL_SCREEN = EDGE_BAR_SHOW << 1;
	private static final int INVALID_POSITION = -1;
	/**
	 * TAG is also the fragment tag, so showGallery and hideGallery find the existing instance
	 * through it.
	 */
	private static final String TAG = L.toLogTag(GalleryDialogFragment.class);
	private RequestQueue mVolley;
	private GalleryViewPager mViewPager;
	private TextView mTextViewPage;
	private UrlsAdapter mAdapter;
	/**
	 * Display size in pixels, filled by onFigurePreviewDimen and handed to the ImageChannel as the
	 * image dimension.
	 */
	private int mPreferedPreviewWidth, mPreferedPreviewHeight;
	private int mPrivateFlags;
	private ImageChannel mImageChannel;
	private GestureDetector mGestureDetector;
	private RelativeLayout mHead;
	private TextView mHeadTitle;
	private RadioButton mHeadRadio;
	private ImageButton mDownloadBtn;
	private OnPageSelectionListener mListener;
	private boolean mSelectionMode;
	/**
	 * Index of the page at rest. onCreate resolves its start value and onPageScrollStateChanged
	 * updates it on idle; download, selection and saving all read it.
	 */
	private int mSelectedPosition = INVALID_POSITION;
	private SaveTask mSaveTask;

	@Override
	public void onClick(View v) {
		// Only the download button is handled here; the radio button reports through
		// onCheckedChanged.
		switch (v.getId()) {
		case R.id.download:
			final String url = urlOf(mAdapter.getItem(mSelectedPosition));
            DownloadManager mgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            // Name is the package name with dots turned into underscores, plus the current millis;
            // for example "com.br.syderix" at 12345 ms gives "com_br_syderix_12345".
            String filename = String.format("%s_%s", 
            		getActivity().getPackageName().replaceAll("\\.", "_"), System.currentTimeMillis());
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
            		filename);
            mgr.enqueue(request);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The toast appears as soon as the request is queued, not when the file arrives.
            Toast.makeText(getActivity(), getString(R.string.msg_disk_save_complete, 
            		dir.getAbsoluteFile()), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Logs the pager position of each attached child and then closes the dialog; a tap outside
	 * selection mode reaches it.
	 */
	private void onDumpChildrenPositions() {
		int count = mViewPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mViewPager.getChildAt(i);
			ViewPager.LayoutParams vplp = (ViewPager.LayoutParams) child.getLayoutParams();
			Log.d(TAG, "found position of child " + vplp.position);
		}

		dismiss();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// The counter and title follow the selected page as soon as the pager picks it, while
		// mSelectedPosition changes only once scrolling is idle.
		onPageScrollConfirmed(position);
	}

	/**
	 * Image loading is stopped while the pager drags or settles, and restarted whenever it comes
	 * to rest, also back on the same page. On a different page, the page being left is zoomed back
	 * first if its view is still attached. Decor children are not pages and are skipped.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			final int position = mViewPager.getCurrentItem();
			Log.d(TAG, "selection from " + mSelectedPosition + " to " + position);

			if (mSelectedPosition != position) {
				// The old index is kept before the overwrite so that the loop can find the view of
				// the page being left.
				final int old = mSelectedPosition;
				mSelectedPosition = position;
				if (old != INVALID_POSITION) {
					int count = mViewPager.getChildCount();
					for (int i = 0; i < count; i++) {
						View child = mViewPager.getChildAt(i);
						ViewPager.LayoutParams vplp = (ViewPager.LayoutParams) child.getLayoutParams();
						Log.d(TAG, "found position of child " + vplp.position);
						if (!vplp.isDecor) {
							if (old == vplp.position) {
								Log.d(TAG, "zoom back for position " + old);
								// The cast holds because every page view comes from
								// UrlsAdapter.onCreateView, which inflates a
								// GalleryImageViewTouch.
								GalleryImageViewTouch image = (GalleryImageViewTouch) child;
								image.zoomBack();
								break;
							}
						}
					}
				}
			}
			mImageChannel.start();
		} else {
			mImageChannel.stop();
		}
	}

	private void onPageScrollConfirmed(int position) {
		// The counter is one-based: position 0 of 5 items shows "1/5".
		mTextViewPage.setText(String.format("%d/%d", position + 1, mAdapter
				.getCount()));
		mTextViewPage.setVisibility(mAdapter.getCount() == 0 ? View.GONE
				: View.VISIBLE);

		Object item = mAdapter.getItem(position);
		// The title changes only in selection mode and only for nameable items; other items leave
		// the previous title in place.
		if (mSelectionMode && (item instanceof GalleryItemNameable)) {
			GalleryItemNameable nameable = (GalleryItemNameable) item;
			mHeadTitle.setText(nameable.getName());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Persisted first, so that the next onCreate can reopen at the same string item.
		saveActivePhoto();
		mImageChannel.stop();
		mVolley.stop();
		// FLAG_FULLSCREEN is cleared only when onActivityCreated set the FULL_SCREEN bit, so an
		// activity that was already fullscreen stays that way.
		if ((mPrivateFlags & FULL_SCREEN) != 0) {
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}
	}

	private void resolveDownloadBtn(boolean show) {
		// The button exists only after onViewCreated, so image callbacks arriving earlier change
		// nothing.
		if (mDownloadBtn != null) {
			mDownloadBtn.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * ImageChannel calls this for each request once setImageListenerBuilder(this) has run. The
	 * listener it returns paints the page view and shows the download button only for a loaded
	 * bitmap.
	 */
	@Override
	public ImageLoader.ImageListener build(final ImageView view,
			final int imageResourceDefault, final int imageResourceError) {

		return new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// An error resource of 0 leaves the view as it was, but the download button is
				// still hidden.
				if (imageResourceError != 0) {
					view.setImageResource(imageResourceError);
					view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				resolveDownloadBtn(false);
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				GalleryImageViewTouch image = (GalleryImageViewTouch) view;
				if (response.getBitmap() != null) {
					// MATRIX scaling lets the touch view position the bitmap with its own matrix,
					// which is what zooming relies on.
					image.setScaleType(ImageView.ScaleType.MATRIX);
					image.setImageBitmapResetBase(response.getBitmap(), true);
				} else {
					if (imageResourceDefault != 0) {
						// this is kind of a little hack, cause the callback
						// maybe happen instantly after request started
						if (isImmediate) {
							image.setImageResource(R.drawable.loading);
						} else {
							image.setImageResource(imageResourceDefault);
						}
						image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
				}

				// After this, the button shows only while the page holds a bitmap, so download
				// acts on loaded pages.
				resolveDownloadBtn(response.getBitmap() != null);
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One request queue per fragment, built on the application context and stopped in
		// onDestroy.
		mVolley = Volley.newRequestQueue(getActivity().getApplicationContext());
		setStyle(STYLE_NO_TITLE, R.style.AppThemeImageGallery);
		setCancelable(true);
		setShowsDialog(true);

		ArrayList<Parcelable> urls = new ArrayList<Parcelable>();
		Bundle args = getArguments();
		if (args != null) {
			urls = args.getParcelableArrayList(URLS);
		}else {
			// With no arguments an empty Bundle stands in, so the key lookups below still work and
			// fall back to their defaults.
			args = new Bundle();
		}

		// getParcelableArrayList returns null when the key is absent; an empty list keeps the
		// adapter and counter working.
		if (urls == null) {
			Log.e(TAG, "no photo specified");
			urls = new ArrayList<Parcelable>();
		}
		
		if (args != null) {
			mSelectionMode = args.getBoolean(SELECTION_MODE);
		}

		// retrieve active position, falling back to the last active url
		mSelectedPosition = args.containsKey(URL_ACTIVE) ? args
				.getInt(URL_ACTIVE) : 0;
		// Out-of-range indexes are clamped to 0, including the -1 that showGallery passes when
		// activeUrl is not in the list; with 3 items, an index of 5 becomes 0.
		if (mSelectedPosition < 0 || mSelectedPosition > urls.size() - 1) {
			mSelectedPosition = 0;
		}
		// Index 0 counts as no explicit choice, so the URL saved in preferences can override it,
		// even when 0 was passed on purpose.
		if (mSelectedPosition <= 0) {
			Context context = getContext();
			SharedPreferences sp = context.getSharedPreferences(Prefs.PREF, Context.MODE_PRIVATE);
			String lastSaved = sp.getString(KEY_ACTIVE_PHOTO, null);

			if (!TextUtils.isEmpty(lastSaved)) {
				// indexOf compares with a String, so only String items can match; with items [a,
				// b, c] and "b" saved, the start page becomes 1.
				int position = urls.indexOf(lastSaved);
				if (-1 != position) {
					mSelectedPosition = position;
				}
			}
		}

		// The instance state is consulted only when the preferences lookup also left position 0,
		// so preferences win when both match.
		if (savedInstanceState != null
				&& mSelectedPosition <= 0) {
			String lastSaved = savedInstanceState.getString(KEY_ACTIVE_PHOTO,
					null);

			if (!TextUtils.isEmpty(lastSaved)) {
				int position = urls.indexOf(lastSaved);
				if (-1 != position) {
					mSelectedPosition = position;
				}
			}
		}

		// Built here but bound to the pager in onActivityCreated, after the views and the
		// ImageChannel exist.
		mAdapter = new UrlsAdapter(getActivity().getApplicationContext(), urls);
		// The bars start shown, matching the layout, where the header and counter sit
		// untranslated.
		mPrivateFlags |= EDGE_BAR_SHOW;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// FILL gravity stretches the dialog window over the whole screen.
		lp.gravity = Gravity.FILL;
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		dialog.getWindow().setAttributes(lp);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must provide the pager, page, download, head, head_title and head_radio ids
		// that onViewCreated looks up.
		return inflater.inflate(R.layout.fragment_gallery, container, false);
	}

	/**
	 * Creates one touch image view per page, requests its image through the fragment's
	 * ImageChannel, and routes taps and double taps back to the fragment.
	 */
	class UrlsAdapter extends ListGalleryPagerAdapter implements
			GalleryImageViewTouch.OnGestureListener {
		private static final int DURATION_ANIMATION = 300;

		public UrlsAdapter(Context context, ArrayList<? extends Parcelable> urls) {
			super(context, urls);
		}

		@Override
		protected View onCreateView(Context context, ViewPager container,
				int position) {
			View child = LayoutInflater.from(context).inflate(
					R.layout.view_pager_item, container, false);
			
			GalleryImageViewTouch image = (GalleryImageViewTouch) child;
			image.setOnGestureListener(this);
			// Each new page shows the loading drawable, centered, until the channel's listener
			// replaces it.
			image.setImageResource(R.drawable.loading);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			return child;
		}

		@Override
		protected void bindView(ViewGroup container, int position, View child) {
			String url = urlOf(getItem(position));

			GalleryImageViewTouch image = (GalleryImageViewTouch) child;
			// mImageChannel must already exist; onActivityCreated builds it before calling
			// setAdapter.
			mImageChannel.get(url, image, R.drawable.error);
			Log.d(TAG, "schedule request image at " + position
                    + " of " + url);


		}

		@Override
		public void onGestureClick(GalleryImageViewTouch view) {
			// Outside selection mode a tap closes the gallery; in selection mode it slides the
			// header and counter in or out.
			if (!mSelectionMode) {
				onDumpChildrenPositions();
			} else {
				toggleEdgeBarVisibility();
			}
		}

		@Override
		public void onGestureDoubleClick(int motionX, int motionY,
				GalleryImageViewTouch view) {
			Log.d(TAG, "performing double tap action");
			// Zoom toggles around the tap point, animated over DURATION_ANIMATION, which is 300
			// ms.
			view.toggleZooming(motionX, motionY, DURATION_ANIMATION);
		}

		@Override
		public void onGestureScale(boolean away, int scaleDistance,
				int scaleDelta, int centerX, int centerY,
				GalleryImageViewTouch view) {
			// Pinch gestures are only logged here.
			Log.d(TAG, "scale delta=" + scaleDelta + "; scaleDistance="
					+ scaleDistance + "; away=" + away);

		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only checking reacts: the listener gets the current index and item, and the dialog
		// closes. Unchecking does nothing.
		if (isChecked) {
			if (mListener != null) {
				mListener.onPageSelect(mSelectedPosition,
						mAdapter.getItem(mSelectedPosition));
			}

			dismiss();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// These fields stay null until this runs, which is why resolveDownloadBtn checks for null.
		mViewPager = view.findViewById(R.id.pager);
		mTextViewPage = view.findViewById(R.id.page);
		
		ImageButton button = view.findViewById(R.id.download);
		button.setOnClickListener(this);
		mDownloadBtn = button;
		mHead = view.findViewById(R.id.head);
		mHeadTitle = view.findViewById(R.id.head_title);
		mHeadRadio = view.findViewById(R.id.head_radio);
		// The header names the item and picks it, so it shows in selection mode only.
		mHead.setVisibility(mSelectionMode ? View.VISIBLE : View.GONE);
		mHeadRadio.setOnCheckedChangeListener(this);
	}

	public static void showGallery(FragmentManager fm, String url) {
		// A one-element list; the active URL is then null, so indexOf gives -1, which onCreate
		// clamps to the first page.
		ArrayList<String> urls = new ArrayList<String>(1);
		urls.add(url);
		showGallery(fm, urls);
	}

	/**
	 * default selection at first element
	 */
	public static void showGallery(FragmentManager fm, ArrayList<String> urls) {
		showGallery(fm, urls, null);
	}

	/**
	 * @param selectedIndex default at first element
	 */
	public static void showGallery(FragmentManager fm, ArrayList<? extends Parcelable> urls,
			boolean selectionMode, int selectedIndex, OnPageSelectionListener pageListener) {
		// The listener is not put in the Bundle; showGallery stores it on the new fragment's
		// field.
		Bundle args = new Bundle();
		args.putParcelableArrayList(URLS, urls);
		args.putBoolean(SELECTION_MODE, selectionMode);
		args.putInt(URL_ACTIVE, selectedIndex);
		
		showGallery(fm, args, pageListener);
	}
	
	/**
	 * @param activeUrl url in {@code urls}
	 */
	public static void showGallery(FragmentManager fm, ArrayList<String> urls,
			String activeUrl) {
		Bundle args = new Bundle();
		args.putStringArrayList(URLS, urls);
		// indexOf gives -1 when activeUrl is missing, and onCreate then falls back to page 0.
		args.putInt(URL_ACTIVE, urls.indexOf(activeUrl));
		showGallery(fm, args, null);
	}
	
	/**
	 * Works as a toggle: if a gallery with TAG is already attached it is dismissed and no new one
	 * is shown, so calling twice opens and then closes.
	 */
	protected static void showGallery(FragmentManager fm, Bundle args, OnPageSelectionListener listener) {
		GalleryDialogFragment fragment = (GalleryDialogFragment) fm
				.findFragmentByTag(TAG);
		if (fragment != null) {
			fragment.dismiss();
		} else {
			fragment = new GalleryDialogFragment();
			if (listener != null) {
				fragment.mListener = listener;
			}
			fragment.setArguments(args);
			fragment.show(fm, TAG);
		}
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	/**
	 * Dismisses the gallery found by TAG; when none is attached nothing happens.
	 */
	public static void hideGallery(FragmentManager fm) {
		GalleryDialogFragment fragment = (GalleryDialogFragment) fm
				.findFragmentByTag(TAG);
		if (fragment != null) {
			fragment.dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The display size must be known before the channel is built with it.
		onFigurePreviewDimen();
		
		mImageChannel = new ImageChannel.Builder()
		.setImageDimension(0, 0)
		.setImageCache(getFragmentManager())
		.setImageDimension(mPreferedPreviewWidth, mPreferedPreviewHeight)
        .setRequestQueue(mVolley)
		.setImageResourceFailure(R.drawable.error)
        .setImageResourceSuccess(R.drawable.error)
		.build();
		// Routes every image callback into build(), which updates the page and the download
		// button.
		mImageChannel.setImageListenerBuilder(this);	
        // setAdapter comes after the channel exists, because bindView requests images through it.
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        
        mViewPager.setCurrentItem(mSelectedPosition);
        Window win = getActivity().getWindow();
        WindowManager.LayoutParams attrs = win.getAttributes();
        // Fullscreen is added only when it is missing, and the FULL_SCREEN bit records that, so
        // onDestroy undoes only this change.
        if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
        	win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	mPrivateFlags |= FULL_SCREEN;
        }
        
        // Fills the counter and title for the start page directly.
        onPageScrollConfirmed(mSelectedPosition);
        
	}

	void toggleEdgeBarVisibility() {
		// The EDGE_BAR_SHOW bit decides the direction: set means hide, clear means show.
		setEdgeBarVisible((mPrivateFlags & EDGE_BAR_SHOW) == 0);
	}

	void setEdgeBarVisible(boolean visible) {
		int topFrom;
		int topTo;
		int bottomFrom;
		int bottomTo;
		
		// Heights are read at call time and used as slide distances.
		int topEdgeSize = mHead.getHeight();
		int bottomEdgeSize = mTextViewPage.getHeight();

		if (visible) {
			// With a 120 px header and a 40 px counter, showing moves the header from -120 to 0
			// and the counter from 40 to 0; hiding runs the reverse, header up and counter down
			// off screen.
			topFrom = -topEdgeSize;
			topTo = 0;

			bottomFrom = bottomEdgeSize;
			bottomTo = 0;

			// The flag changes at once, before the animation ends, so a second quick tap toggles
			// from the new target state.
			mPrivateFlags |= EDGE_BAR_SHOW;
		} else {
			topFrom = 0;
			topTo = -topEdgeSize;

			bottomFrom = 0;
			bottomTo = bottomEdgeSize;

			mPrivateFlags &= ~EDGE_BAR_SHOW;
		}

		ObjectAnimator topAnim = ObjectAnimator.ofFloat(mHead, "translationY",
				topFrom, topTo);
		ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(mTextViewPage,
				"translationY", bottomFrom, bottomTo);
		AnimatorSet set = new AnimatorSet();
		// Both bars slide at the same time.
		set.play(topAnim).with(bottomAnim);
		set.start();
	}

	private void onFigurePreviewDimen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Full display size in pixels, not scaled by density.
		mPreferedPreviewWidth = metrics.widthPixels;
		mPreferedPreviewHeight = metrics.heightPixels;

		Log.d(TAG, String.format(
				"widthPixels: %s, heightPixels: %s, density: %s",
				metrics.widthPixels, metrics.heightPixels, metrics.density));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a String item is stored, since onCreate can only find String items by indexOf.
		String activePhoto = activePhoto();
		if (activePhoto != null) {
			outState.putString(KEY_ACTIVE_PHOTO, activePhoto);
		}
	}

	/**
	 * commit() writes synchronously, to the same preferences file onCreate reads.
	 */
	private void saveActivePhoto() {
		String activePhoto = activePhoto();
		if (activePhoto != null) {

			Context context = getContext();
			SharedPreferences sp = context.getSharedPreferences(Prefs.PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			editor.putString(KEY_ACTIVE_PHOTO, activePhoto);
			editor.commit(); // Commit the edits!
		}
	}

	/**
	 * The active item when it is a string; onCreate could not find any other item by indexOf.
	 */
	private String activePhoto() {
		Object item = mAdapter.getItem(mSelectedPosition);
		return item instanceof String ? (String) item : null;
	}

	/**
	 * A GalleryItemNameable item gives getUrl(); any other item its toString().
	 */
	private static String urlOf(Object item) {
		return item instanceof GalleryItemNameable ? ((GalleryItemNameable) item).getUrl()
				: item.toString();
	}

	public static interface PaintingDataFacade {
		public void addPainting(Uri painting, String paintingName);

		public void removePainting(Uri painting);
	}
	
	public static interface OnGalleryLifeCycleListener {
		public void onGalleryInitialize(PaintingDataFacade facade);
	}
	
	public static interface OnPageSelectionListener {
		public void onPageSelect(int position, Object selection);
	}
	
	/**
	 * Downloads a URL on a background thread into the public Downloads directory, showing a
	 * loading dialog meanwhile. The result is true only when mSaveFile was set.
	 */
	private class SaveTask extends AsyncTask<String, Integer, Boolean> {
		
		private File mSaveFile;
		
		@Override
		protected Boolean doInBackground(String... params) {
			String url = params[0];
			
			// A name guessed from the URL is used first; when none can be guessed, "download_"
			// plus the current millis is used.
			String saveFileName = FileUtils.guessFileName(url);
			if (TextUtils.isEmpty(saveFileName)) {
				// {@link System.currentTimeMillis()} method cannot use for 
				// multiple batch processing
				saveFileName = String.format("download_%s", System.currentTimeMillis());
			}
			
			save(url, saveFileName);
			
			return mSaveFile != null;
		}
		
		private void saveBitmap(String url, String name) {
			String suffix = FileUtils.guessExt(name);
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			if (!TextUtils.isEmpty(suffix)) {
				if ("png".equals(suffix.toLowerCase())) {
					format = Bitmap.CompressFormat.PNG;
				}
			}
			
			Log.d(TAG, "file name = " + name);
			InputStream stream = null;
			try {
				URL imageUrl = new URL(url);
				stream = imageUrl.openStream();
				
				URLConnection conn = imageUrl.openConnection();
				String contentType = conn.getContentType();
				Log.w(TAG, "the content type of this file " + contentType);
				
			} catch (MalformedURLException e) {
				Log.e(TAG, "stream error for " + url);
			} catch (IOException e) {
				Log.e(TAG, "io error for " + url);
			}

			if (stream != null) {
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				File saveFile = FileUtils.saveDisk(getContext(), bitmap, name, format);
				bitmap.recycle();
				
				mSaveFile = saveFile;
			}
			
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.e(TAG, "io error for " + url);
				}
			}
		}
		
		/**
		 * The whole response is read into memory in 1024-byte chunks and then written to the file
		 * in one go. mSaveFile is set only after that write, so any exception leaves it null and
		 * doInBackground returns false.
		 */
		private void save(String url, String name) {
			InputStream in = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileOutputStream fout = null;
			File dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			try {
				
				URL imageUrl = new URL(url);
				in = new BufferedInputStream(imageUrl.openStream());
				File file = new File(dir, name);
				fout = new FileOutputStream(file);
				
	            byte[] buf = new byte[1024];
	            int n;
	            while (-1!=(n = in.read(buf)))
	                out.write(buf, 0, n);
	            
	            byte[] response = out.toByteArray();
	            fout.write(response);
	            mSaveFile = file;
				
			} catch (MalformedURLException e) {
				Log.e(TAG, "io error for " + e.getMessage());
			} catch (FileNotFoundException e) {
				Log.e(TAG, "io error for " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "io error for " + e.getMessage());
			}finally {
				if (in != null) {
					try {
						in.close();
						out.close();
						fout.close();
					} catch (IOException e) {
						Log.e(TAG, "io error for " + e.getMessage());
					}
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the loading dialog is up while the
			// download runs.
			LoadingDialogFragment.showDialog(getFragmentManager(), getString(R.string.action_loading));
		}
		
		@Override
		protected void onPostExecute(Boolean complete) {
			// Clearing the field means onDestroy no longer tries to cancel a finished task.
			mSaveTask = null;
			LoadingDialogFragment.hideDialog(getFragmentManager());
			if (complete) {
				// On success the saved file is handed to FileUtils.acquireOSFile and its path is
				// shown, then the field is reset for the next run.
				FileUtils.acquireOSFile(getContext(), mSaveFile);
				Toast.makeText(getActivity(), getString(R.string.msg_disk_save_complete, 
	            		mSaveFile.getAbsoluteFile()), Toast.LENGTH_SHORT).show();
				
				mSaveFile = null;
			}
		}
		
	}

}
