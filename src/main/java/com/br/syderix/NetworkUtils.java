/*
 * Static network helpers: getNetworkResult classifies the active network as connected or not and,
 * in bulk mode, as rejecting bulk transfers while roaming, and canPerformDataTransfer and
 * canPerformBulkDataTransfer read that result. System services are held through weak references
 * and fetched again once cleared, and every call rewrites and returns one shared NetworkResult.
 * The rest picks a disk cache directory, builds started Volley request queues on it, and builds a
 * user agent string once.
 */
package com.br.syderix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.lang.ref.WeakReference;

public final class NetworkUtils {
	
	private final static String TAG = L.toLogTag(NetworkUtils.class);
	
	/**
	 * Holds the two flags of the latest classification; copyFrom overwrites both together.
	 */
	public static class NetworkResult {
		private boolean mConnected;
		private boolean mBulkRejected;
		
		public NetworkResult(boolean connected, boolean bulkRejected) {
			copyFrom(connected, bulkRejected);
		}
		
		public NetworkResult() {
			this(false, false);
		}
		
		public void copyFrom(boolean connected, boolean bulkRejected) {
			mConnected = connected;
			mBulkRejected = bulkRejected;
		}
		
		/**
		 * 当前激活的网络是否拒绝批量数据传输（未连接时为false）
		 */
		public boolean isBulkRejected() {
			// The bulk flag counts only while connected, so a disconnected result never reports
			// rejection.
			return mConnected && mBulkRejected;
		}
		
		/**
		 * 当前activate的网络是否已连接
		 */
		public boolean isConnected() {
			return mConnected;
		}
	      
		  /**
		   * 网络是否已经连接但拒绝批量数据传输
		   */
		public boolean isConnectedAndBulkRejected() {
			return mConnected && mBulkRejected;
		}
	}
	
	public static final int CONNECTIVITY_WIFI = 1;
	public static final int CONNECTIVITY_MOBILE = 2;

	private NetworkUtils(){
		
	}
	
	public static NetworkResult getNetworkResult(Context cxt, boolean bulkMode) {
		// The Context is used only to fetch a service when its reference is unset or cleared.
		if (sConnectivityManager == null || sConnectivityManager.get() == null)
			sConnectivityManager = new WeakReference<ConnectivityManager>((ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE));
		
		final ConnectivityManager manager = sConnectivityManager.get();
		
		if (sTelephonyManager == null || sTelephonyManager.get() == null)
			sTelephonyManager = new WeakReference<TelephonyManager>((TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE));
		
		final TelephonyManager telManager = sTelephonyManager.get();
		
		boolean connected = false;
		// rejected starts as bulkMode, so with no active network, an unaccepted mobile subtype or
		// any other network type, the result is disconnected with rejected equal to bulkMode.
		boolean rejected = bulkMode;
		
		final NetworkInfo info = manager.getActiveNetworkInfo();
		
		// A single shared instance, so a caller holding an earlier result sees it overwritten by
		// the next call.
		if (sNetworkResult == null)
			sNetworkResult = new NetworkResult();
		
		if (info != null) {
			final int subtype = info.getSubtype();
			final int type = info.getType();

			switch(type) {
			case ConnectivityManager.TYPE_WIFI:
				connected = info.isConnected();
				rejected = false;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				// recognize the real network type
				if (acceptSubType(subtype)) {
					// In bulk mode roaming forces disconnected and sets rejected; e.g. roaming on
					// HSPA gives connected false and rejected true, and canPerformBulkDataTransfer
					// returns false through its connected check.
					if (bulkMode) {
						boolean roaming = telManager.isNetworkRoaming();
						connected = !roaming && info.isConnected();
						rejected = roaming;
					}
					else
						connected = info.isConnected();
				}

				break;
			// default sits above the other cases, so every type other than Wi-Fi and mobile falls
			// through to break and stays disconnected.
			default:
			case ConnectivityManager.TYPE_DUMMY:
			case ConnectivityManager.TYPE_ETHERNET:
			case ConnectivityManager.TYPE_BLUETOOTH:
				break;
			}
			

		}
		
		sNetworkResult.copyFrom(connected, rejected);
		
		return sNetworkResult;
	}
	
	private static boolean acceptSubType(final int subtype) {
		boolean has = false;
		
		// Subtypes in the first group return false and those in the second return true; any other
		// subtype goes to the API-gated checks.
		switch(subtype) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				break;
			
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
				has = true;
				break;
			default:
				// newer network types depend on the API level
				has = acceptSubtypeCompat(subtype);
		}
		
