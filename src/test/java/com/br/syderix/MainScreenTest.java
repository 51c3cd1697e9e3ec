/*
 * Drives CaptureActivity the way the launcher starts it and checks what the user sees and what
 * ends up in the history provider. Camera scanning is simulated by feeding NV21 frames that are
 * built from a QR bitmap into the activity's camera preview callback. Picture scanning is
 * simulated by answering the picker intent with a PNG URI. Rows are seeded through RecordManager
 * and then read back through the content provider. Decoding runs off the main thread, so the tests
 * poll with TestSupport.waitUntil, and they idle the main looper where a result must be posted
 * before the next assertion.
 */
package com.br.syderix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.br.syderix.content.Record;
import com.br.syderix.content.RecordManager;
import com.br.syderix.content.TransContract;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, started as the launcher starts it: camera scan, scan from a picture, history,
 * delete, first-run guide and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static Intent launcher() {
        // An ACTION_MAIN intent with the LAUNCHER category, aimed explicitly at CaptureActivity,
        // just as a home screen would start it.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CaptureActivity.class);
    }

    private static CaptureActivity start() {
        // setup() takes the activity through create, start, resume and showing its window, so
        // menus and views are ready for use.
        return Robolectric.buildActivity(CaptureActivity.class, launcher()).setup().get();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts rows into the history through the app's provider; times are minutes ago. */
    private static void history(Object... typeContentMinutes) {
        long now = System.currentTimeMillis();
        // Arguments come in triples of type, content and minutes ago; integer division drops any
        // incomplete trailing triple.
        Record[] records = new Record[typeContentMinutes.length / 3];
        for (int i = 0; i < records.length; i++) {
            // For example, the triple (0, "old note", 120) gives a time of now minus 7,200,000 ms;
            // the same time is passed for both time arguments.
            long t = now - 60000L * (Integer) typeContentMinutes[3 * i + 2];
            records[i] = new Record((Integer) typeContentMinutes[3 * i], (String) typeContentMinutes[3 * i + 1], "", t, t);
        }
        // The insert must report every record as written, or the test fails before the activity
        // starts.
        assertEquals(records.length, RecordManager.insertRecord(app(), records));
    }

    private static Cursor rows() {
        // Queries the whole table with no projection, selection or sort order; column 0 is read as
        // the row id by the tests.
        return app().getContentResolver().query(TransContract.Record.CONTENT_URI, null, null, null, null);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    private static Camera camera(CaptureActivity activity) {
        // Reads the activity's private camera field by reflection; the tests treat null as a
        // closed preview.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    /** An NV21 preview frame of the camera's preview size holding a QR of the text (null: blank). */
    private static byte[] frame(Camera camera, String text) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter
        // resolution, so the frame is w*h*3/2 bytes; for 640×480 that is 460,800.
        byte[] frame = new byte[w * h * 3 / 2];
        // Filling with 128 leaves every chroma byte neutral, so only the luma plane written below
        // carries the picture.
        Arrays.fill(frame, (byte) 128);
        Bitmap qr = text == null ? null : QRUtils.create(text, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The luma comes from the low byte (blue) of the QR pixel, which for a
                // black-and-white code is its grey level; a null text gives an all-white frame
                // with no code in it.
                frame[y * w + x] = (byte) (qr == null ? 255 : qr.getPixel(x, y) & 0xff);
            }
        }
        return frame;
    }

    private static Intent waitStarted(Activity activity) throws Exception {
        // peek leaves the intent queued until it appears; get then takes it, so a later check for
        // a started activity does not see it again.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of the requested type, or null when none is
        // attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static Intent answerGallery(CaptureActivity activity, Bitmap picture, String name) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_scan_from_file);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker must also be the next plain started activity, and it must be the very same
        // Intent object.
        assertSame(pick.intent, shadowOf(activity).getNextStartedActivity());
        assertEquals("image/*", pick.intent.getType());
        // The PNG URI from TestSupport stands as the picked picture, and receiveResult delivers it
        // with RESULT_OK to the activity's result handling.
        Intent answer = new Intent().setData(TestSupport.png(activity, picture, name));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, answer);
        return answer;
    }

    @Test
    public void cameraScanOfTextBeepsSavesAndOpensTextScreen() throws Exception {
        CaptureActivity activity = start();
        TextView empty = (TextView) activity.findViewById(R.id.empty_msg);
        // With no history, the empty message is shown, and tapping it opens the preview.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app().getString(R.string.msg_scan_list_empty), empty.getText().toString());
        empty.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());
        Camera camera = camera(activity);
        // The count of played tones is taken first, because the beep check below compares against
        // it rather than against zero.
        int tones = ShadowToneGenerator.getPlayedTones().size();

        // Hands the fake frame to the preview callback; decoding finishes off the main thread, so
        // the started intent is polled for.
        shadowOf(camera).invokePreviewCallback(frame(camera, "hello world"));
        Intent started = waitStarted(activity);

        assertEquals(TextableActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("hello world", started.getStringExtra("text"));
        // Type 0 is what the activity gives to plain text, both in the extra and in the saved row.
        assertEquals(0, started.getIntExtra("type", -1));
        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("hello world", c.getString(TransContract.Record.ColumnIndex.CONTENT));
        assertEquals(0, c.getInt(TransContract.Record.ColumnIndex.TYPE));
        // The id extra must be the new row's id, so the result screen refers to the row just
        // inserted.
        assertEquals(c.getLong(0), started.getLongExtra("id", -1));
        c.close();
        // beep and vibration
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(tones).type());
        assertEquals(200L, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // preview closed, the new row is listed
        assertNull(camera(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
        // The list refreshes asynchronously, so the test waits until it shows the new row.
        TestSupport.waitUntil(() -> list(activity).getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void cameraBlankFrameKeepsScanningThenUrlOpensBrowser() throws Exception {
        CaptureActivity activity = start();
        activity.findViewById(R.id.empty_msg).performClick();
        Camera camera = camera(activity);

        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // A null decode-task field marks the end of decoding; idling the looper then runs anything
        // it posted, so the checks that follow are not racing it.
        TestSupport.waitUntil(() -> ReflectionHelpers.getField(activity, "mDecodeTask") == null);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A frame with no code keeps the same camera open and saves nothing.
        assertSame(camera, camera(activity));
        assertEquals(0, rows().getCount());

        shadowOf(camera).invokePreviewCallback(frame(camera, "http://www.example.com/page"));
        Intent started = waitStarted(activity);
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.example.com/page", started.getStringExtra("url"));
        // A web address is saved as type 1 and opened in BrowserActivity rather than in the text
        // screen.
        assertEquals(1, started.getIntExtra("type", -1));
        assertTrue(started.getLongExtra("id", -1) > 0);
        TestSupport.waitUntil(() -> list(activity).getCount() == 1);
    }

    @Test
    public void backWhileScanningClosesPreviewThenLeaves() {
        CaptureActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        Camera camera = camera(activity);
        assertNotNull(camera);
        // The first back press closes only the preview and the activity stays open; the second
        // press below finishes it.
        activity.onBackPressed();
        assertNull(camera(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.preview).getVisibility());
        assertFalse(activity.isFinishing());
        // a frame arriving after the preview closed is ignored
        shadowOf(camera).invokePreviewCallback(frame(camera, "late"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanFromPictureOfPhoneOpensResultAndSaves() throws Exception {
        CaptureActivity activity = start();
        answerGallery(activity, TestSupport.qr("tel:+8613800000000"), "tel");
        Intent started = waitStarted(activity);
        assertEquals(TextableActivity.class.getName(), started.getComponent().getClassName());
        // Type 2 is what a "tel:" code is given here, and the full text, prefix included, is
        // passed on.
        assertEquals(2, started.getIntExtra("type", -1));
        assertEquals("tel:+8613800000000", started.getStringExtra("text"));
        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(TransContract.Record.ColumnIndex.TYPE));
        c.close();
        TestSupport.waitUntil(() -> list(activity).getCount() == 1);
        // The loading dialog shown during picture decoding must be gone once the result has been
        // handled.
        assertNull(fragment(activity, LoadingDialogFragment.class));
    }

    @Test
    public void scanFromPictureWithoutCodeToastsFailure() throws Exception {
        CaptureActivity activity = start();
        // A plain white 300×300 picture has no code, so the failure toast is expected and no row
        // is saved.
        Bitmap white = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        answerGallery(activity, white, "white");
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.msg_scan_gallery_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanFromPictureWithTwoCodesSavesBothWithoutOpening() throws Exception {
        CaptureActivity activity = start();
        Bitmap two = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888);
        two.eraseColor(Color.WHITE);
        android.graphics.Canvas canvas = new android.graphics.Canvas(two);
        canvas.drawBitmap(TestSupport.qr("first"), 0, 0, null);
        // Two codes are drawn side by side, at x=0 and x=500, on a 900×400 white canvas.
        canvas.drawBitmap(TestSupport.qr("second"), 500, 0, null);
        answerGallery(activity, two, "two");
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.msg_scan_gallery_complete), ShadowToast.getTextOfLatestToast());
        // When a picture holds more than one code, every code is saved, a completion toast
        // appears, and no result screen opens.
        assertEquals(2, rows().getCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSupport.waitUntil(() -> list(activity).getCount() == 2);
    }

    @Test
    public void cancelledPickerDoesNothing() {
        CaptureActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_scan_from_file);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick with no data must leave no toast, no loading dialog and no row.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        assertNull(fragment(activity, LoadingDialogFragment.class));
        assertEquals(0, rows().getCount());
    }

    @Test
    public void historyListsNewestFirstAndOpensRowWithId() throws Exception {
        // Seeded 120, 60 and 1 minutes ago, so newest first the list order is tel, URL, then note,
        // which is why the arrays below start with the tel entries.
        history(0, "old note", 120, 1, "http://www.example.com/", 60, 2, "tel:+8613800000000", 1);
        CaptureActivity activity = start();
        ListView list = list(activity);
        TestSupport.waitUntil(() -> list.getCount() == 3);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_msg).getVisibility());

        String[] types = {app().getString(R.string.record_type_tel),
                app().getString(R.string.record_type_http_url), app().getString(R.string.record_type_text)};
        int[] icons = {R.drawable.type_tel, R.drawable.type_url, R.drawable.type_text};
        for (int i = 0; i < 3; i++) {
            // Passing a null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(types[i], ((TextView) row.findViewById(R.id.text_type)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
            assertTrue(((TextView) row.findViewById(R.id.time)).getText().length() > 0);
        }
        View tel = list.getAdapter().getView(0, null, list);
        TextView telText = (TextView) tel.findViewById(R.id.text);
        // The tel row shows the number without its "tel:" prefix, and in the primary colour, while
        // the plain-text row below uses the normal text colour.
        assertEquals("+8613800000000", telText.getText().toString());
        assertEquals(app().getResources().getColor(R.color.colorPrimary), telText.getCurrentTextColor());
        TextView noteText = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.text);
        assertEquals("old note", noteText.getText().toString());
        assertEquals(app().getResources().getColor(R.color.colorTextPrimary), noteText.getCurrentTextColor());

        // Position 1 is the URL row; clicking it must open BrowserActivity with that row's id.
        long id = list.getItemIdAtPosition(1);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, id);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.example.com/", started.getStringExtra("url"));
        assertEquals(id, started.getLongExtra("id", -1));
    }

    @Test
    public void urlRowShowsItsPageTitleOnceKnown() throws Exception {
        history(1, "http://www.example.com/", 5);
        Cursor c = rows();
        c.moveToFirst();
        // Stores a title as the row's hint; the list must then show the hint instead of the URL.
        TransContract.Record.updateRecordHint(app(), c.getLong(0), "Example Domain");
        c.close();
        CaptureActivity activity = start();
        ListView list = list(activity);
        TestSupport.waitUntil(() -> list.getCount() == 1);
        TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        assertEquals("Example Domain", text.getText().toString());
    }

    private static void longPressDelete(CaptureActivity activity, int button) throws Exception {
        ListView list = list(activity);
        // Calls the long-click listener directly for position 0, which is the newest row, as if
        // the user had long-pressed it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0,
                list.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        ContextMenuDialogFragment menu = fragment(activity, ContextMenuDialogFragment.class);
        assertNotNull(menu);
        ListView items = (ListView) menu.getDialog().findViewById(R.id.list);
        // The delete entry must be the first item of the context menu; that item is clicked, and
        // then the given button is pressed on the confirmation dialog.
        assertEquals(app().getString(R.string.action_delete), ((ContextMenuInterface.MenuItemData) items.getAdapter().getItem(0)).label);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressDeleteConfirmedRemovesRow() throws Exception {
        // The row from 1 minute ago is newest and so sits at position 0, which makes "delete me"
        // the row that longPressDelete targets.
        history(0, "keep me", 10, 0, "delete me", 1);
        CaptureActivity activity = start();
        TestSupport.waitUntil(() -> list(activity).getCount() == 2);
        longPressDelete(activity, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.msg_delete_history_complete), ShadowToast.getTextOfLatestToast());
        TestSupport.waitUntil(() -> list(activity).getCount() == 1);
        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("keep me", c.getString(TransContract.Record.ColumnIndex.CONTENT));
        c.close();
    }

    /** A menu whose items came as an array still takes the delete item added after them. */
    @Test
    public void contextMenuFromAnArrayTakesAnotherItem() {
        // There are no assertions: the test passes as long as adding an item after setMenuData
        // with an array throws nothing.
        ContextMenuDialogFragment menu = new ContextMenuDialogFragment();
        menu.setMenuData(new ContextMenuInterface.MenuItemData[]{new ContextMenuInterface.MenuItemData("Copy", 1)});
        menu.addMenuData(app().getString(R.string.action_delete), 2);
    }

    @Test
    public void longPressDeleteCancelledKeepsRow() throws Exception {
        history(0, "keep me", 1);
        CaptureActivity activity = start();
        TestSupport.waitUntil(() -> list(activity).getCount() == 1);
        longPressDelete(activity, DialogInterface.BUTTON_NEGATIVE);
        ShadowLooper.idleMainLooper();
        // Pressing the negative button must leave both the provider and the list unchanged, with
        // no toast.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, rows().getCount());
        assertEquals(1, list(activity).getCount());
    }

    @Test
    public void guideShowsOnFirstStartOnly() {
        ActivityController<CaptureActivity> first = Robolectric.buildActivity(CaptureActivity.class, launcher()).setup();
        GuideDialogFragment guide = fragment(first.get(), GuideDialogFragment.class);
        assertNotNull(guide);
        AlertDialog dialog = (AlertDialog) guide.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The first instance is destroyed completely, so the second start below only sees whatever
        // state the accepted guide left behind.
        first.pause().stop().destroy();

        CaptureActivity second = start();
        ShadowLooper.idleMainLooper();
        // A second start after the guide was accepted must not show it again.
        assertNull(fragment(second, GuideDialogFragment.class));
    }

    @Test
    public void menuOpensContactsAndComposer() {
        CaptureActivity activity = start();
        // Each menu item starts its own screen; getNextStartedActivity takes the intents in order.
        shadowOf(activity).clickMenuItem(R.id.action_contacts);
        assertEquals(ContactsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_compose);
        assertEquals(GeneratingTextableActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
