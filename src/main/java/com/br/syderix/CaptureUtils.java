/*
 * Picks the result screen for decoded content by its type and starts it with a slide animation.
 * The content, the type and, when present, the stored record id are passed as extras.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;

import com.br.syderix.content.Record;

public class CaptureUtils {
  /**
   * Type 1 goes to a web page under "url", type 3 to a contact page under "text", and any
   * other type to a text page. "type" always carries the type.
   */
  public static void startResultActivity(final Activity activity, String content, int type, long
      id) {
    Intent intent = null;
    switch (type) {
      case Record.Type.HTTP_URL:
        Uri uri = Uri.parse(content);
        String host = uri.getHost();

        // Web URLs whose host contains the fixed domain open in WeixinInternalActivity. An empty
        // or null host, as for text without a scheme, goes to BrowserActivity.
        if (!TextUtils.isEmpty(host) && host.indexOf("weixin.qq.com") != -1) {
          intent = new Intent(activity, WeixinInternalActivity.class);
        } else {
          intent = new Intent(activity, BrowserActivity.class);
        }
        intent.putExtra(IntentOptions.EXTRA_URL, content);
        break;
      case Record.Type.CONTACT:
        intent = new Intent(activity, PeopleActivity.class);
        intent.putExtra(IntentOptions.EXTRA_TEXT, content);
        break;
      default:
        intent = new Intent(activity, TextableActivity.class);
        intent.putExtra(IntentOptions.EXTRA_TEXT, content);
        break;
    }
    if (intent != null) {
      intent.putExtra(IntentOptions.EXTRA_TYPE, type);
      // -1 means there is no stored record
      if (id != -1L) {
        intent.putExtra(IntentOptions.EXTRA_ID, id);
      }
      // The new screen slides in from the right while the current one slides out to the left.
      Bundle options = ActivityOptionsCompat.makeCustomAnimation(activity,
          R.anim.activity_slide_in_right, R.anim.activity_slide_out_left).toBundle();
      ActivityCompat.startActivity(activity, intent, options);
    }
  }

  public static void startResultActivity(final Activity activity, String content, int type) {
    // For content with no stored record; the -1 keeps the id extra out of the intent.
    startResultActivity(activity, content, type, -1L);
  }

}
