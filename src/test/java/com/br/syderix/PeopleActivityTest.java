/*
 * Tests the contact result screen by building it from the same intent the capture code sends for a
 * type 3 record, via TextableActivityTest.resultIntent, then reading the rendered list and the
 * intents the screen starts. open() gives every test a laid-out screen. row() and text() pull a
 * list row and its labels out of the RecyclerView. Each later check calls getNextStartedActivity,
 * which takes intents from a queue, so every click's intent must be read before the next click.
 */
package com.br.syderix;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact result screen, started with the intent CaptureUtils sends for a type 3 record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PeopleActivityTest {

    /**
     * A card with two typed numbers, a work email, a URL and an organization, which gives five
     * detail rows in a fixed order; the tests address rows by position, so reordering these lines
     * changes which row each test clicks.
     */
    static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nFN:John Doe\n"
            + "TEL;TYPE=CELL:+8613800000001\nTEL;TYPE=WORK:+861088888888\n"
            + "EMAIL;TYPE=WORK:john@example.com\nURL:http://example.com\nORG:Acme\nEND:VCARD";

    private static PeopleActivity open(String content) {
        // Id -1 means the screen is not tied to a stored record; setup() drives the activity
        // through create, start and resume so its views exist.
        PeopleActivity a = Robolectric.buildActivity(PeopleActivity.class,
                TextableActivityTest.resultIntent(content, 3, -1L)).setup().get();
        // Runs any work the screen posted to the main looper during setup, so the list is filled
        // before assertions read it.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static View row(PeopleActivity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        // Returns null if the adapter position has no bound view holder, so positions must fit
        // inside the tall qualifier window set on the class.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp-xxhdpi")
    public void listsTheFieldsAddsToContactsAndEmails() {
        PeopleActivity a = open(VCARD);
        assertEquals("John Doe", a.getTitle().toString());
        Toolbar bar = (Toolbar) a.findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) { // the title, shown in full
                assertEquals(0, ((TextView) bar.getChildAt(i)).getLayout().getEllipsisCount(0));
            }
        }
        // Each pair is the expected primary text and the secondary label, in adapter order
        // starting from position 1.
        String[][] rows = {
                {"+8613800000001", a.getString(R.string.activity_people_phone_type_mobile)},
                {"+861088888888", a.getString(R.string.activity_people_phone_type_work)},
                {"john@example.com", a.getString(R.string.activity_people_email_type_work)},
                {"http://example.com", a.getString(R.string.activity_people_website)},
                {"Acme", a.getString(R.string.activity_people_org)}};
        // Five field rows plus one extra item at position 0 gives an item count of 6.
        assertEquals(rows.length + 1, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            // Offset by one because position 0 is the extra item, so rows[0] sits at adapter
            // position 1.
            View row = row(a, i + 1);
            assertEquals(rows[i][0], text(row, R.id.primary));
            assertEquals(rows[i][1], text(row, R.id.seconday));
        }

        a.findViewById(R.id.btn_add_to_contact).performClick();
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Insert.ACTION, insert.getAction());
        assertEquals("John Doe", insert.getStringExtra(Insert.NAME));
        assertEquals("+8613800000001", insert.getStringExtra(Insert.PHONE));
        // The CELL and WORK vCard types must map to the contacts provider's mobile and work phone
        // types; -1 as the default makes a missing extra fail.
        assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(Insert.PHONE_TYPE, -1));
        assertEquals("+861088888888", insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals(Phone.TYPE_WORK, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, -1));
        assertEquals("john@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals(Email.TYPE_WORK, insert.getIntExtra(Insert.EMAIL_TYPE, -1));
        ArrayList<ContentValues> data = insert.getParcelableArrayListExtra(Insert.DATA);
        // Fields with no dedicated Insert extra travel in the DATA list: the website first, then
        // the organization, so exactly two entries.
        assertEquals(2, data.size());
        assertEquals(Website.CONTENT_ITEM_TYPE, data.get(0).getAsString("mimetype"));
        assertEquals("http://example.com", data.get(0).getAsString(Website.URL));
        assertEquals(Organization.CONTENT_ITEM_TYPE, data.get(1).getAsString("mimetype"));
        assertEquals("Acme", data.get(1).getAsString(Organization.COMPANY));

        // Position 3 is rows[2], the email row.
        row(a, 3).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real email intent in EXTRA_INTENT, so the recipient is read from
        // the inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"john@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Phone rows call, website rows open the result screen, other rows do nothing. */
    @Test
    public void rowsActByKind() {
        PeopleActivity a = open(VCARD);
        // Position 1 is the first phone number, the mobile one.
        row(a, 1).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+8613800000001", call.getDataString());

        // Position 4 is the website row; it opens BrowserActivity with the URL and type 1 instead
        // of an external browser.
        row(a, 4).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://example.com", page.getStringExtra("url"));
        assertEquals(1, page.getIntExtra("type", -1));

        row(a, 5).performClick();
        // The organization row at position 5 starts nothing; earlier intents were already taken
        // from the queue, so null proves this click added none.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cardWithoutANameIsTitledByItsNumber() {
        String card = "BEGIN:VCARD\nVERSION:3.0\nTEL:+8613800000002\nEND:VCARD";
        // Confirms that a card holding only a TEL line is still classified as type 3, so it
        // reaches this screen.
        assertEquals(3, QRUtils.typeof(card));
        PeopleActivity a = open(card);
        // With no N or FN line the title falls back to the phone number.
        assertEquals("+8613800000002", a.getTitle().toString());
        assertEquals("+8613800000002", text(row(a, 1), R.id.primary));
    }

    /** Rows keep the list's width when the list lays them out again. */
    @Test
    public void rowsKeepTheListsWidthWhenLaidOutAgain() {
        PeopleActivity a = open(VCARD);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        // Marks the list as needing layout; the explicit measure and layout that follow run that
        // second pass at once at the same size.
        list.invalidateItemDecorations();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The row must still span the list's full width after being laid out again.
        assertEquals(list.getWidth(), row(a, 1).getWidth());
    }

    /** Add to contacts works for a card with neither name nor number, and does nothing without a card. */
    @Test
    public void addToContactsWithoutANameOrWithoutACard() {
        // A card holding only an email gives neither a name nor a number, yet the insert intent is
        // still sent with the email.
        PeopleActivity a = open("BEGIN:VCARD\nVERSION:3.0\nEMAIL:ann@example.com\nEND:VCARD");
        a.findViewById(R.id.btn_add_to_contact).performClick();
        assertEquals("ann@example.com", shadowOf(a).getNextStartedActivity().getStringExtra(Insert.EMAIL));

        PeopleActivity invalid = open("not a card");
        invalid.findViewById(R.id.btn_add_to_contact).performClick();
        // Both the button and the options menu item are tried, and neither starts an activity for
        // text that is not a card.
        shadowOf(invalid).clickMenuItem(R.id.action_add_contact);
        assertNull(shadowOf(invalid).getNextStartedActivity());
    }
}
