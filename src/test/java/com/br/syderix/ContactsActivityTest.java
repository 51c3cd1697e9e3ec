/*
 * Robolectric tests for the contact list screen. Each test fills the contacts provider through
 * TestSupport, starts ContactsActivity and waits for the loader's rows. It then checks row order
 * and section labels, scrolling from the index bar, row photos, live updates after a provider
 * change, the empty message and the intent a tap starts. The helpers read each laid-out row back
 * as "section:name" or as a bare name, and send synthetic touches to the 28-cell index bar. Two
 * tests build ContactOrder, ContactSectionIndexer and ContactPhotoLoader directly, without the
 * activity.
 */
package com.br.syderix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    /**
     * Resolver of the Robolectric application; every fixture contact and photo is written through
     * it, and the activity's loader reads from the same provider.
     */
    private ContentResolver cr;
    /**
     * Raw contact id returned by TestSupport.addPhoneBook. Tests attach a photo to it and expect
     * it in the data of the card intent. It stays 0 until addAll runs.
     */
    private long lisi;

    @Before
    public void setUp() {
        // Registers the contacts provider before the resolver is fetched, so that both the test's
        // inserts and the activity's loader reach it.
        TestSupport.registerContacts();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void addAll() {
        // Every four-row expectation in these tests depends on the fixture this adds, and the
        // returned raw id is kept for later photo and intent checks.
        lisi = TestSupport.addPhoneBook(cr);
    }

    /** Starts the list and waits until the loader's rows are laid out. */
    private ContactsActivity startList(final int rows) throws Exception {
        // setup() drives the activity to resumed, but the loader still delivers its cursor
        // asynchronously, so the next line polls.
        final ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Both conditions are needed. The list becomes visible only once data has arrived, and the
        // child count is the number of laid-out rows, which is 1 on an h120dp window even when
        // more contacts exist.
        TestSupport.waitUntil(() -> list(a).getVisibility() == View.VISIBLE && list(a).getChildCount() == rows);
        return a;
    }

    private static ListView list(ContactsActivity a) {
        return a.findViewById(R.id.list);
    }

    /** name, or name with its section label, of every shown row */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, so on a short window this yields the visible rows and
        // not the adapter's full count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView sec = row.findViewById(R.id.sec);
            String name = ((TextView) row.findViewById(R.id.text)).getText().toString();
            // Example: a row whose section view is visible with "A" and whose name is "Anna" gives
            // "A:Anna"; if the section view is hidden, it gives just "Anna".
            out.add(sec.getVisibility() == View.VISIBLE ? sec.getText() + ":" + name : name);
        }
        return out;
    }

    private void addAllWithRedPhotoFor李四() {
        addAll();
        // Adds a Photo data row for raw contact lisi, so exactly one listed contact has a picture
        // and the others keep the placeholder.
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, lisi);
        photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, redPng());
        cr.insert(ContactsContract.Data.CONTENT_URI, photo);
    }

    private static byte[] redPng() {
        // A 40x40 bitmap filled red is stored as lossless PNG, so the centre pixel read back later
        // is exactly Color.RED.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int rowPhotoColor(ContactsActivity a, int row) {
        Drawable d = ((ImageView) list(a).getChildAt(row).findViewById(R.id.type)).getDrawable();
        // Pixel (20, 20) is the centre of the 40x40 source. A non-bitmap drawable yields 0, which
        // never equals Color.RED, so a wait on this keeps polling until the photo arrives.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(20, 20) : 0;
    }

    /** Touches the middle of the letter cell (0..27) of the index bar, at its laid-out size. */
    private static void touch(View v, int action, int cell) {
        // Cell centres are spaced by a 28th of the height. Example: with a height of 280, cell 3
        // is at y = 280 * 3.5 / 28 = 35 and cell 27 is at 275.
        float y = v.getHeight() * (cell + 0.5f) / 28;
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled only after dispatch has finished with it.
        e.recycle();
    }

    @Test
    public void listsContactsWithNumberInAppOrderWithSectionLabels() throws Exception {
        addAll();
        ContactsActivity a = startList(4);
        // Only contacts with a number are listed. The digit-led name comes first under "#", and
        // each of the others is labelled by its initial letter.
        assertEquals(Arrays.asList("#:007 Bond", "A:Anna", "L:李四", "Z:张三"), rows(list(a)));
    }

    /** A window so low that one row fills the list, so the list can scroll to any row. */
    @Test
    @Config(qualifiers = "h120dp")
    public void touchingZOnIndexBarScrollsTo张三() throws Exception {
        addAll();
        // On an h120dp window one row fills the list, so the list has room to scroll to any
        // position.
        ContactsActivity a = startList(1);
        ListView list = list(a);
        View bar = a.findViewById(R.id.bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A zero height would put every touch at y = 0, so every cell would hit the first letter.
        assertTrue(bar.getHeight() > 0);
        touch(bar, MotionEvent.ACTION_DOWN, 27);  // "Z", the last of 28 letters
        touch(bar, MotionEvent.ACTION_UP, 27);
        // The scroll caused by the touch is posted to the main looper, so it must run before the
        // position is read.
        ShadowLooper.idleMainLooper();
        // Position 3 is the fourth row in the order #, A, L, Z.
        assertEquals(3, list.getFirstVisiblePosition());
        assertEquals(Arrays.asList("Z:张三"), rows(list).subList(0, 1));
        touch(bar, MotionEvent.ACTION_DOWN, 3);  // "B" is no section: the list stays
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getFirstVisiblePosition());
    }

    /** Latin names sort among pinyin ones whatever their case; other characters get "*". */
    @Test
    @Config(qualifiers = "h120dp")
    public void sectionsFollowLetterOrderAndEveryIndexLetterFindsItsSection() throws Exception {
        addAll();
        TestSupport.addContact(cr, "Zoe", "555-0111");
        TestSupport.addContact(cr, "@Home", "555-0112");
        ContactsActivity a = startList(1);
        ListView list = list(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getItemAtPosition covers every adapter item, not only laid-out ones; column 1 of the
            // cursor holds the display name.
            names.add(((Cursor) list.getItemAtPosition(i)).getString(1));
        }
        assertEquals(Arrays.asList("@Home", "007 Bond", "Anna", "李四", "张三", "Zoe"), names);
        // Only letters that actually have contacts appear as sections, with "*" before "#" and
        // then the letters.
        assertArrayEquals(new Object[]{"*", "#", "A", "L", "Z"}, ((SectionIndexer) list.getAdapter()).getSections());
        View bar = a.findViewById(R.id.bar);
        // Each pair is a bar cell and the expected first visible row. Cell 0 is "*" and cell 1 is
        // "#", and letters start at cell 2, so L is 2 + 11 = 13 and Z is 2 + 25 = 27. Z maps to
        // row 4, the first row of its section, not to "Zoe" at row 5. Because the cells are
        // visited out of order, the list must scroll backwards as well as forwards.
        int[][] cellToRow = {{13, 3}, {1, 1}, {0, 0}, {27, 4}, {2, 2}};  // L, #, *, Z, A
        for (int[] c : cellToRow) {
            // Only ACTION_MOVE is sent, so the bar has to react to a move without a preceding down
            // event.
            touch(bar, MotionEvent.ACTION_MOVE, c[0]);
            ShadowLooper.idleMainLooper();
            assertEquals("cell " + c[0], c[1], list.getFirstVisiblePosition());
        }
    }

    @Test
    public void rowsShowContactPhotosAndFollowProviderChanges() throws Exception {
        addAllWithRedPhotoFor李四();
        final ContactsActivity a = startList(4);
        // Row 2 holds the lisi contact. Its photo loads off the main thread, so the test polls
        // until the red centre shows.
        TestSupport.waitUntil(() -> rowPhotoColor(a, 2) == Color.RED);
        Drawable other = ((ImageView) list(a).getChildAt(1).findViewById(R.id.type)).getDrawable();
        // Row 1 has no photo, so it keeps the drawable built from R.drawable.contact.
        assertEquals(R.drawable.contact, shadowOf(other).getCreatedFromResId());
        TestSupport.addContact(cr, "Bob", "555-0113");
        // The count reaching 5 without restarting the activity shows that the loader re-queried
        // after the provider changed.
        TestSupport.waitUntil(() -> list(a).getCount() == 5);
        assertEquals(Arrays.asList("#:007 Bond", "A:Anna", "B:Bob", "L:李四", "Z:张三"), rows(list(a)).subList(0, 5));
    }

    @Test
    public void showsNoContactsMessageWhenNoneHasANumber() throws Exception {
        // Creates a contact without a phone number, which the list excludes, so the list has no
        // rows to show.
        TestSupport.addContact(cr, "No Number");
        // startList is not used because the list never becomes visible here.
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        final TextView empty = a.findViewById(R.id.empty_msg);
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.activity_contacts_error_no_contacts), empty.getText().toString());
        // With no rows, the list, the index bar and the progress view are all hidden and only the
        // message stays.
        assertEquals(View.GONE, list(a).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void tappingAContactStartsItsCard() throws Exception {
        addAll();
        ContactsActivity a = startList(4);
        ListView list = list(a);
        // Row 2 is the lisi contact in the four-row order, so the card must open for that raw id.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.br.syderix.action.CONTACT_CARD_QR", started.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, String.valueOf(lisi)), started.getData());
        // Resolving through the package manager checks that the manifest maps the custom action to
        // ContactCardQRActivity.
        ResolveInfo info = a.getPackageManager().resolveActivity(started, 0);
        assertNotNull(info);
        assertEquals(ContactCardQRActivity.class.getName(), info.activityInfo.name);
    }

    /** The loader's cursor stays open, nameless contacts go under "*", and empty sections are skipped. */
    @Test
    public void orderKeepsTheLoadersCursorAndSectionsHoldTheirRows() {
        // Rows follow ContactOrder.PROJECTION, with the id first and the name in the second
        // column.
        MatrixCursor loaded = new MatrixCursor(ContactOrder.PROJECTION);
        loaded.addRow(new Object[]{1, "Bob", "1", null});
        loaded.addRow(new Object[]{2, null, "2", null});
        loaded.addRow(new Object[]{3, "", "3", null});
        ContactOrder order = new ContactOrder(loaded, false);
        // ContactOrder must not close the cursor it was given, because the loader still owns it.
        assertFalse(loaded.isClosed());
        assertArrayEquals(new String[]{"*", "B"}, order.getSection());
        // Both the null name and the empty name fall under "*", which sorts first. The arrays hold
        // one row count per section: 2 under "*" and 1 under "B".
        assertArrayEquals(new int[]{2, 1}, order.getPos());

        // Counts 3, 0 and 2 put rows 0 to 2 in A, nothing in B and rows 3 to 4 in C. Position 3
        // therefore maps to section 2 and position 2 to section 0, so the empty B is skipped.
        SectionIndexer indexer = new ContactSectionIndexer(new String[]{"A", "B", "C"}, new int[]{3, 0, 2});
        assertEquals(2, indexer.getSectionForPosition(3));
        assertEquals(0, indexer.getSectionForPosition(2));
    }

    /** A row reused for another contact while the first photo loads never shows that photo. */
    @Test
    public void aPhotoArrivingForAReusedRowIsDropped() throws Exception {
        addAllWithRedPhotoFor李四();
        ContactPhotoLoader loader = new ContactPhotoLoader(RuntimeEnvironment.getApplication(), R.drawable.contact);
        loader.start();
        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        // Drains whatever is already queued on the main looper, so the wait below only ends when
        // the photo hand-over is posted.
        ShadowLooper.idleMainLooper();
        loader.schedule(row, lisi);
        long end = System.currentTimeMillis() + 10000;
        // Polls with real time, for up to 10 seconds, until a task appears on the main looper,
        // meaning the loaded photo is queued but not yet applied.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);  // until 李四's photo is handed over
        }
        // Rebinds the same view to a different id before the queued photo task runs, as happens
        // when a list row is recycled.
        loader.schedule(row, lisi + 100);
        // Runs exactly the one queued photo task, which must notice that the view now wants
        // another contact.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(R.drawable.contact, shadowOf(row.getDrawable()).getCreatedFromResId());
        assertNotNull(row.getTag());
        loader.stop();
    }
}
