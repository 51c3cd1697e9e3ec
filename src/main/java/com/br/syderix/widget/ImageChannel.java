package com.br.syderix.widget;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.br.syderix.L;

/**
* Helper that handles loading and caching images from remote URLs.
*
* The simple way to use this class is to call {@link ImageChannel#get} and to
* pass in the default image listener returned by
* {@link ImageChannel#getImageListener(ImageView, int, int)}. Note that all
* function calls to this class must be made from the main thead, and all
* responses will be delivered to the main thread as well.
*/
public final class ImageChannel extends ImageLoader {
    /**
    * Interface that can be implemented to supply a custom ImageListener
    * appropriate for the application
    * 
    */
    public static interface ImageListenerBuilder {
	/**
	 * Returns an appropriate ImageListener for use with the
	 * ImageChannel#get method
	 * 
	 * @param imageView
	 *            imageView to listen for responses associated
	 * @param defaultImageResId
	 *            typically used as a placeholder to be inserted into the
	 *            imageView while the image is being retrieved
	 * @param errorImageResId
	 *            typically to inserted into the imageView in the case of an
	 *            error
	 * @return the imagelistener for the given image view
	 */
	public ImageListener build(ImageView imageView, int defaultImageResId,
	    int errorImageResId);
    }

    /**
     * Zero, negative or null values passed to the setters are ignored. Fields never set stay 0 or
     * null when build() runs.
     */
    public static final class Builder {
	private RequestQueue mQueue;
	private ImageCache mCache;
	private int mImageResourceDefault;
	private int mImageResourceFailure;
	private ImageListener mListener;
	private int mWidth;
	private int mHeight;

	public Builder() {

	}

	/**
	 * maxWidth/maxHeight ImageView use this to restrict the desired width
	 * and/or height
	 */
	public Builder setImageDimension(int w, int h) {
	    // Both dimensions are set together or not at all.
	    if (w > 0 && h > 0) {
		mWidth = w;
		mHeight = h;
	    }
	    return this;
	}

	public Builder setImageCache(ImageCache cache) {
	    if (cache != null) {
		mCache = cache;
	    }
	    return this;
	}

	/**
	 * Unlike setImageCache(ImageCache), this overload always replaces the cache. A null fm gives
	 * an unretained cache.
	 */
	public Builder setImageCache(FragmentManager fm, String tag) {
	    mCache = BitmapCache.getInstance(fm, tag);
	    return this;
	}

	public Builder setImageCache(FragmentManager fm) {
	    return setImageCache(fm, DEFAULT_FRAGMENT_TAG);
	}

	/**
	 * Set the image resource to use for loading using the image success
	 */
	public Builder setImageResourceSuccess(int resId) {
	    // Stores the default resource passed to setDefaultImageResource. A value of 0 keeps the
	    // earlier one.
	    if (resId != 0) {
		mImageResourceDefault = resId;
	    }
	    return this;
	}

	/**
	 * Set the image resource to use for loading using the image failure
	 * 
	 * @return this
	 */
	public Builder setImageResourceFailure(int resId) {
	    if (resId != 0) {
		mImageResourceFailure = resId;
	    }
	    return this;
	}

	public Builder setRequestQueue(RequestQueue queue) {
	    if (queue != null) {
		mQueue = queue;
	    }
	    return this;
	}

	public ImageChannel build() {
	    ImageChannel res = new ImageChannel(mQueue, mCache, mWidth, mHeight);
	    res.setDefaultImageResource(mImageResourceDefault,
		mImageResourceFailure);
	    return res;
	}
    }

    /**
     * Every channel built with the FragmentManager-only overloads uses this tag, so they share one
     * retained cache per FragmentManager.
     */
    private static final String DEFAULT_FRAGMENT_TAG = "IMAGE_CHANNEL_FRAGMENT_TAG";
    private RequestQueue mRequestQueue;
    private static final String TAG = L.toLogTag(ImageChannel.class);
    private int mImageResourceDefault;
    private int mImageResourceFailure;
    private ImageListenerBuilder mImageListenerBuilder;
    private boolean mShouldCache;
    private int mDefaultMaxWidth;
    private int mDefaultMaxHeight;

    public ImageChannel(RequestQueue queue, ImageCache imageCache, int width,
	    int height) {
	super(queue, imageCache);
	mRequestQueue = queue;
	mDefaultMaxWidth = width;
	mDefaultMaxHeight = height;
    }

    public ImageChannel(RequestQueue queue, FragmentManager fm,
	String fragmentTag, int width, int height) {
	super(queue, BitmapCache.getInstance(fm, fragmentTag));
	mRequestQueue = queue;
	mDefaultMaxWidth = width;
	mDefaultMaxHeight = height;
    }

