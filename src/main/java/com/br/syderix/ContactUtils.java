/*
 * Static helpers for contact data: turning vCard-like text into a display string or a ZXing
 * address-book result, reading a raw contact's Data rows into a ContactCard and writing its photo
 * row. It also looks up a name by phone number, decodes bitmaps from a Uri or byte array, and
 * starts screens with a slide animation. Each method stands alone and keeps no state beyond its
 * constants.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactUtils {
    private static final String TAG = L.toLogTag(ContactUtils.class);
    /**
     * Group 1 is N or TEL and group 2 the value up to a semicolon. For example, "N:Ann;TEL:123;;"
     * gives N=Ann, then TEL=123.
     */
    private static final Pattern PATTERN = Pattern.compile("(N|TEL):([^;]+)\\b;*");

    /**
     * Wraps the text as a QR_CODE Result so ResultParser can classify it; any other parsed type
     * gives null.
     */
    public static AddressBookParsedResult parseContactFromVCard(String contactText) {
        Result result;
        try {
            result = new Result(contactText, contactText.getBytes("UTF-8"), null, BarcodeFormat.QR_CODE);
        } catch (UnsupportedEncodingException e){
            result = null;
        }
        if (result != null) {
            ParsedResult pr = ResultParser.parseResult(result);
            if (pr instanceof AddressBookParsedResult) {
                return (AddressBookParsedResult)pr;
            }
        }
        return null;
    }

    /**
     * Keeps what follows the first "tel:" in any case, so "TEL:+123" gives "+123"; null, empty or
     * unprefixed input comes back as is.
     */
    public static String fastParseTel(String tel) {
        if (!TextUtils.isEmpty(tel)) {
            int index = tel.toLowerCase().indexOf("tel:");
            if (index != -1) {
                tel = tel.substring(index + "tel:".length());
            }
        }
        return tel;
    }

    /**
     *
     * @param contact
     *            v-card/my card format
     */
    public static String fastParseContact(String contact) {
        StringBuilder display = new StringBuilder();
        String name = null, tel = null;
        // The vCard branch runs only when the text starts with BEGIN:VCARD; anything else goes
        // through PATTERN.
        if (contact.indexOf("BEGIN:VCARD") == 0) {
            String[] multiparts = contact.split("\n");
            String fullname = null;
            for (String s : multiparts) {
                if (s.indexOf("N:") == 0) {
                    // The fields are joined with spaces; "N:Doe;John;;;" gives "Doe John", as
                    // split drops trailing empty strings.
                    String[] names = s.replace("N:", "").split(";");
                    name = TextUtils.join(" ", names);
                } else if (s.indexOf("FN:") == 0) {
                    fullname = s.replace("FN:", "");
                } else if (s.indexOf("TEL") == 0) {
                    // TEL lines can carry parameters before the value, as in "TEL;TYPE=CELL:555",
                    // so the text after the last colon is kept.
                    int lastColonIndex = s.lastIndexOf(":");
                    tel = s.substring(lastColonIndex + 1);
                }
            }
            // A non-empty FN line wins over the name built from N.
            if (!TextUtils.isEmpty(fullname)) {
                name = fullname;
            }
        } else {
            Matcher matcher = PATTERN.matcher(contact);
            while (matcher.find()) {
                String type = matcher.group(1), value = matcher.group(2);
                if (type.equals("N")) {
                    name = value;
                } else if (type.equals("TEL")) {
                    tel = value;
                }
            }
        }
        // Shows the name first, the number only when there is no name, and the raw input when both
        // are empty.
        if (!TextUtils.isEmpty(name)) {
            display.append(name);
        }
        if (!TextUtils.isEmpty(tel) && display.length() == 0) {
            display.append(tel);
        }
        if (display.length() == 0) {
            display.append(contact);
        }
        return display.toString();
    }

    public static void startContactCardActivity(Activity activity,Intent intent) {
        startAnimActivity(activity, intent);
    }

    /**
     * Builds slide-in-right and exit-left animations through the support library.
     */
    private static void startAnimActivity(Activity activity,Intent intent) {
        Bundle options = ActivityOptionsCompat.makeCustomAnimation(activity,
                R.anim.activity_slide_in_right,
                R.anim.activity_slide_exit_left).toBundle();
        ActivityCompat.startActivity(activity,intent,options);
    }

    public static void startContactActivity(Activity activity) {
        Intent intent = new Intent(activity, ContactsActivity.class);
        startAnimActivity(activity,intent);
    }

    public static void startComposeActivity(Activity activity){
        Intent intent = new Intent(activity,GeneratingTextableActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startAnimActivity(activity, intent);
    }

    public static String findContactByTel(Context context, String tel) {
        String name = null;

        ContentResolver cr = context.getContentResolver();
        Uri lookUpUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, tel);
        // Column 1 of this projection is DISPLAY_NAME and column 2 is NUMBER.
        Cursor cursor = cr.query(lookUpUri, new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
                                        PhoneLookup.NUMBER}, null, null, null);
        try {
            cursor.moveToPosition(-1);
            // Only the first matching row gives the name; no match leaves null.
            while (cursor.moveToNext()) {
                name = cursor.getString(1);
                Log.d(TAG, "contact " + name + ": " + cursor.getString(2));
                break;
            }
            if (cursor.getCount() > 1) {
                Log.w(TAG, "has more than one contact info matching " + tel);
            }
        } finally {
            cursor.close();
        }

        return name;
    }

    public static Bitmap decodeBitmap(Context context, Uri uri, int max) {
        Bitmap ret = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into options; no pixels are decoded.
        options.inJustDecodeBounds = true;
        Rect rect = new Rect();
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, rect, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }
        int w = options.outWidth, h = options.outHeight;
        // Both sides fit within max, so the whole image is decoded unscaled.
        if (w <= max && h <= max) {
            // 全局bitmap
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inSampleSize = 1;
            try {
                is = context.getContentResolver().openInputStream(uri);
                ret = BitmapFactory.decodeStream(is, null, op);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException e) {

                }
            }
        } else {
            // The result becomes a square cut from the top-left corner with the short side as its
            // edge.
            int imin = Math.min(w, h);
            Rect r = new Rect();
            if (imin <= max) {
                // the short side already fits, decode at full size before cropping
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inSampleSize = 1;
                try {
                    is = context.getContentResolver().openInputStream(uri);
                    ret = BitmapFactory.decodeStream(is, null, op);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                }
                if (w >= h) {
                    r.set(0, 0, h, h);
                } else {
                    r.set(0, 0, w, w);
                }
            } else {
                // The sample size is the short side over max, rounded. For example, 1000x800 with
                // max 300 gives 800/300=2.67, so 3.
                int scale = Math.round((float) imin / max);
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inSampleSize = scale;
                try {
                    is = context.getContentResolver().openInputStream(uri);
                    ret = BitmapFactory.decodeStream(is, null, op);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                }
                // The crop uses the decoded size, which the sample size has already reduced.
                w = ret.getWidth();
                h = ret.getHeight();
                if (w >= h) {
                    r.set(0, 0, h, h);
                } else {
                    r.set(0, 0, w, w);
                }
            }
            // Cuts the square from (0,0) of the decoded bitmap.
            ret = Bitmap.createBitmap(ret, 0, 0, r.width(), r.height());
        }

        return ret;
    }

    public static Bitmap createBitmap(Context context,byte[] thumb) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the blob with default options, so the bitmap keeps the stored size.
        Bitmap bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length, options);
        Log.d(TAG, "the byte bitmap from db with dimen: width=" + bmp.getWidth()
                        + "; height=" + bmp.getHeight());
        return bmp;
    }

    public static boolean setContactPhoto(Context context, String rawContactId,
                                   byte[] photo) {
        ContentValues values = new ContentValues();
        // -1 means no photo row; row ids found are zero or more.
        int photoRow = -1;
        String where = Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE
                        + "=?";
        String[] whereParams = new String[]{rawContactId,
                Photo.CONTENT_ITEM_TYPE};
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, null,
                                                           where, whereParams, null);
        int idIdx = cursor.getColumnIndexOrThrow(Data._ID);
        // Takes the _ID of the first photo row of the raw contact, if there is one.
        if (cursor.moveToFirst()) {
            photoRow = cursor.getInt(idIdx);
        }
        cursor.close();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        // IS_SUPER_PRIMARY 1 makes this photo the default for the contact.
        values.put(Data.IS_SUPER_PRIMARY, 1);
        values.put(Photo.PHOTO, photo);
        values.put(Data.MIMETYPE,
                Photo.CONTENT_ITEM_TYPE);

        int ret = -1;
        // An existing photo row is updated in place by _ID; otherwise a new Data row is inserted.
        if (photoRow >= 0) {
            where = Data._ID + " = ?";
            String[] photoWhereParams = new String[]{String.valueOf(photoRow)};
            ret = context.getContentResolver().update(
                            Data.CONTENT_URI, values, where,
                            photoWhereParams);
        } else {
            Uri uri = context.getContentResolver().insert(
                            Data.CONTENT_URI, values);
            if (uri != null)
                ret = 1;
        }
        // True when the update changed at least one row or the insert returned a Uri.
        return ret > 0;
    }

    /**
     * Rewinding to -1 lets moveToNext start at the first row whatever the cursor's position. Each
     * row is handled by its MIMETYPE, and rows of other types are skipped.
     */
    public static ContactCard getContact(Cursor cursor) {
        if (cursor == null) return null;
        cursor.moveToPosition(-1);

        ContactCard.Builder builder = ContactCard.Builder.newBuilder();
        builder.setCardType(ContactCard.CardType.VCARD);
        String primaryTel = null,otherTel = null;
        String addr = null,specAddr=null;
        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex(Data.MIMETYPE);
            String val = cursor.getString(columnIndex);
            if (val.equalsIgnoreCase(StructuredName.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(StructuredName.DISPLAY_NAME);
                builder.setName(cursor.getString(columnIndex));
            } else if (val.equalsIgnoreCase(Phone.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(Phone.NUMBER);
                int isPrimaryIndex = cursor.getColumnIndex(Phone.IS_PRIMARY);
                int typ = cursor.getColumnIndex(Phone.TYPE);
                int type = cursor.getInt(typ);
                // Primary numbers go to index 0 and others are appended. primaryTel keeps the latest
                // primary number and otherTel the latest other number, and setTel prefers primaryTel.
                if (cursor.getInt(isPrimaryIndex) > 0) {
                    primaryTel = cursor.getString(columnIndex);
                    builder.insertPhone(type, primaryTel, 0);
                } else {
                    otherTel = cursor.getString(columnIndex);
                    builder.addPhone(type, otherTel);
                }
            } else if (val.equalsIgnoreCase(Photo.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(Photo.PHOTO);
                // A null blob leaves the thumb unset.
                byte[] photo = cursor.getBlob(columnIndex);
                if (photo != null) {
                    builder.setThumb(photo);
                }
            } else if (val.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(Email.DATA);
                builder.setEmail(cursor.getString(columnIndex));
            } else if (val.equalsIgnoreCase(Organization.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(Organization.DATA);
                builder.setOrg(cursor.getString(columnIndex));
            } else if (val.equalsIgnoreCase(Website.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(Website.URL);
                builder.setUrl(cursor.getString(columnIndex));
            } else if (val.equalsIgnoreCase(Relation.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(Relation.NAME);
                // The relation name goes into the card through setTitle.
                builder.setTitle(cursor.getString(columnIndex));
            } else if (val.equalsIgnoreCase(Note.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(Note.NOTE);
                builder.setNote(cursor.getString(columnIndex));
            } else if (val.equalsIgnoreCase(SipAddress.CONTENT_ITEM_TYPE)) {
                columnIndex = cursor.getColumnIndex(SipAddress.SIP_ADDRESS);
                // The first SIP address goes to addr and the second to specAddr; any later ones
                // are ignored.
                if (addr == null) {
                    addr = cursor.getString(columnIndex);
                } else if (specAddr == null) {
                    specAddr = cursor.getString(columnIndex);
                }
            }
        }
        // Uses the primary number if it is non-empty, else the last other number, which may be
        // null.
        builder.setTel(!TextUtils.isEmpty(primaryTel) ? primaryTel : otherTel);
        builder.setAddr(addr, specAddr);

        return builder.build();
    }
}
