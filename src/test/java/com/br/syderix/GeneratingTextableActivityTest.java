/*
 * Tests the compose screen that turns typed text into a QR code. setUp opens it with the exact
 * intent ContactUtils.startComposeActivity sends, and empties the public Downloads directory so
 * saved files can be counted. Text changes are debounced: the main looper must advance 300 ms of
 * virtual time after the last change before generation starts. The image then arrives
 * asynchronously and enables Save, which type() and most tests wait on. Results are checked by
 * decoding with QRUtils and by a pixel comparison with QRUtils.create, where a logo may change
 * only the centre. The RealMediaBitmap shadow lets picked pictures be read for real.
 */
package com.br.syderix;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.Result;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeneratingTextableActivityTest.RealMediaBitmap.class)
public class GeneratingTextableActivityTest {

    /**
     * 30 characters, well under the 300-character limit the length tests probe.
     */
    private static final String TEXT = "Meet me at the north gate at 7";

    private GeneratingTextableActivity activity;
    private EditText text;
    private ImageView qr;
    private Button save;
    private Button share;
    private File downloads;

    @Before
    public void setUp() {
        WXAPIFactory.SENT.clear();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs(); // present on every device
        // Leaves the directory empty, so the save tests can expect exactly one file and take it as
        // files[0].
        for (File old : downloads.listFiles()) old.delete();
        // opened the way the main screen's menu opens it
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ContactUtils.startComposeActivity(main);
        // The intent the compose start sends is replayed into a freshly built
        // GeneratingTextableActivity. Any for-result starts from main are drained by the loop
        // below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        activity = Robolectric.buildActivity(GeneratingTextableActivity.class, intent).setup().get();
        text = activity.findViewById(R.id.text);
        qr = activity.findViewById(R.id.qr);
        save = activity.findViewById(R.id.btn_save);
        share = activity.findViewById(R.id.btn_share);
    }

    @Test
    public void typingShowsQrWithLogoAfterPauseAndEnablesActions() throws Exception {
        // The logo menu item stays disabled until a code has been shown.
        assertFalse(logoItemEnabled());
        text.setText("Meet me");
        // Timing example: 200 ms after "Meet me", the text changes and the pause restarts. After
        // 299 ms more (499 ms since the first change) nothing is drawn, and 1 ms later the 300 ms
        // pause is complete.
        idle(200);
        text.setText(TEXT); // typing again within the pause restarts it
        idle(299);
        assertNull(qr.getDrawable());
        assertFalse(save.isEnabled());
        idle(1);
        // Generation runs off the main thread, so the test polls for Save to be enabled.
        TestSupport.waitUntil(save::isEnabled);

        Bitmap shown = shownBitmap();
        assertEquals(TEXT, decodeOne(shown));
        assertLogoInCentre(shown, TEXT);
        assertTrue(share.isEnabled());
        assertTrue(logoItemEnabled());
    }

    @Test
    public void emptyOrTooLongTextClearsImageAndDisablesActions() throws Exception {
        type(TEXT);
        // 301 characters is one over the limit; the 300-character test below shows that the limit
        // itself passes.
        text.setText(repeat('x', 301));
        // The toast is checked immediately, without idling, so the length check runs as soon as
        // the text changes.
        assertEquals(activity.getString(R.string.msg_less_words_pls), ShadowToast.getTextOfLatestToast());
        assertCleared();
        // Advancing 1 s of virtual time shows that no delayed generation was queued for the
        // rejected text.
        idle(1000); // nothing was scheduled
        assertCleared();

        type(TEXT);
        // Whitespace-only text counts as empty and clears the code.
        text.setText("   ");
        assertCleared();
    }

    @Test
    public void lengthLimitCountsTrimmedText() throws Exception {
        String longest = repeat('y', 300);
        // Trimmed, this is exactly 300 characters, so no toast appears and the code holds the
        // trimmed text.
        type("  " + longest + "\n");
        assertNull(ShadowToast.getLatestToast());
        assertEquals(longest, decodeOne(shownBitmap()));
    }