    public ImageChannel(RequestQueue queue, FragmentManager fm, int width,
	    int height) {
	this(queue, fm, DEFAULT_FRAGMENT_TAG, width, height);
    }

    public ImageContainer get(String requestUrl, ImageView imageView,
	int maxWidth, int maxHeight, int defaultImageResId,
	int errorImageResId, ImageView.ScaleType scaleType, boolean shouldCache) {
	ImageContainer res = null;
	// A resource id of 0 takes the default or failure resource this channel was built with.
	defaultImageResId = defaultImageResId != 0 ? defaultImageResId : mImageResourceDefault;
	errorImageResId = errorImageResId != 0 ? errorImageResId : mImageResourceFailure;
	if (imageView == null) {
	    Log.e(TAG, "image = null is not allowed");
	    return res;
	}

	// The view's tag holds the ImageContainer of its last request. Any other tag object makes this
	// cast throw.
	ImageContainer previousContainer = (ImageContainer) imageView.getTag();
	res = previousContainer;

	final String previousUrl = previousContainer == null ? null
		: previousContainer.getRequestUrl();

	// The previous request is for a different URL.
	// Cancel the existing request, so we can reuse the imageview
	if (previousUrl == null || !previousUrl.equals(requestUrl)) {
	    if (previousContainer != null) {
		// if there is a previous request in progress, cancel it.
		previousContainer.cancelRequest();
		imageView.setTag(null);
	    }
	    if (requestUrl != null) {
		final ImageListener listener = mImageListenerBuilder != null ? mImageListenerBuilder
			.build(imageView, defaultImageResId, errorImageResId)
			: getImageListener(imageView, defaultImageResId,
				errorImageResId);
		// makeImageRequest reads this field while the get call below runs, so it must be set
		// first. This relies on all calls coming from the main thread.
		mShouldCache = shouldCache;
		res = get(requestUrl, listener, maxWidth, maxHeight, scaleType);
		imageView.setTag(res);
	    } else {
		imageView.setTag(null);
		// A null URL clears any request and shows the placeholder.
		imageView.setImageResource(defaultImageResId);
	    }
	}

	return res;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl,
	int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
	Request<Bitmap> request = super.makeImageRequest(requestUrl, maxWidth,
		maxHeight, scaleType, cacheKey);
	// Only turns caching off; otherwise the request keeps its own setting.
	if (!mShouldCache) {
	    request.setShouldCache(mShouldCache);
	}
	// 2000 ms first timeout, 2 retries, backoff 2. That gives up to three attempts with timeouts
	// of 2000, 6000 and 18000 ms.
	request.setRetryPolicy(new DefaultRetryPolicy(2000, 2, 2f));
	return request;
    }

    public ImageContainer get(String requestUrl, ImageView imageView,
	int defaultImageResId, boolean shouldCache) {
	// The same resource serves as placeholder and error image. The size limits are the ones given
	// at construction.
	return get(requestUrl, imageView, mDefaultMaxWidth, mDefaultMaxHeight,
	    defaultImageResId, defaultImageResId,
	    ImageView.ScaleType.CENTER_INSIDE, shouldCache);
    }

    public ImageContainer get(String requestUrl, ImageView imageView,
	int defaultImageResId) {
	return get(requestUrl, imageView, mDefaultMaxWidth, mDefaultMaxHeight,
	    defaultImageResId, defaultImageResId,
	    ImageView.ScaleType.CENTER_INSIDE, true);
    }

    public ImageContainer get(String requestUrl, ImageView imageView,
	int defaultImageResId, ImageView.ScaleType scaleType) {
	return get(requestUrl, imageView, mDefaultMaxWidth, mDefaultMaxHeight,
	    defaultImageResId, defaultImageResId, scaleType, true);
    }

    /**
    * Cancel any in-flight request from cache or network service for the given
    * imageview
    */
    public boolean cancelRequestFor(ImageView imageView) {
	boolean res = false;
	// imageView must not be null. Returns true whenever a container is tagged, even one already
	// finished, and leaves the tag in place.
	ImageContainer previousContainer = (ImageContainer) imageView.getTag();
	if (previousContainer != null) {
	    previousContainer.cancelRequest();
	    res = true;
	}
	return res;
    }

    public void start() {
	mRequestQueue.start();
    }

    public void stop() {
	mRequestQueue.stop();
    }

    /**
    * Remember the default image resource to be used all through the life cycle
    * of this class
    */
    public void setDefaultImageResource(int imageResDefault,
	int imageResFailure) {
	if (imageResDefault != 0) {
	    mImageResourceDefault = imageResDefault;
	}
	if (imageResFailure != 0) {
	    mImageResourceFailure = imageResFailure;
	}
    }

    public void setImageListenerBuilder(ImageListenerBuilder builder) {
	if (builder != mImageListenerBuilder) {
	    this.mImageListenerBuilder = builder;
	}
    }
}
