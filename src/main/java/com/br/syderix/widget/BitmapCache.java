package com.br.syderix.widget;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.br.syderix.L;

/**
* Provides a class (BitmapCache) which supports memory cache only. It only
* buffers the bitmaps currently. The memory cache is useful for reducing the
* number of times a bitmap must be downloaded in a bitmap fetching mechanism
* where the underlying data needed to construct a bitmap (usually a byte array)
* is more frequently cached by the HTTP cache than by this cache.
*/
public class BitmapCache implements ImageLoader.ImageCache {
    private static final String TAG = L.toLogTag(BitmapCache.class);

    /**
     * Default share of the maximum heap: 0.1 means 10%, inside the 0.05 to 0.8 range that
     * calculateMemCacheSize accepts.
     */
    private static final float DEFAULT_MEMORY_CACHE_PERCENT = 0.1f;

    private LruCache<String, Bitmap> mMemoryCache;

    public BitmapCache(int memCacheSize) {
	init(memCacheSize);
    }

    public BitmapCache(float memCachePercent) {
	init(calculateMemCacheSize(memCachePercent));
    }

    public BitmapCache() {
	init(calculateMemCacheSize(DEFAULT_MEMORY_CACHE_PERCENT));
    }

    private void init(int memCacheSize) {
	Log.v(TAG, "create bitmap memory cache(size=" + memCacheSize + ")");
	// The capacity is in kilobytes because sizeOf below reports kilobytes, so memCacheSize must
	// use the same unit.
	mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
	    @Override
	    protected int sizeOf(String key, Bitmap bitmap) {
		// The cache size will be measured in kilobytes rather than
		// number of items.
		int bitmapSize = getBitmapSize(bitmap) / 1024;
		// Bitmaps under 1 KB count as 1, so every entry uses some capacity and tiny bitmaps can't
		// pile up without ever being evicted.
		return bitmapSize == 0 ? 1 : bitmapSize;
	    }
	};
    }

    @Override
    public Bitmap getBitmap(String url) {
	return getBitmapFromMemCache(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
	addBitmapToMemCache(url, bitmap);
    }

    public static int calculateMemCacheSize(float percent) {
	if (percent < 0.05f || percent > 0.8f) {
	    throw new IllegalArgumentException(
		"memory percent must fall into the range between 0.05f and 0.8f");
	}
	// Result in kilobytes. For example, 0.1 of a 64 MB heap (67108864 bytes) is 6553.6 KB, which
	// rounds to 6554.
	return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
	// On KitKat and later the allocation size is used, which can exceed getByteCount for a reused
	// bitmap. Older releases fall back to byteCount or rowBytes times height.
	if (UIUtils.hasKitKat()) {
	    return getBitmapSizeKitKat(bitmap);
	} else if (UIUtils.hasHoneyCombMR1()) {
	    return bitmap.getByteCount();
	} else {
	    // Pre HC-MR1
	    return bitmap.getRowBytes() * bitmap.getHeight();
	}
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getBitmapSizeKitKat(Bitmap bitmap) {
	return bitmap.getAllocationByteCount();
    }

    public Bitmap getBitmapFromMemCache(String key) {
	if (key != null) {
	    // Reads and writes lock the cache instance itself, so one BitmapCache can be shared across
	    // threads.
	    synchronized (mMemoryCache) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
		    Log.v(TAG, "cache hint for " + key);
		    return bitmap;
		}
	    }

	    Log.v(TAG, "cache miss for " + key);
	}

	return null;
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
	if (key != null && bitmap != null) {
	    synchronized (mMemoryCache) {
		// Add to memory cache as before
		if (mMemoryCache.get(key) == null) {
		    Log.v(TAG, "put bitmap to cache for " + key);
		    mMemoryCache.put(key, bitmap);
		}
	    }

	} else {
	    Log.v(TAG, "illegal key");
	}
    }

    /**
    * Returns the BitmapCache retained under fragmentTag, or creates a new one
    * with maxMemCacheSize
    * 
    * @param maxMemCacheSize
    *            The maximum size of the in-memory cache in kilobytes
    */
    public static BitmapCache getInstance(FragmentManager fm,
	String fragmentTag, int maxMemCacheSize) {
	// With a null FragmentManager a new, unretained cache is built on every call.
	BitmapCache imageCache = null;
	RetainFragment mRetainFragment = null;
	if (fm != null) {
	    mRetainFragment = getRetainFragment(fm, fragmentTag);
	    // Whatever is retained under this tag must be a BitmapCache, or this cast throws.
	    imageCache = (BitmapCache) mRetainFragment.getObject();
	}

	if (imageCache == null) {
	    imageCache = new BitmapCache(maxMemCacheSize);
	    if (mRetainFragment != null) {
		mRetainFragment.setObject(imageCache);
	    }
	}

	return imageCache;
    }

    /**
    * Returns the BitmapCache retained under fragmentTag, or creates a new one
    * at a percentage of the available RAM.
    * 
    * @param percent
    *            percent of available RAM memory the cache should take up. This
    *            value <b>must</b> be between 0.05 and 0.8 (inclusive).
    */
    public static BitmapCache getInstance(FragmentManager fm,
	String fragmentTag, float percent) {
	return getInstance(fm, fragmentTag, calculateMemCacheSize(percent));
    }

    /**
    * Returns the BitmapCache retained under fragmentTag, or creates a new one
    * with a maxMemCacheSize which is
    * {@value #DEFAULT_MEMORY_CACHE_PERCENT}*Runtime.getRuntime().maxMemory()
    */
    public static BitmapCache getInstance(FragmentManager fm,
	String fragmentTag) {
	return getInstance(fm, fragmentTag,
	    calculateMemCacheSize(DEFAULT_MEMORY_CACHE_PERCENT));
    }

    /**
    * Locate an existing instance of this object as a headless Fragment or
    * create a new one
    * 
    * @return the headless Fragment that is currently managing the BitmapCache
    */
    private static RetainFragment getRetainFragment(FragmentManager fm,
	String fargmentTag) {
	RetainFragment retainFragment = (RetainFragment) fm
		.findFragmentByTag(fargmentTag);
	if (retainFragment == null) {
	    retainFragment = new RetainFragment();
	    // commitAllowingStateLoss lets this run even after the activity state has been saved,
	    // without throwing.
	    fm.beginTransaction()
		    .add(retainFragment, fargmentTag)
		    .commitAllowingStateLoss();
	}
	return retainFragment;
    }

    /**
     * Headless fragment kept across configuration changes, so the object it holds outlives
     * activity recreation.
     */
    public static class RetainFragment extends Fragment {
	private Object mObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // retain this fragment
	    setRetainInstance(true);
	}

	public void setObject(Object object) {
	    mObject = object;
	}

	public Object getObject() {
	    return mObject;
	}
    }

}
