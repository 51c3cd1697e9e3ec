/*
 * Robolectric tests that open TextableActivity or PeopleActivity with the result intent that
 * TextableActivityTest builds, then drive the options menu. The share sheet is checked for copy,
 * the email chooser and WeChat chat and moments, whose requests are captured in the static
 * WXAPIFactory.SENT. "Show QR" is checked by decoding the dialog's bitmap with QRUtils. Delete is
 * checked through the confirmation dialog and a query on the record provider. Record ids come from
 * direct inserts into TransContract.Record, and -1L opens a result that is not in history.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.br.syderix.content.TransContract;
import com.br.syderix.util.UriBarcodeUtils;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every result screen has: the share sheet, "show QR" and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Content opened as record type 5; the WeChat and "show QR" tests compare against
     * UriBarcodeUtils.toBarcodeUri(5, WIFI).
     */
    private static final String WIFI = "WIFI:T:WPA;S:home;P:secret;;";

    @Before
    public void setUp() {
        // SENT is static and outlives a test, so it is emptied to make index 0 the first send of
        // this test.
        WXAPIFactory.SENT.clear();
    }

    private static <T extends Activity> T open(Class<T> screen, String content, int type, long id) {
        T a = Robolectric.buildActivity(screen, TextableActivityTest.resultIntent(content, type, id))
                .setup().get();
        // Runs work that setup posted, so the menu and screen are ready before a test clicks.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Returns the first attached fragment of that class, or null when none is attached;
        // share() relies on the null to confirm that the sheet closed.
        return null;
    }

    /** Opens the share sheet from the menu and taps one of its buttons. */
    private static void share(FragmentActivity a, int button) {
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The sheet is a dialog fragment committed through the main looper, so it exists only
        // after idling.
        ShadowLooper.idleMainLooper();
        ShareDialogFragment sheet = fragment(a, ShareDialogFragment.class);
        sheet.getDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull("the sheet closes", fragment(a, ShareDialogFragment.class));
    }

    @Test
    public void shareSheetCopiesEmailsAndSendsToWeChat() {
        TextableActivity a = open(TextableActivity.class, "hello world", 0, -1L);
        share(a, R.id.action_copy);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello world", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy confirms with a toast carrying msg_action_copy.
        assertEquals(a.getString(R.string.msg_action_copy), ShadowToast.getTextOfLatestToast());

        share(a, R.id.action_email);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(a.getString(R.string.msg_from_superbarcode_email_title), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello world", email.getStringExtra(Intent.EXTRA_TEXT));

        share(a, R.id.action_wechat);
        share(a, R.id.action_wechat_moment);
        assertEquals(2, WXAPIFactory.SENT.size());
        // Scene 0 is the chat send and scene 1 the moments send, in click order; a type 0 record
        // is sent as its plain text.
        for (int scene = 0; scene < 2; scene++) {
            SendMessageToWX.Req req = WXAPIFactory.SENT.get(scene);
            assertEquals(scene, req.scene);
            assertEquals("hello world", ((WXTextObject) req.message.mediaObject).text);
        }
    }

    /** A contact is shared to WeChat as the QR image of its card, a Wi-Fi record as its URI. */
    @Test
    public void weChatShareFollowsTheRecordKind() throws Exception {
        PeopleActivity people = open(PeopleActivity.class, PeopleActivityTest.VCARD, 3, -1L);
        share(people, R.id.action_wechat_moment);
        // The card image is built off the main thread, so the test polls for the request.
        TestSupport.waitUntil(() -> WXAPIFactory.SENT.size() == 1);
        SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
        assertEquals(1, req.scene);
        byte[] png = ((WXImageObject) req.message.mediaObject).imageData;
        assertEquals(PeopleActivityTest.VCARD,
                QRUtils.decode(BitmapFactory.decodeByteArray(png, 0, png.length))[0].getText());
        // Waits for the loading dialog to go before the next screen is opened.
        TestSupport.waitUntil(() -> fragment(people, LoadingDialogFragment.class) == null);

        TextableActivity wifi = open(TextableActivity.class, WIFI, 5, -1L);
        share(wifi, R.id.action_wechat);
        // A type 5 record is sent as the barcode URI text, not as the raw content.
        assertEquals(UriBarcodeUtils.toBarcodeUri(5, WIFI),
                ((WXTextObject) WXAPIFactory.SENT.get(1).message.mediaObject).text);
    }

    @Test
    public void showQrDrawsTheRecord() throws Exception {
        final TextableActivity a = open(TextableActivity.class, WIFI, 5, -1L);
        shadowOf(a).clickMenuItem(R.id.action_generate_qr);
        ShadowLooper.idleMainLooper();
        final DialogFragment dialog = fragment(a, CodeGeneratorDialogFragment.class);
        final ImageView image = (ImageView) dialog.getDialog().findViewById(R.id.qr);
        // The QR image is drawn asynchronously, so the test polls until the view has a drawable.
        TestSupport.waitUntil(() -> image.getDrawable() != null);
        assertEquals(UriBarcodeUtils.toBarcodeUri(5, WIFI),
                QRUtils.decode(((BitmapDrawable) image.getDrawable()).getBitmap())[0].getText());
    }

    private static long insertRecord(ContentResolver cr, String content, int type) {
        ContentValues v = new ContentValues();
        v.put(TransContract.Record.TYPE, type);
        v.put(TransContract.Record.CONTENT, content);
        // The fixed time values are never checked; they only complete the row.
        v.put(TransContract.Record.CREATE_TIME, 1L);
        v.put(TransContract.Record.UPDATE_TIME, 1L);
        // The new row's id is the last path segment of the URI that insert returns.
        return ContentUris.parseId(cr.insert(TransContract.Record.CONTENT_URI, v));
    }

    private static boolean exists(ContentResolver cr, long id) {
        try (Cursor c = cr.query(TransContract.Record.CONTENT_URI, TransContract.Record.PROJECTION,
                TransContract.Record._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            // Exactly one row with that id means the record still exists.
            return c.getCount() == 1;
        }
    }

    private static void delete(Activity a, int button) {
        shadowOf(a).clickMenuItem(R.id.action_delete);
        // The newest dialog is the confirmation opened by the menu click.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(button).performClick();
    }

    @Test
    public void deleteFromHistory() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long id = insertRecord(cr, "hello world", 0);
        final TextableActivity a = open(TextableActivity.class, "hello world", 0, id);
        // A real record id makes the delete item visible.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_delete).isVisible());
        delete(a, DialogInterface.BUTTON_POSITIVE);
        // The screen finishes once the delete has completed, which happens asynchronously.
        TestSupport.waitUntil(a::isFinishing);
        assertFalse(exists(cr, id));
        assertEquals(a.getString(R.string.msg_delete_history_complete), ShadowToast.getTextOfLatestToast());

        TextableActivity unsaved = open(TextableActivity.class, "hello world", 0, -1L);
        // With id -1 there is no record, so the delete item is hidden.
        assertFalse(shadowOf(unsaved).getOptionsMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void cancellingDeleteKeepsTheRecord() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long id = insertRecord(cr, PeopleActivityTest.VCARD, 3);
        PeopleActivity a = open(PeopleActivity.class, PeopleActivityTest.VCARD, 3, id);
        delete(a, DialogInterface.BUTTON_NEGATIVE);
        // The pause and the idle give any background delete time to land, so the checks below
        // would catch one.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        assertTrue(exists(cr, id));
    }
}
