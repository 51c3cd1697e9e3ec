package com.br.syderix;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import host.ContactsProvider;

import static org.junit.Assert.fail;

/**
 * Shared steps of the tests: waiting for background work, pictures to scan, phone contacts.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** A QR code of the text, drawn by the app's own encoder. */
    public static Bitmap qr(String text) {
        return QRUtils.create(text, 400, 400);
    }

    /** Writes the bitmap as a PNG file and gives its file Uri, as a picture picker would. */
    public static Uri png(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Registers the contacts provider stand-in. */
    public static void registerContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds 张三, 李四, Anna and 007 Bond with a number each, and No Number without one; gives
     * 李四's raw contact id.
     */
    public static long addPhoneBook(ContentResolver cr) {
        addContact(cr, "张三", "13800000001");
        long lisi = addContact(cr, "李四", "13800000002");
        addContact(cr, "Anna", "555-0100");
        addContact(cr, "007 Bond", "555-0107");
        addContact(cr, "No Number");
        return lisi;
    }

    /** Adds a contact with a name (may be null) and mobile numbers; gives its raw contact id. */
    public static long addContact(ContentResolver cr, String name, String... numbers) {
        long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        if (name != null) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            v.put(StructuredName.DISPLAY_NAME, name);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        for (String number : numbers) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return id;
    }
}
