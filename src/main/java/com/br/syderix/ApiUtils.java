/*
 * Keeps the stack trace of the last reported throwable in a file under the disk cache directory,
 * so it can be read back as text later.
 */
package com.br.syderix;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public final class ApiUtils {
  private static final String TAG = L.toLogTag(ApiUtils.class);
  private static final String EXCEPTION_FILE = "exception.txt";

  private ApiUtils() {
  }

  public static String readException(Context context) throws IOException {
    File error = NetworkUtils.getDiskCacheDir(context, EXCEPTION_FILE);
    // Returns null when nothing was written. Otherwise every line gets a trailing newline,
    // including the last.
    if (error.exists()) {
      InputStreamReader isr = new InputStreamReader(new FileInputStream(error), "UTF-8");
      BufferedReader reader = new BufferedReader(isr);
      String line;
      StringBuilder buf = new StringBuilder();
      while ((line = reader.readLine()) != null) {
        buf.append(line).append("\n");
      }
      reader.close();
      isr.close();
      return buf.toString();
    }
    return null;
  }

  public static void writeException(Context context, Throwable e) throws IOException {
    File error = NetworkUtils.getDiskCacheDir(context, EXCEPTION_FILE);
    if (!error.exists()) {
      error.createNewFile();
    }
    // PrintWriter truncates the file, so each write replaces the previous trace.
    PrintWriter writer = new PrintWriter(error);
    e.printStackTrace(writer);
    writer.close();
  }
}
