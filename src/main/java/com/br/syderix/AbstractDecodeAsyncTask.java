/*
 * Decodes barcodes from an image URI on a background thread, turns each result into a Record and
 * stores all of them through RecordManager. The task's Boolean result is true when at least one
 * code was found. mRecord is set only when exactly one code was decoded, so a subclass can then
 * show that single result.
 */
package com.br.syderix;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.br.syderix.content.Record;
import com.br.syderix.content.RecordManager;
import com.br.syderix.util.UriBarcodeUtils;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public abstract class AbstractDecodeAsyncTask extends AsyncTask<Uri, String, Boolean> {
  private static final String TAG = L.toLogTag(AbstractDecodeAsyncTask.class);
  private Context mContext;
  protected Record mRecord;

  public AbstractDecodeAsyncTask(Context context) {
    mContext = context;
  }

  @Override
  protected Boolean doInBackground(Uri... params) {
    // Only the first URI is used; any further arguments are ignored.
    Uri uri = params[0];
    return doParsing(uri);
  }

  /**
   * The record to store for a decoded code.
   */
  public static Record toRecord(Result result) {
    String translatedText = UriBarcodeUtils.parseBarcodeUri(result.getText());
    // A non-empty translated text wins and is typed by QRUtils; otherwise the raw text is stored
    // with the type from ZXing's parsed result.
    if (TextUtils.isEmpty(translatedText)) {
      ParsedResult parsedResult = ResultParser.parseResult(result);
      int type = RecordType.parseType(parsedResult.getType());
      return new Record(type, result.getText(), "");
    }
    int type = QRUtils.typeof(translatedText);
    return new Record(type, translatedText, "");
  }

  @NonNull
  protected Boolean doParsing(Uri uri) {
    int maxDimen = EfficientUtilities.getImageMaxDimen(mContext);
    Bitmap bitmap = EfficientUtilities.scale(mContext, uri, maxDimen);
    Result[] results = null;
    if (bitmap != null) {
      results = QRUtils.decode(bitmap);
    }
    if (results != null
        && results.length > 0) {

      Record[] records = new Record[results.length];
      for (int index = 0, len = results.length; index < len; index++) {
        records[index] = toRecord(results[index]);
      }
      if (records.length == 1) {
        mRecord = records[0];
      }
      int inserts = RecordManager.insertRecord(mContext, records);
      Log.d(TAG, "insert how many records=" + inserts);
    }
    // The bitmap is recycled whether or not decoding found anything, so it must not be used past
    // this point.
    if (bitmap != null) {
      bitmap.recycle();
    }
    return results != null && results.length > 0;
  }
}
