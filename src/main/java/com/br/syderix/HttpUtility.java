/*
 * Sends HTTP POST requests through HttpURLConnection and returns the response body as one string.
 * multipartPost writes text fields and then files as multipart/form-data parts separated by a
 * boundary fixed once per process, and it streams each file in 1 KB chunks. post sends a
 * URL-encoded form built with HttpParams. Both methods read the error stream when the server
 * supplies one and otherwise the normal input stream, through readResponse. They report setup,
 * write and read failures as UploadPictureException.
 */
package com.br.syderix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members, so it is used through its static methods.
 */
public abstract class HttpUtility {
	private static final String BREAKUP = "\r\n";
	/**
	 * Computed once at class initialisation from the current time, so every request from this
	 * process uses the same boundary.
	 */
	private static final String BOUNDARY_SEED = IOUtilities
			.MD5(String.valueOf(System.currentTimeMillis()));
	/**
	 * Each part starts with "--" plus this value, and the body ends with "--" plus it plus "--".
	 */
	private static final String BOUNDARY = "---------------------------"
			+ BOUNDARY_SEED;
	/**
	 * Milliseconds: 60 s to connect and 30 s between reads.
	 */
	private static final int CONNECTION_TIMEOUT = 60000;
	private static final int COMMUNICATION_TIMEOUT = 30000;
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String SEPATATOR = "--";
	private static final String TAG = L.toLogTag(HttpUtility.class);
	private static final String WWW_FORM_ENCODED = "application/x-www-form-urlencoded";