    @Test
    public void saveWritesJpegIntoDownloads() throws Exception {
        type(TEXT);
        save.performClick();
        // The save runs off the main thread, and its toast marks the end.
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);

        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        File saved = files[0];
        assertTrue(saved.getName().endsWith(".jpg"));
        // The message contains the saved file's absolute path.
        assertEquals(activity.getString(R.string.msg_disk_save_complete, saved.getAbsoluteFile()),
                ShadowToast.getTextOfLatestToast());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, which is enough to get the MIME type.
        BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(TEXT, decodeOne(BitmapFactory.decodeFile(saved.getPath())));
        // The loading dialog, found by the tag built with L.toLogTag, must be gone once the save
        // is done.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(L.toLogTag(LoadingDialogFragment.class)));
    }

    @Test
    public void shareEmailSavesImageThenAttachesItToChooser() throws Exception {
        type(TEXT);
        clickShareItem(R.id.action_email);
        ShadowActivity sa = shadowOf(activity);
        // The chooser starts only after the image has been saved, so the test polls for it.
        TestSupport.waitUntil(() -> sa.peekNextStartedActivity() != null);

        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(TEXT, email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.msg_from_superbarcode_email_title),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        File saved = downloads.listFiles()[0];
        // The attached stream is the file just written to Downloads.
        assertEquals(Uri.fromFile(saved), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(TEXT, decodeOne(BitmapFactory.decodeFile(saved.getPath())));
        // A save made for sharing shows no toast.
        assertNull(ShadowToast.getLatestToast()); // a share save shows no "saved" toast
    }

    @Test
    public void shareWeChatSendsImageToChatOrMoments() throws Exception {
        type(TEXT);
        clickShareItem(R.id.action_wechat);
        TestSupport.waitUntil(() -> WXAPIFactory.SENT.size() == 1);
        clickShareItem(R.id.action_wechat_moment);
        TestSupport.waitUntil(() -> WXAPIFactory.SENT.size() == 2);

        // The first click sends to chat and the second to moments, in click order.
        assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.SENT.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.SENT.get(1).scene);
        for (SendMessageToWX.Req req : WXAPIFactory.SENT) {
            byte[] png = ((WXImageObject) req.message.mediaObject).imageData;
            assertEquals(TEXT, decodeOne(BitmapFactory.decodeByteArray(png, 0, png.length)));
            assertNotNull(req.message.thumbData);
        }
        assertNull(ShadowToast.getLatestToast());

        // once a share is done, a plain save toasts again
        save.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        // Only a prefix is compared, built from the Downloads directory, because the message names
        // the saved file inside that directory.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                activity.getString(R.string.msg_disk_save_complete, downloads.getPath())));
    }

    @Test
    @Config(qualifiers = "w360dp")
    public void shareSheetHidesCopyAndKeepsLabelsOnOneLine() throws Exception {
        type(TEXT);
        share.performClick();
        idle(0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Copy, which the result screens offer, is hidden on this screen.
        assertEquals(View.GONE, sheet.findViewById(R.id.action_copy).getVisibility());
        for (int shown : new int[]{R.id.action_wechat, R.id.action_wechat_moment, R.id.action_email}) {
            assertEquals(View.VISIBLE, sheet.findViewById(shown).getVisibility());
            assertEquals(1, ((Button) sheet.findViewById(shown)).getLineCount());
        }
    }

    @Test
    public void pickedPictureBecomesTheLogo() throws Exception {
        type(TEXT);
        shadowOf(activity).clickMenuItem(R.id.action_new_logo);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Writes the red bitmap as a PNG and returns its Uri as the picked result.
        Uri picked = TestSupport.png(activity, red, "logo");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.waitUntil(save::isEnabled);

        Bitmap shown = shownBitmap();
        // The centre pixel of the shown code is red, so the picked picture is drawn in the middle.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertLogoInCentre(shown, TEXT);
        assertEquals(TEXT, decodeOne(shown));
    }

    @Test
    public void tappingCodeAsksThenOpensGallery_unreadablePictureKeepsPlainCode() throws Exception {
        type(TEXT);
        qr.performClick();
        // This prompt is a framework AlertDialog, unlike the support one in DetailActivityTest.
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        // Declining the prompt starts no picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        qr.performClick();
        ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // a cancelled pick changes nothing
        Bitmap before = shownBitmap();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle(1000);
        // The very same bitmap object remains, so nothing was regenerated.
        assertSame(before, shownBitmap());

        // a picture that can't be read: the code is shown without a custom logo
        Uri gone = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
        TestSupport.waitUntil(save::isEnabled);
        // The shown code matches a plain code of the same size pixel for pixel.
        assertTrue(QRUtils.create(TEXT, shownBitmap().getWidth(), shownBitmap().getHeight()).sameAs(shownBitmap()));
        assertTrue(logoItemEnabled());
    }

    @Test
    public void clearEmptiesTextAndImage() throws Exception {
        type(TEXT);
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals("", text.getText().toString());
        assertCleared();
    }

    /**
     * Robolectric's own shadow of MediaStore.Images.Media.getBitmap gives a blank 100x100 bitmap
     * for any Uri; this one runs the framework's real method, which reads the picked file.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // @Direct calls the framework method itself rather than this shadow, so the call does
            // not loop back here.
            return reflector(MediaReflector.class).getBitmap(cr, url);
        }
    }

    /**
     * Declares the static getBitmap signature for the reflector that RealMediaBitmap uses.
     */
    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver cr, Uri url);
    }

    // --- helpers ---

    private void type(String s) throws Exception {
        text.setText(s);
        // Exactly the debounce pause, then a poll, because generation finishes asynchronously.
        idle(300);
        TestSupport.waitUntil(save::isEnabled);
    }

    private static void idle(long ms) {
        // Advances the main looper's virtual clock and runs the tasks that become due; 0 runs only
        // what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertCleared() {
        // A cleared code is a BitmapDrawable holding a null bitmap, and both actions are disabled.
        assertNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertFalse(save.isEnabled());
        assertFalse(share.isEnabled());
    }

    private Bitmap shownBitmap() {
        Drawable d = qr.getDrawable();
        assertTrue(d instanceof BitmapDrawable);
        return ((BitmapDrawable) d).getBitmap();
    }

    private static String decodeOne(Bitmap b) {
        Result[] results = QRUtils.decode(b);
        assertNotNull(results);
        // Exactly one code must be found in the image.
        assertEquals(1, results.length);
        return results[0].getText();
    }

    /** Compared with the plain code, only a centre square (a fifth of the side) is changed. */
    private static void assertLogoInCentre(Bitmap shown, String s) {
        int w = shown.getWidth(), h = shown.getHeight();
        Bitmap plain = QRUtils.create(s, w, h);
        int changed = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (shown.getPixel(x, y) != plain.getPixel(x, y)) {
                    // Example: with w = 500, a changed pixel must have x between 199 and 301. That
                    // is half of a fifth of the side (50) plus 1 for rounding, on each side of the
                    // centre column 250.
                    assertTrue(Math.abs(x - w / 2) <= w / 10 + 1 && Math.abs(y - h / 2) <= h / 10 + 1);
                    changed++;
                }
            }
        }
        // More than 1% of all pixels must differ (over 2500 for 500x500), so a logo was actually
        // drawn.
        assertTrue("logo pixels: " + changed, changed > w * h / 100);
    }

    private void clickShareItem(int id) {
        share.performClick();
        idle(0);
        // The newest dialog is the share sheet that was just opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(0);
    }

    private boolean logoItemEnabled() {
        // Idles first so that posted menu updates have run before the item is read.
        idle(0);
        Toolbar bar = find(activity.getWindow().getDecorView(), Toolbar.class);
        return bar.getMenu().findItem(R.id.action_new_logo).isEnabled();
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null when the tree has
        // none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String repeat(char c, int n) {
        // new char[n] holds n '\0' characters, and each is replaced, so repeat('x', 3) gives
        // "xxx".
        return new String(new char[n]).replace('\0', c);
    }
}
