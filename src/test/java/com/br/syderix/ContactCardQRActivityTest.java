/*
 * Drives ContactCardQRActivity end to end under Robolectric against the test contacts provider. A
 * contact is opened from ContactsActivity or by an explicit intent, and its QR card is decoded
 * back into a vCard. Photos are picked through a stubbed gallery result and then checked in the
 * Data table. Sharing goes through the share sheet to the messaging SDK's request list, a local
 * ShareServer, or an email chooser. setUp registers and adds the contacts and empties
 * WXAPIFactory.SENT before each test, and every asynchronous step is awaited with
 * TestSupport.waitUntil.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.ShareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactCardQRActivityTest {

    /**
     * The test application's resolver, read after registerContacts so queries reach the registered
     * provider.
     */
    private ContentResolver cr;
    /**
     * Raw contact id returned by addPhoneBook; photoRow looks up photos by this id.
     */
    private long lisi;

    @Before
    public void setUp() {
        // Registration must come first, because addPhoneBook inserts through the resolver fetched
        // next.
        TestSupport.registerContacts();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        lisi = TestSupport.addPhoneBook(cr);
        // SENT collects send requests across tests, so it is emptied to make index 0 and size 0
        // refer to this test only.
        WXAPIFactory.SENT.clear();
    }

    @After
    public void tearDown() {
        // Clears the system property named by URLUtils.SERVER_PROPERTY so a value set during one
        // test does not carry into the next.
        System.clearProperty(URLUtils.SERVER_PROPERTY);
    }

    /** Taps 李四 (third row) in the contacts list and starts the card with the intent it sends. */
    private ContactCardQRActivity openCardFromList() throws Exception {
        ContactsActivity list = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        final ListView lv = list.findViewById(R.id.list);
        // The list fills asynchronously; four children are awaited before row 2 is clicked, or the
        // click could land on a missing view.
        TestSupport.waitUntil(() -> lv.getChildCount() == 4);
        lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
        // The click does not start the card itself; Robolectric records the intent, which start
        // then replays.
        return start(shadowOf(list).getNextStartedActivity());
    }

    private static ContactCardQRActivity start(Intent intent) throws Exception {
        final ContactCardQRActivity a = Robolectric.buildActivity(ContactCardQRActivity.class, intent).setup().get();
        // setup() returns before the QR code is drawn, so this waits until the QR view holds a
        // bitmap.
        TestSupport.waitUntil(() -> bitmap(a, R.id.qr) != null);
        return a;
    }

    private static Bitmap bitmap(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        // Gives null while the view shows no drawable or a non-bitmap one, which lets waitUntil
        // poll on it.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static AddressBookParsedResult decodeCard(Bitmap qr) {
        Result[] results = QRUtils.decode(qr);
        // decode answers null when no code is found, and the message makes that failure readable;
        // only the first result is parsed.
        assertNotNull("no QR code found", results);
        return ContactUtils.parseContactFromVCard(results[0].getText());
    }

    private static int center(Bitmap b) {
        // The logo sits in the middle of the QR image, so the middle pixel tells which photo was
        // used.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static Bitmap solid(int color) {
        // A 64 by 64 picture filled with one colour, so any pixel of it, the centre included,
        // shows that colour.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Picks the picture in the gallery the card starts from its "change photo" menu item. */
    private static void changePhoto(ContactCardQRActivity a, Uri picked) {
        shadowOf(a).clickMenuItem(R.id.action_change_photo);
        // The card asks for a result, so the gallery intent is taken from the for-result queue and
        // answered with RESULT_OK and the picked URI.
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private byte[] photoRow(long rawId) {
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[]{Photo.PHOTO}, Data.RAW_CONTACT_ID + "=? and "
                + Data.MIMETYPE + "=?", new String[]{String.valueOf(rawId), Photo.CONTENT_ITEM_TYPE}, null)) {
            // Gives null for zero rows and for more than one, so waiting on it also catches a
            // replaced photo added as an extra row; try-with-resources closes the cursor.
            return c.getCount() != 1 || !c.moveToFirst() ? null : c.getBlob(0);
        }
    }

    /** Opens the share sheet from the menu and clicks one of its buttons. */
    private static void share(ContactCardQRActivity a, int button) {
        // Idling lets the action bar inflate the menu before its views are searched.
        ShadowLooper.idleMainLooper();
        View item = menuView(a.getWindow().getDecorView(), R.id.action_share);
        assertNotNull("share item not in the action bar", item);
        assertTrue("share item disabled", item.isEnabled());
        assertTrue(item.performClick());
        // Idles again so the fragment transaction that shows the sheet is committed before the
        // fragments are listed.
        ShadowLooper.idleMainLooper();
        ShareDialogFragment sheet = null;
        // Keeps the last ShareDialogFragment found if there are several.
        for (Object f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShareDialogFragment) {
                sheet = (ShareDialogFragment) f;
            }
        }
        assertNotNull("share sheet not shown", sheet);
        assertEquals(View.VISIBLE, sheet.getDialog().findViewById(button).getVisibility());
        assertEquals("this screen hides Copy", View.GONE, sheet.getDialog().findViewById(R.id.action_copy).getVisibility());
        sheet.getDialog().findViewById(button).performClick();
    }

    private static View menuView(View v, int itemId) {
        // Depth-first search of the view tree for the action bar button of the item id; it gives
        // null when the item is not shown as a button, for example when it sits in the overflow
        // menu.
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == itemId) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = menuView(((ViewGroup) v).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void cardOfTappedContactShowsNameAndQrOfItsVCard() throws Exception {
        ContactCardQRActivity a = openCardFromList();
        // The title and the decoded card come from the contact in the third row.
        assertEquals("李四", a.getSupportActionBar().getTitle().toString());
        AddressBookParsedResult card = decodeCard(bitmap(a, R.id.qr));
        assertArrayEquals(new String[]{"李四"}, card.getNames());
        assertArrayEquals(new String[]{"13800000002"}, card.getPhoneNumbers());
    }

    @Test
    public void changedPhotoIsStoredAndBecomesTheQrLogo() throws Exception {
        final ContactCardQRActivity a = openCardFromList();
        changePhoto(a, TestSupport.png(a, solid(Color.RED), "red"));
        TestSupport.waitUntil(() -> photoRow(lisi) != null);
        // The stored picture is still 64 pixels wide and red in the middle, so the 64 by 64 pick
        // is saved at that size.
        Bitmap stored = BitmapFactory.decodeByteArray(photoRow(lisi), 0, photoRow(lisi).length);
        assertEquals(64, stored.getWidth());
        assertEquals(Color.RED, center(stored));
        // Both the QR logo and the photo view must change, and the two redraw asynchronously.
        TestSupport.waitUntil(() -> center(bitmap(a, R.id.qr)) == Color.RED && center(bitmap(a, R.id.photo)) == Color.RED);
        // the card with its new logo still reads back
        assertArrayEquals(new String[]{"13800000002"}, decodeCard(bitmap(a, R.id.qr)).getPhoneNumbers());
    }

    @Test
    public void shareToWeChatFriendUploadsCardAndSendsItsLink() throws Exception {
        ContactCardQRActivity a = openCardFromList();
        ShareServer server = new ShareServer();
        // The server must be running before the share, because the card image is uploaded to it
        // first.
        server.start();
        try {
            share(a, R.id.action_wechat);
            TestSupport.waitUntil(() -> !WXAPIFactory.SENT.isEmpty());
            SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
            // The request targets a single chat, and its link is the first upload's address,
            // share/1.png under URLUtils.
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals(URLUtils.of("share/1.png"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals(a.getString(R.string.msg_digi_contact_card, "李四"), req.message.title);
            assertNotNull(req.message.thumbData);
            // The server records the contact's name as well as the image, and the uploaded PNG
            // must still decode to the same card.
            assertEquals(Arrays.asList("李四"), server.names);
            byte[] png = server.file("share/1.png");
            Bitmap uploaded = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertArrayEquals(new String[]{"李四"}, decodeCard(uploaded).getNames());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareWithServerDownShowsShareFailed() throws Exception {
        ContactCardQRActivity a = openCardFromList();
        ShareServer server = new ShareServer();
        server.start();
        // Starting and stopping at once leaves no server listening, so the upload fails.
        server.stop();
        share(a, R.id.action_wechat);
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.msg_share_fail_from_server), ShadowToast.getTextOfLatestToast());
        // After a failed upload nothing is handed to the SDK.
        assertEquals(0, WXAPIFactory.SENT.size());
    }

    /** A contact without a name is titled and shared by its primary number, which goes first. */
    @Test
    public void namelessContactUsesItsPrimaryNumber() throws Exception {
        // addContact gives no name and the number ending 08; the extra row adds a work number
        // ending 09 marked primary.
        long id = TestSupport.addContact(cr, null, "13800000008");
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, "13800000009");
        v.put(Phone.TYPE, Phone.TYPE_WORK);
        v.put(Data.IS_PRIMARY, 1);
        cr.insert(Data.CONTENT_URI, v);
        // as ContactsActivity.onItemClick builds it
        Intent intent = new Intent("com.br.syderix.action.CONTACT_CARD_QR");
        intent.setData(Uri.withAppendedPath(RawContacts.CONTENT_URI, String.valueOf(id)));
        ContactCardQRActivity a = start(intent);
        assertEquals("13800000009", a.getSupportActionBar().getTitle().toString());
        AddressBookParsedResult card = decodeCard(bitmap(a, R.id.qr));
        // The primary number comes first even though it was inserted second, and its type reads
        // back as WORK before the first number's CELL.
        assertArrayEquals(new String[]{"13800000009", "13800000008"}, card.getPhoneNumbers());
        assertArrayEquals(new String[]{"WORK", "CELL"}, card.getPhoneTypes());
        share(a, R.id.action_email);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share starts a chooser that wraps the real email intent, whose text puts the number
        // where the name would be and again in the angle brackets.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("13800000009<13800000009>", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void secondPhotoReplacesTheFirstAndAnUnreadableOrMissingPickIsRefused() throws Exception {
        final ContactCardQRActivity a = openCardFromList();
        // The first photo must be stored before the second is picked, so the second one has a row
        // to replace.
        changePhoto(a, TestSupport.png(a, solid(Color.RED), "red"));
        TestSupport.waitUntil(() -> photoRow(lisi) != null);
        changePhoto(a, TestSupport.png(a, solid(Color.BLUE), "blue"));
        // photoRow gives null unless there is exactly one photo row
        TestSupport.waitUntil(() -> photoRow(lisi) != null
                && center(BitmapFactory.decodeByteArray(photoRow(lisi), 0, photoRow(lisi).length)) == Color.BLUE);
        // The QR logo follows the new photo too.
        TestSupport.waitUntil(() -> center(bitmap(a, R.id.qr)) == Color.BLUE);

        File text = new File(a.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        // Resetting the toasts makes the wait below stop only at a toast raised by this pick.
        ShadowToast.reset();
        changePhoto(a, Uri.fromFile(text));
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.msg_can_not_set_photo), ShadowToast.getTextOfLatestToast());
        // A refused pick leaves the stored blue photo as it was.
        assertEquals(Color.BLUE, center(BitmapFactory.decodeByteArray(photoRow(lisi), 0, photoRow(lisi).length)));

        ShadowToast.reset();
        // A URI to a file that does not exist is refused with the same message.
        changePhoto(a, Uri.fromFile(new File(a.getCacheDir(), "gone.png")));
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.msg_can_not_set_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardValueReadsBackWithEveryField() {
        // The name holds a comma and a semicolon and the note holds a newline, all of which the
        // vCard value must escape; setTel repeats the mobile number.
        ContactCard card = ContactCard.Builder.newBuilder().setCardType(ContactCard.CardType.VCARD)
                .setName("Bond, James; 007").addPhone(Phone.TYPE_MOBILE, "555-0107")
                .addPhone(Phone.TYPE_HOME, "555-0108").addPhone(Phone.TYPE_WORK, "555-0109")
                .setTel("555-0107").setEmail("james@mi6.example").setOrg("MI6").setTitle("Agent")
                .setUrl("https://mi6.example/007").setNote("licensed\nto kill")
                .setAddr("85 Albert Embankment, London", "sip:bond@mi6.example").build();
        AddressBookParsedResult r = ContactUtils.parseContactFromVCard(card.getCardValue());
        assertArrayEquals(new String[]{"Bond, James; 007"}, r.getNames());
        // Only the three phone numbers come back, with TYPE_MOBILE read as CELL, so the repeated
        // tel adds no fourth entry.
        assertArrayEquals(new String[]{"555-0107", "555-0108", "555-0109"}, r.getPhoneNumbers());
        assertArrayEquals(new String[]{"CELL", "HOME", "WORK"}, r.getPhoneTypes());
        assertArrayEquals(new String[]{"james@mi6.example"}, r.getEmails());
        assertEquals("MI6", r.getOrg());
        assertEquals("Agent", r.getTitle());
        assertArrayEquals(new String[]{"https://mi6.example/007"}, r.getURLs());
        assertEquals("licensed\nto kill", r.getNote());
        // Both values given to setAddr come back as addresses, in the order they were set.
        assertArrayEquals(new String[]{"85 Albert Embankment, London", "sip:bond@mi6.example"}, r.getAddresses());
    }
}
