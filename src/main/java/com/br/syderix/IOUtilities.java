/*
 * Fetches images and files by URL: streamize opens the URL twice, first reading only the image
 * bounds and then decoding a downsampled bitmap, MD5 gives a lowercase hex digest, and localize
 * copies a URL's bytes into a cache subdirectory under a name made from the URL's digest and
 * returns a file Uri. URL parse or open failures become checked exceptions, while close errors are
 * only logged.
 */
package com.br.syderix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IOUtilities {
	
	private static final String TAG = L.toLogTag(IOUtilities.class);

	/**
	 * description:
	 * 将uri转换成bitmap并处理，类似于一个流化操作
	 * @param url 图片uri
	 * @param maxEdge 最大边长
	 **/
	public static Bitmap streamize(String url, int maxEdge) throws StreamizeException {
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			throw new StreamizeException("url is not well formed");
		}
		
		InputStream stream = null;
		InputStream stream2 = null;
		
		try {
			stream = u.openStream();
		} catch (IOException e) {
			throw new StreamizeException("can not connect to " + url + ", streamize failed");
		}
		
		// decode header only
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels but consumes
		// the stream, which is why a second openStream follows below.
		options.inJustDecodeBounds = true;
		Rect tmp = new Rect();
		BitmapFactory.decodeStream(stream, tmp, options);
		
		try {
			stream.close();
		} catch (IOException e) {
			Log.e(TAG, "ignore this close error");
		}
		
		// zoom to fit
		int w = options.outWidth;
		int h = options.outHeight;
		
		int count = 1; 
		// Halves both sides until neither exceeds maxEdge, so the sample size stays a power of
		// two; e.g. 4000x3000 with maxEdge 1000 gives 2000x1500, then 1000x750, so inSampleSize is
		// 4.
		while(w > maxEdge || h > maxEdge) {
			w = w / 2;
			h = h / 2;
			count = count * 2;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = count;
		
		try {
			stream2 = u.openStream();
		} catch (IOException e) {
			throw new StreamizeException("can not connect to " + url + ", streamize failed");
		}
		
		final Bitmap ret = BitmapFactory.decodeStream(stream2, tmp, options);
		
		if (stream2 != null)
			try {
				stream2.close();
			} catch (IOException e) {
				// nothing to do, ignore
				Log.e(TAG, "ignore this close error");
			}
		
		return ret;
	}
	
	public static String MD5(String str) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		md5.update(str.getBytes());
		
		byte[] byteArray = md5.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		
		for (int i = 0; i < byteArray.length; i++) {
			// Masking to 0xFF drops sign extension and OR-ing 0x100 forces three hex digits, so
			// the substring keeps two digits with any leading zero; e.g. byte 0x0A gives 10a, and
			// 0a is appended.
			md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i] | 0x100).substring(1, 3));		
		}   
		return md5StrBuff.toString();

	}
	
	private static final String LOCALIZE_DIR = "tmp_qr";
	private static final int LOCALIZE_MAX_DIR_CHILD = 30; 
	public static Uri localize(Context cxt, String uri) throws LocalizeException {
		if (uri == null) return null;
		
		// the dir should be refreshed if more than LOCALIZE_MAX_DIR_CHILD files
		File base = NetworkUtils.getDiskCacheDir(cxt,LOCALIZE_DIR);
		if (!base.exists()) base.mkdir();
		final File[] tmp = base.listFiles();
		// Once the directory holds 31 or more entries, all of them are deleted before this
		// download.
		if (tmp != null && tmp.length > LOCALIZE_MAX_DIR_CHILD) {
			for(final File f : tmp) {
				f.delete();
			}
		}
			
		// The digest gives one fixed name per URL, so repeated calls for the same URL overwrite
		// the same file.
		final String filename = MD5(uri);
		final File file = new File(base, filename);
		
		// whether it exists or not, always overwrite it
		BufferedInputStream in = null;
		FileOutputStream out = null;
		
		URL url = null;
		try {
			 url = new URL(uri);
		} catch(MalformedURLException e) {
			e.printStackTrace();
			throw new LocalizeException("the uri is not illegal");
		}
		
		try {
			in = new BufferedInputStream(url.openStream());
			out = new FileOutputStream(file);
			
			byte[] buf = new byte[1024];
			int len = 0;
			
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while((len = in.read(buf, 0, 1024)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new LocalizeException("transfer error");
		} catch (Exception e) {
			e.printStackTrace();
			throw new LocalizeException("transfer error");
		} finally {
			// Close failures are only printed, so a completed copy still returns its Uri.
			try {
				if (in != null) 
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		Log.d(TAG, "file name is " + file);
		
		return Uri.fromFile(file.getAbsoluteFile());
	}
	
}