	/**
	 * Parts are written in map iteration order, fields before files; entries with a null value and
	 * paths naming a directory are skipped. Example field name=x: CRLF, "--" plus the boundary,
	 * CRLF, the disposition header, a blank line, then x.
	 */
	public static String multipartPost(Context context, String url,
			Map<String, String> formData, Map<String, String> fileData)
			throws UploadPictureException {
		URL urlObj = null;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new UploadPictureException("malformed url");
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) urlObj.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UploadPictureException("can not open connection to url "
					+ url);
		}
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
			throw new UploadPictureException("post method is not support");
		}
		conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
				+ "; boundary=" + BOUNDARY);
		conn.setRequestProperty("User-Agent",
				NetworkUtils.getUserAgent(context));
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(COMMUNICATION_TIMEOUT);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		try {
			conn.connect();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UploadPictureException("can not connect to url " + url);
		}

		DataOutputStream outStream = null;
		BufferedOutputStream bos = null;
		try {
			outStream = new DataOutputStream(conn.getOutputStream());
			// Buffered so the many small header writes and 1 KB file chunks reach the socket in
			// larger blocks.
			bos = new BufferedOutputStream(outStream);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UploadPictureException("write output stream error");
		}
		// create form data
		if (formData != null && formData.size() > 0) {
			Set<String> keys = formData.keySet();
			Iterator<String> iter = keys.iterator();
			// All fields are collected into one buffer and written in a single call.
			StringBuilder buf = new StringBuilder();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = formData.get(key);
				if (value == null) {
					continue;
				}
				buf.append(BREAKUP).append(SEPATATOR).append(BOUNDARY + BREAKUP);
				buf.append("Content-disposition: form-data; name=\"" + key
						+ "\"" + BREAKUP + BREAKUP);
				buf.append(value);
			}
			try {
				bos.write(buf.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				conn.disconnect();
				throw new UploadPictureException("write output stream error");
			}
		}
		// write file data
		if (fileData != null && fileData.size() > 0) {
			Set<String> keys = fileData.keySet();
			Iterator<String> iter = keys.iterator();
			StringBuilder buf = new StringBuilder();
			MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
			ByteBuffer trunk = ByteBuffer.allocate(1024);
			FileChannel channel = null;
			while (iter.hasNext()) {
				String key = iter.next();
				String file = fileData.get(key);
				if (file == null) {
					continue;
				}
				// Reset for each file because the builder holds only the current file's part
				// header.
				buf.setLength(0);
				buf.append(BREAKUP).append(SEPATATOR).append(BOUNDARY)
						.append(BREAKUP);
				File f = new File(file);
				// A directory is skipped before anything for it is written, so no empty part is
				// sent.
				if (f.isDirectory()) {
					continue;
				}
				buf.append("Content-Disposition: form-data; name=\"" + key
						+ "\"" + "; filename=\"" + f.getName() + "\""
						+ BREAKUP);
				// The type comes from the file extension, so "logo.png" looks up "png".
				buf.append("Content-Type:"
						+ getMimeType(mimeMap, getFileExtension(f))
						+ BREAKUP + BREAKUP);
				try {
					bos.write(buf.toString().getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
					conn.disconnect();
					throw new UploadPictureException("write output stream error");
				}
				trunk.clear();
				try {
					// Exactly read bytes are written from the start of the backing array; a
					// 2500-byte file whose reads fill the buffer goes out as 1024, 1024 and 452
					// bytes.
					channel = new FileInputStream(f).getChannel();
					int read;
					while ((read = channel.read(trunk)) > 0) {
						trunk.flip();
						bos.write(trunk.array(), 0, read);
						trunk.clear();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					conn.disconnect();
					throw new UploadPictureException(
							"can not open stream from " + f);
				} catch (IOException e) {
					e.printStackTrace();
					conn.disconnect();
					throw new UploadPictureException(
							"can not open stream from " + f);
				} finally {
					// The channel is closed for each file in finally, whether or not the copy
					// failed.
					try {
						if (channel != null)
							channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The closing delimiter ends in "--", which marks the end of the body, with or without files.
		String end = BREAKUP + SEPATATOR + BOUNDARY + SEPATATOR + BREAKUP;
		try {
			bos.write(end.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			conn.disconnect();
			throw new UploadPictureException("write output stream error");
		}
		try {
			// Closing completes the request body before the response is read.
			if (bos != null) {
				bos.flush();
				bos.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Read the errors
		InputStream in = conn.getErrorStream();
		StringBuilder buf;
		if (in != null) {
			buf = readResponse(in);
		} else {
			try {
				buf = readResponse(conn.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
				throw new UploadPictureException("parsing response exception");
			}
		}
		return buf.toString();
	}

	static String getMimeType(MimeTypeMap map, String ext) {
		// A file with no extension, or one the map does not know, is sent as
		// "application/octet-stream".
		String type = TextUtils.isEmpty(ext) ? null : map.getMimeTypeFromExtension(ext);
		return type == null ? "application/octet-stream" : type;
	}

	/**
	 * Takes the text after the last dot: "a.tar.gz" gives "gz", ".hidden" gives "hidden", and
	 * "README" gives an empty string, which getMimeType maps to the octet-stream default.
	 */
	static String getFileExtension(File f) {
		String filename = f.getName();
		String ext = "";
		int index;
		if ((index = filename.lastIndexOf(".")) != -1) {
			ext = filename.substring(index + 1);
		}
		return ext;
	}

	/**
	 * Posts the form built below as application/x-www-form-urlencoded and returns the response
	 * text.
	 */
	public static String post(Context context, String url)
			throws UploadPictureException {
		HttpParams params = new HttpParams();
		params.add("a", "b");
		params.add("c", "d");
		String formData = params.toString();
		URL form = null;
		try {
			form = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new UploadPictureException("malformed url");
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) form.openConnection();
		} catch (IOException e) {
			throw new UploadPictureException("can not connect to this url");
		}
		conn.setDoOutput(true);
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
			throw new UploadPictureException("http method is not support");
		}
		conn.setRequestProperty("Content-Type", WWW_FORM_ENCODED);
		conn.setRequestProperty("Content-Length",
				String.valueOf(formData.length()));
		conn.setRequestProperty("User-Agent",
				NetworkUtils.getUserAgent(context));
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(COMMUNICATION_TIMEOUT);
		try {
			OutputStream os = conn.getOutputStream();
			// Writing the body sends the request, and the stream is closed before the response is
			// read.
			os.write(formData.getBytes());
			os.flush();
			os.close();
		} catch (IOException e) {
			conn.disconnect();
			throw new UploadPictureException(
					"can not send post data to this url");
		}
		StringBuilder buf;
		// Read the errors
		InputStream in = conn.getErrorStream();
		if (in != null) {
			buf = readResponse(in);
		} else {
			try {
				buf = readResponse(conn.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
				throw new UploadPictureException("parsing response exception");
			}
		}
		return buf.toString();
	}

	/**
	 * Joins all lines with their line breaks dropped, so "ok\nyes" becomes "okyes"; a read error
	 * returns whatever was read so far. Both the reader and the stream are closed.
	 */
	private static StringBuilder readResponse(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder resp = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				Log.d(TAG, "read: " + line);
				resp.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resp;
	}

	/**
	 * Accumulates key=value pairs joined by "&", URL-encoding values as UTF-8 but not keys;
	 * add("q","a b") then add("n","1") gives "q=a+b&n=1".
	 */
	public static class HttpParams {
		private StringBuilder mParams = new StringBuilder();
		public void add(String key, String value) {
			if (mParams.length() > 0) {
				mParams.append("&");
			}
			mParams.append(key).append("=");
			try {
				mParams.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// The key and "=" are already appended at this point, so the pair is left with an
				// empty value.
				Log.w(TAG, "encoding is not support");
			}
		}
		public String toString() {
			return mParams.toString();
		}
	}
}
