/*
 * Static helpers that turn app data into Android intents and UI actions: sharing by copy or email,
 * queueing a download with a follow-up dialog, dialing, composing email, showing a QR dialog,
 * inserting contacts, opening URLs and moving a toolbar. Most helpers build an intent and start it
 * from the given activity; the six-argument email is the only one that catches
 * ActivityNotFoundException. The other email overloads all funnel into that version. slideOffset
 * stores the toolbar height and window bounds in static fields on its first call.
 */
package com.br.syderix;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ActivityUtils {
  private static final String TAG = L.toLogTag(ActivityUtils.class);

  /**
   * Filled on the first slideOffset call, while sToolbarHeight is still 0; later calls reuse both
   * values as they are.
   */
  private static Rect sWindowRect;
  private static int sToolbarHeight;

  /**
   * Throws IllegalArgumentException when no share entry exists for flag. Flags other than
   * FLAG_ACTION_COPY and FLAG_ACTION_EMAIL pass that check and then do nothing.
   */
  public static void handleShare(Activity activity, int flag, ShareEntriable shareEntriable) {
    ShareEntry shareEntry = shareEntriable.getShareEntry(flag);
    if (shareEntry == null) {
      throw new IllegalArgumentException("can not resolve share entry");
    }
    Resources res = activity.getResources();
    switch (flag) {
      case ShareDialogFragment.FLAG_ACTION_COPY:
        CopyUtils.copyText(activity, shareEntry.getText());
        Toast.makeText(activity, R.string.msg_action_copy, Toast.LENGTH_LONG).show();
        break;
      case ShareDialogFragment.FLAG_ACTION_EMAIL:
        String attach = shareEntry.getImage();
        // An entry with an image path sends it as an attachment. Both branches pass an empty
        // recipient string.
        if (!TextUtils.isEmpty(attach)) {
          emailWithAttach(activity, "",
              res.getString(R.string.msg_from_superbarcode_email_title),
              shareEntry.getText(), attach);
        } else {
          email(activity, "",
              res.getString(R.string.msg_from_superbarcode_email_title), shareEntry.getText());
        }
        break;
    }

  }

  public static long downloadFile(final Activity activity, String url, String title,
                                  String description) {
    DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    Uri file = Uri.parse(url);
    DownloadManager.Request request = new DownloadManager.Request(file);
    // Wi-Fi only and no roaming, so DownloadManager holds the request rather than using mobile
    // data.
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
    request.setAllowedOverRoaming(false);
    request.setTitle(title);
    request.setDescription(description);
    request.setVisibleInDownloadsUi(true);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    String pack = activity.getPackageName();
    // The package name is the relative path inside the app's external Downloads directory, so
    // every download targets the same file name.
    request.setDestinationInExternalFilesDir(activity,
        Environment.DIRECTORY_DOWNLOADS, pack);
    // The download is queued before the dialog is built, so it proceeds even if the dialog cannot
    // be shown.
    final long enqueueId = dm.enqueue(request);

    final Resources res = activity.getResources();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog);
    builder.setMessage(res.getString(R.string.download_start, title));
    final AlertDialog dialog = builder.create();
    // One listener serves both buttons. Only the positive button acts, opening the downloads list;
    // the negative one just dismisses the dialog.
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            viewDownload(activity, enqueueId);
            break;
        }
      }
    };
    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
        res.getString(R.string.action_view_download), listener);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        res.getString(R.string.action_cancel), listener);
    // Showing can fail, for example when the activity is finishing. The failure is only logged,
    // and the id is still returned.
    try {
      dialog.show();
    } catch (Exception e) {
      Log.w(TAG, "can not show dialog");
    }

    return enqueueId;
  }

  public static void viewDownload(Activity activity, long id) {
    Intent intent = new Intent();
    intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The id goes in as a one-element string array under the notification-click extra.
    intent.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS,
        new String[]{String.valueOf(id)});
    activity.startActivity(intent);
  }

  public static void callNumber(Activity activity, String number) {
    // ACTION_CALL places the call directly and needs the CALL_PHONE permission; without it
    // startActivity throws SecurityException.
    Intent call = new Intent(Intent.ACTION_CALL);
    call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    call.setData(Uri.parse("tel:" + number));
    activity.startActivity(call);
  }

  /**
   * Subject and body are added only when non-empty, while any non-null attachment path becomes a
   * file URI stream. The chooser uses chooseAppTitle, or the default string when that is empty. If
   * no app can take the intent, a short toast is shown instead.
   */
  public static void email(Activity activity, String[] recep, String subject, String msg,
                           String attachment, String chooseAppTitle) {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("vnd.android.cursor.dir/email");
    i.putExtra(Intent.EXTRA_EMAIL, recep);
    if (!TextUtils.isEmpty(subject)) {
      i.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
    if (!TextUtils.isEmpty(msg)) {
      i.putExtra(Intent.EXTRA_TEXT, msg);
    }
    if (attachment != null) {
      i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachment)));
    }
    try {
      activity.startActivity(Intent.createChooser(i, TextUtils.isEmpty(chooseAppTitle) ?
          activity.getResources().getString(R.string.activity_choose_app) : chooseAppTitle));
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(activity, R.string.activity_error_no_email_client, Toast.LENGTH_SHORT).show();
    }
  }

  public static void emailWithAttach(Activity activity, String recep, String subject, String msg,
                                     String attachment) {
    // Wraps the single recipient in a one-element array. A null chooser title selects the default.
    email(activity, new String[]{recep}, subject, msg, attachment, null);
  }

  public static void email(Activity activity, String recep, String subject, String msg) {
    email(activity, new String[]{recep}, subject, msg, null, null);
  }

  public static void email(Activity activity, String recep, String subject, String msg, String
      chooseAppTitle) {
    email(activity, new String[]{recep}, subject, msg, null, chooseAppTitle);
  }

  public static void showQrDialog(FragmentManager fm, String content) {
    showQrDialog(fm, content, null);
  }

  /**
   * TAG is used as the fragment tag. Content and hint are set before show so the dialog has them
   * when it is added.
   */
  public static void showQrDialog(FragmentManager fm, String content, String hint) {
    CodeGeneratorDialogFragment f = new CodeGeneratorDialogFragment();
    f.setContent(content);
    f.setHint(hint);
    f.show(fm, TAG);
  }


  /**
   * Prefills the system insert-contact screen with one mobile number.
   */
  public static void addContact(Activity activity, String phone) {
    Intent intent = new Intent(Intent.ACTION_INSERT);
    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract
        .CommonDataKinds
        .Phone.TYPE_MOBILE);
    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }


  /**
   * Up to three phones and three emails fill the primary, secondary and tertiary Insert extras in
   * input order, and later ones are dropped. For example, phones A, B, C, D give A, B and C, and D
   * is skipped. Website, SIP and Organization items become extra data rows.
   */
  public static void addContact(Activity activity, ArrayList<PeopleManager.PeopleItem> peopleItems,
                                String displayName) {
    Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
    intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
    int phoneInsert = 0;
    int emailInsert = 0;
    ArrayList<ContentValues> extra = new ArrayList<ContentValues>();
    for (PeopleManager.PeopleItem item : peopleItems) {
      // Items with a null or empty MIME type are skipped, as are MIME types not matched below.
      if (!TextUtils.isEmpty(item.mime)) {
        if (item.mime.equals(ContactsContract.CommonDataKinds.Relation
            .CONTENT_ITEM_TYPE)) {

          // A Relation item's value is put under the job title extra.
          intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, item.value);

        } else if (item.mime.equals(ContactsContract.CommonDataKinds.Phone
            .CONTENT_ITEM_TYPE)) {

          if (phoneInsert == 0) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, item
                .type);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, item.value);
            ++phoneInsert;
          } else if (phoneInsert == 1) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                item.type);
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, item.value);
            ++phoneInsert;
          } else if (phoneInsert == 2) {
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                item.type);
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, item.value);
            ++phoneInsert;
          }

        } else if (item.mime.equals(ContactsContract.CommonDataKinds.Email
            .CONTENT_ITEM_TYPE)) {
          if (emailInsert == 0) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, item.type);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, item.value);
            ++emailInsert;
          } else if (emailInsert == 1) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
                item.type);
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, item.value);
            ++emailInsert;
          } else if (emailInsert == 2) {
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE,
                item.type);
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, item.value);
            ++emailInsert;
          }
        } else if (item.mime.equals(ContactsContract.CommonDataKinds.Website
            .CONTENT_ITEM_TYPE)) {
          // Each such row carries its MIME type and the value in DATA1, and is sent in the DATA
          // list extra, which is attached even when empty.
          ContentValues value = new ContentValues();
          value.put(ContactsContract.Data.MIMETYPE, item.mime);
          value.put(ContactsContract.CommonDataKinds.Website.DATA1, item.value);
          extra.add(value);
        } else if (item.mime.equals(ContactsContract.CommonDataKinds.SipAddress
            .CONTENT_ITEM_TYPE)) {
          ContentValues value = new ContentValues();
          value.put(ContactsContract.Data.MIMETYPE, item.mime);
          value.put(ContactsContract.CommonDataKinds.SipAddress.DATA1, item.value);
          extra.add(value);
        } else if (item.mime.equals(ContactsContract.CommonDataKinds.Organization
            .CONTENT_ITEM_TYPE)) {
          ContentValues value = new ContentValues();
          value.put(ContactsContract.Data.MIMETYPE, item.mime);
          value.put(ContactsContract.CommonDataKinds.Organization.DATA1, item.value);
          extra.add(value);
        }
      }
    }
    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, extra);

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
  }

  /**
   * There is no handler check, so a URL that no app can open makes startActivity throw
   * ActivityNotFoundException.
   */
  public static void openBrowser(final Activity activity, String url) {
    Intent browser = new Intent(Intent.ACTION_VIEW);
    browser.setData(Uri.parse(url));
    browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(browser);
  }

  public static void showToolbar(Activity activity, Toolbar toolbar, boolean animate) {
    toolbar.setVisibility(View.VISIBLE);
    TypedValue typedValue = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
    int actionbarHeight = activity.getResources()
        .getDimensionPixelSize(typedValue.resourceId);
    // Slides the toolbar from one theme action-bar height above its place down to 0 over 300 ms.
    ObjectAnimator anim = ObjectAnimator.ofFloat(toolbar, "translationY", -actionbarHeight, 0f);
    anim.setDuration(300);
    anim.start();
  }

  /**
   * Maps a sliding pane's offset to the toolbar position. The toolbar shows only when less than
   * one toolbar height of the window is left above the pane, and it then follows the pane's edge.
   */
  public static void slideOffset(Activity activity, float slideOffset, Toolbar
      actionBar, View slideView) {

    int actionBarHeight = sToolbarHeight;
    if (actionBarHeight == 0) {
      TypedValue typedValue = new TypedValue();
      activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
      sToolbarHeight = actionBarHeight = activity.getResources()
          .getDimensionPixelSize(typedValue.resourceId);
      View decorView = activity.getWindow().getDecorView();
      sWindowRect = new Rect();
      decorView.getHitRect(sWindowRect);
      Log.d(TAG, "window rect: width: " + sWindowRect.width()
          + "; height:" + sWindowRect.height());
    }

    // Example: window height 1920 and toolbar 168 give slideH 1752. At offset 0.95, restHeight is
    // 87.6, which is below 168, so the toolbar shows with translationY -87.6. At offset 0.5,
    // restHeight is 876, so the toolbar is hidden. At offset 1 it sits at 0.
    int slideH = sWindowRect.height() - actionBarHeight;
    float restHeight = slideH - (slideH * slideOffset);
    if (restHeight < actionBarHeight) {
      if (actionBar.getVisibility() == View.GONE) {
        actionBar.setVisibility(View.VISIBLE);
      }
      Log.d(TAG, "about to open action bar pane");
      ViewCompat.setTranslationY(actionBar, -restHeight);
    } else if (actionBar.getVisibility() != View.GONE) {
      actionBar.setVisibility(View.GONE);
    }
  }
}