		return has;
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static boolean acceptSubtypeHC2(final int subtype) {
		boolean has = false;
		
		switch (subtype) {
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			has = true;
			break;
		}
		
		return has;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean acceptSubtypeHC(final int subtype) {
		boolean has = false;
		
		switch(subtype) {
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				has = true;
				break;
		}
		
		return has;
	}
	
	private static boolean acceptSubtypeCompat(final int subtype) {
		// Each version check runs before its group's subtype test and short-circuits on older
		// platforms; a subtype matching no group, including unknown ones, returns false.
		return UIUtils.hasGingerBread() && acceptSubtypeGB(subtype) ||
				UIUtils.hasHoneyComb() && acceptSubtypeHC(subtype) ||
				UIUtils.hasHoneyCombMR2() && acceptSubtypeHC2(subtype);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static boolean acceptSubtypeGB(final int subtype) {
		return subtype == TelephonyManager.NETWORK_TYPE_EVDO_B;
	}
	
	private static WeakReference<ConnectivityManager> sConnectivityManager;
	private static WeakReference<TelephonyManager> sTelephonyManager;
	
	private static NetworkResult sNetworkResult;
	
	
	/**
	 * True only when connected under bulk rules: Wi-Fi, or an accepted mobile subtype without
	 * roaming.
	 */
	public static boolean canPerformBulkDataTransfer(final Context cxt) {
		final NetworkResult result = getNetworkResult(cxt, true);
		return result.isConnected() && !result.isBulkRejected();
	}
	
	/**
	 * description:
	 * 是否能够进行网络数据传输？？传输的数据量可能很小
	 * @param cxt 业务上下文
	 * @return 允许
	 **/
	public static boolean canPerformDataTransfer(final Context cxt) {
		// Non-bulk mode ignores roaming, so any connected Wi-Fi or accepted mobile subtype counts.
		final NetworkResult result = getNetworkResult(cxt, false);
		return result.isConnected();
	}
	
//////////////////Cache /////////////////////////////////////////////////////////
	
	private static final String DEFAULT_CACHE_DIR = "volley";
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}
	
	public static File getDiskCacheDir(Context cxt, String uniqueName) {
		
		if (uniqueName == null) throw new IllegalArgumentException ("cache dir name should not be null");
		
		// The external cache is used when external storage is mounted, or on Honeycomb and later
		// when it is not removable; otherwise the internal cache dir is used. The returned File is
		// not created here, and localize creates its own.
		boolean externalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ;
		
		if (UIUtils.hasHoneyComb()) {
			externalStorage = externalStorage || !isExternalStorageRemovable();
		}

		String cacheDirPath;
		
		if (externalStorage) {
			cacheDirPath = cxt.getExternalCacheDir().getPath();
		} else {
			cacheDirPath = cxt.getCacheDir().getPath();
		}
		
		return new File(cacheDirPath, uniqueName);
	}
	
	/**
	 * description:
	 * 生成一个RequestQueue
	 **/
	public static RequestQueue newRequestQueue(Context cxt, String cacheDirName, int maxCacheSizeInBytes) {
		HttpStack stack = new HurlStack();
		Network network = new BasicNetwork(stack);
		
		DiskBasedCache cache = null;
		
		File cacheFile = getDiskCacheDir(cxt, cacheDirName);
		
		// Any value of -1 or below uses DiskBasedCache's default size; 0 and above is passed
		// through as the maximum.
		if (maxCacheSizeInBytes <= -1) {
			cache = new DiskBasedCache(cacheFile);
		} else {
			cache = new DiskBasedCache(cacheFile, maxCacheSizeInBytes);
		}
		
		RequestQueue queue = new RequestQueue(cache, network);
		// The queue is returned already started, so its dispatcher threads run until the caller
		// stops it.
		queue.start();
		
		return queue;
	}
	
	/**
	 * description:
	 * 生成一个带缓存的指定大小缓存的默认RequestQueue
	 **/
	public static RequestQueue newRequestQueue(Context cxt, int maxCacheSizeInBytes) {
		return newRequestQueue(cxt, NetworkUtils.DEFAULT_CACHE_DIR, maxCacheSizeInBytes);
	}
	
	/**
	 * description:
	 * 生成一个默认的带默认大小缓存的RequestQueue
	 **/
	public static RequestQueue newRequestQueue(Context cxt) {
		return newRequestQueue(cxt, NetworkUtils.DEFAULT_CACHE_DIR, -1);
	}
	
	public static File getDefaultCacheDir(Context cxt) {
		return getDiskCacheDir(cxt, DEFAULT_CACHE_DIR);
	}
	
	private static String sUserAgentToken;
	public static String getUserAgent(Context cxt) {
		// Built once and cached in a static field, so later calls ignore their Context.
		if(sUserAgentToken == null) {
			StringBuilder builder = new StringBuilder("SuperBarcode");
			PackageManager manager = cxt.getPackageManager();
			String packageName = cxt.getPackageName();
			
			try {
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				String version = info.versionName;
				builder.append(" (");
				// Appends the package name and versionName in parentheses after the fixed prefix;
				// if the package lookup fails, only the prefix is kept and cached.
				builder.append(packageName)
					.append("/").append(version)
					.append(")");
			} catch (PackageManager.NameNotFoundException e) {
				// never happen
				e.printStackTrace();
			}
			
			sUserAgentToken = builder.toString();
		}

		return sUserAgentToken;
		
	}

}
