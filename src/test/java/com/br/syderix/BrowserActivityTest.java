/*
 * Robolectric tests of BrowserActivity against a loopback HttpServer. setUp starts the server on a
 * free port, derives base from it, registers a page and two PNGs in files, and empties the static
 * WXAPIFactory.SENT list. The handler serves whatever files holds at request time and counts each
 * requested path in hits. Each test opens the screen through open and calls the WebView's clients,
 * listeners and menu items by hand. It then checks the address bar, the history hint, started
 * intents, toasts, download requests and sent messages.
 */
package com.br.syderix;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.br.syderix.content.TransContract;
import com.br.syderix.widget.GalleryViewPager;
import com.br.syderix.widget.ViewPager;
import com.sun.net.httpserver.HttpServer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web page screen, started with the intent the app sends for a URL record, on pages and
 * pictures served from loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private HttpServer server;
    private String base;
    /**
     * Served by path, such as "/a.png"; a test may add entries before the screen requests them.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Written from the server's handler thread and read by tests, hence the synchronized block
     * below.
     */
    private final Map<String, Integer> hits = new HashMap<>();
    private BrowserActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so tests never collide over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (hits) {
                // Counts every request, including ones answered with 404; tests use it to check a
                // fetch happened, or happened only once.
                hits.merge(path, 1, Integer::sum);
            }
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body, which is how the missing images fail
                // to load.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The type is chosen by extension only: ".png" is sent as an image, everything
                // else as UTF-8 HTML.
                exchange.getResponseHeaders().add("Content-Type",
                        path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("/page.html", "<title>Loopback page</title><img src=a.png>".getBytes("UTF-8"));
        // The widths 200 and 120 are what the gallery checks look for to know which image is
        // shown.
        files.put("/a.png", png(solid(200, 150, Color.RED)));
        files.put("/b.png", png(solid(120, 180, Color.BLUE)));
        // SENT is static, so messages from an earlier test would otherwise still be in it.
        WXAPIFactory.SENT.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opens the screen with the intent the app sends for a URL record. */
    private BrowserActivity open(String url, long id) {
        // setup() runs the screen through create, start and resume. The type value 1 is the same
        // one historyRecord stores for a URL, and an id of -1 opens a page with no history row.
        activity = Robolectric.buildActivity(BrowserActivity.class, TextableActivityTest.resultIntent(url, 1, id)).setup().get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        return activity;
    }

    private EditText addressBar() {
        // The address bar is the action bar's custom view, not a view in the layout.
        return (EditText) activity.getSupportActionBar().getCustomView();
    }

    /** Hands the page's answer to the last script the screen evaluated. */
    private void answerScript(String json) {
        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        assertNotNull(callback);
        callback.onReceiveValue(json);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Idling first lets pending fragment transactions commit. Returns the first fragment of
        // the type, or null when none is shown.
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    private static void settle(long millis) throws InterruptedException {
        // Runs by wall clock, idling every 10 ms, so background work has time to act before a test
        // asserts that a value stayed the same.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static long historyRecord(String url) {
        ContentValues v = new ContentValues();
        v.put(TransContract.Record.TYPE, 1);
        v.put(TransContract.Record.CONTENT, url);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(TransContract.Record.CONTENT_URI, v);
        // The new row's id is the last segment of the URI the provider returns.
        return Long.parseLong(row.getLastPathSegment());
    }

    /** An item of the menu that the action bar shows. */
    private MenuItem actionBarItem(int id) {
        // Idling lets an invalidated menu be rebuilt before the item's state is read.
        ShadowLooper.idleMainLooper();
        return toolbar(activity.getWindow().getDecorView()).getMenu().findItem(id);
    }

    private static Toolbar toolbar(View view) {
        // Depth first: a Toolbar nested in a child is found before the view itself is checked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof Toolbar ? (Toolbar) view : null;
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void loadsUrlAndTitleGoesToBarAndHistoryHint() throws Exception {
        String url = base + "/page.html";
        long id = historyRecord(url);

        open(url, id);
        assertEquals(url, web.getLastLoadedUrl());

        web.getWebChromeClient().onReceivedTitle(webView, "Loopback page");
        assertEquals("Loopback page", addressBar().getText().toString());
        // The hint is written off the main thread, so the test polls until it appears.
        TestSupport.waitUntil(() -> "Loopback page".equals(hint(id)));
    }

    @Test
    public void deleteFromHistoryRemovesTheRecordAndCloses() throws Exception {
        long id = historyRecord(base + "/page.html");
        open(base + "/page.html", id);
        // The delete item shows only for a page opened from a history row; the second open, with
        // id -1, hides it.
        assertTrue(actionBarItem(R.id.action_delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        // After the dialog is confirmed and the screen finishes, the row is gone, so hint returns
        // null.
        assertNull(hint(id));

        open(base + "/page.html", -1);
        assertFalse(actionBarItem(R.id.action_delete).isVisible());
    }

    private static String hint(long id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TransContract.Record.CONTENT_URI, TransContract.Record.PROJECTION,
                TransContract.Record._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            // null when no row has that id.
            return c.moveToFirst() ? c.getString(TransContract.Record.ColumnIndex.HINT) : null;
        }
    }

    @Test
    public void galleryShowsPageImagesSwipesAndDownloads() throws Exception {
        open(base + "/page.html", -1);
        shadowOf(activity).clickMenuItem(R.id.action_display_gallery);
        // The gallery script answers with one string of image URLs joined by commas.
        answerScript("\"" + base + "/a.png," + base + "/b.png\"");
        View root = shown(GalleryDialogFragment.class).getView();
        TextView page = root.findViewById(R.id.page);
        final GalleryViewPager pager = root.findViewById(R.id.pager);
        assertEquals("1/2", page.getText().toString());
        // Polls until page 0's image has loaded: a width of 200 means a.png, while -1 or -2 means
        // not yet.
        await(() -> shownWidth(pager, 0) == 200);
        assertEquals(View.VISIBLE, root.findViewById(R.id.download).getVisibility());

        pager.setCurrentItem(1);
        // The counter follows the selected page at once, even though the scroll itself still needs
        // frames.
        assertEquals("2/2", page.getText().toString());
        // No frames are drawn here by themselves: draw one second of them so the pager settles.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            root.draw(new Canvas(frame));
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        // A scroll of exactly one pager width means page 1 is fully in view.
        assertEquals(pager.getWidth(), pager.getScrollX());
        assertEquals(120, shownWidth(pager, 1));
        root.findViewById(R.id.download).performClick();
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        // Download takes the image of the current page, now b.png.
        assertEquals(Uri.parse(base + "/b.png"), lastRequest().getUri());
    }

    private ShadowDownloadManager.ShadowRequest lastRequest() {
        ShadowDownloadManager dm = shadowOf(downloads());
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    @Test
    public void addressBarShowsUrlOnFocusAndLoadsHostOrSearch() {
        String url = base + "/page.html";
        open(url, -1);
        EditText bar = addressBar();
        assertTrue(bar.requestFocus());
        // Focus swaps the shown title for the full URL.
        assertEquals(url, bar.getText().toString());

        String host = "127.0.0.1:" + server.getAddress().getPort();
        bar.setText(host);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://" + host, web.getLastLoadedUrl());

        bar.setText("barcode 扫码");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Text with a space is searched instead of loaded. Spaces become "+" and non-ASCII
        // characters are percent-encoded as UTF-8.
        assertEquals("http://www.baidu.com/#ie=UTF-8&wd=barcode+%E6%89%AB%E7%A0%81", web.getLastLoadedUrl());
    }

    @Test
    public void addressBarKeepsSchemesAddsOneToHostsAndIgnoresBlanks() {
        open(base + "/page.html", -1);
        EditText bar = addressBar();
        bar.requestFocus();
        bar.setText("   ");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Blank input loads nothing, so the last loaded URL is still the first page.
        assertEquals(base + "/page.html", web.getLastLoadedUrl());

        bar.setText(base + "/other.html");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A full URL is loaded exactly as typed.
        assertEquals(base + "/other.html", web.getLastLoadedUrl());

        // a host whose name starts with "http" still needs the scheme
        String host = "httpd.localhost:" + server.getAddress().getPort();
        bar.setText(host);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://" + host, web.getLastLoadedUrl());
    }

    @Test
    public void copiesUrlAndOpensItInBrowser() {
        String url = base + "/page.html";
        open(url, -1);
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also shows a toast with the copy message.
        assertEquals(activity.getString(R.string.msg_action_copy), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_in_browser);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening in the browser hands the same URL to an ACTION_VIEW intent.
        assertEquals(Uri.parse(url), view.getData());
    }

    @Test
    public void longPressOnQrImageParsesItAndOpensText() throws Exception {
        files.put("/qr.png", png(TestSupport.qr("hello from the page")));
        open(base + "/page.html", -1);
        parseQrOfImage("/qr.png");

        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextableActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("hello from the page", text.getStringExtra("text"));
        // The image is fetched exactly once for the decode.
        assertEquals(1, (int) hits.get("/qr.png"));
        try (Cursor c = activity.getContentResolver().query(TransContract.Record.CONTENT_URI, null,
                TransContract.Record.CONTENT + "=?", new String[]{"hello from the page"}, null)) {
            // The decoded text is stored once in the history.
            assertEquals(1, c.getCount());
        }
    }

    /**
     * Long press on a picture of the page, as the WebView reports it (Robolectric's WebView does not
     * pass performLongClick on to the listener), then "parse QR" in the menu that opens.
     */
    private void parseQrOfImage(String path) {
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + path));
        assertTrue(web.getOnLongClickListener().onLongClick(webView));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View item = list.getAdapter().getView(0, null, list);
        // The click below picks position 0, so the first entry must be the parse action.
        assertEquals(activity.getString(R.string.action_parse_qr_menu), ((TextView) item).getText().toString());
        list.performItemClick(item, 0, 0);
    }

    /** The active network as the application context sees it (ConnectivityUtils asks there). */
    private static void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set on the application context's manager because ConnectivityUtils asks there.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static NetworkInfo connected(int type) {
        // Subtype 0 and available true; only the type and the connected state matter to
        // ConnectivityUtils.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void downloadLinkEnqueuesAtOnceOnWifiAndAsksFirstOtherwise() {
        open(base + "/page.html", -1);
        String file = base + "/file.zip";
        network(connected(ConnectivityManager.TYPE_WIFI));
        web.getDownloadListener().onDownloadStart(file, "ua", "attachment; filename=\"file.zip\"", "application/zip", 10);
        // On Wi-Fi the request is enqueued at once, titled with the filename from
        // Content-Disposition.
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        assertEquals(Uri.parse(file), lastRequest().getUri());
        assertEquals("file.zip", lastRequest().getTitle().toString());

        network(connected(ConnectivityManager.TYPE_MOBILE));
        web.getDownloadListener().onDownloadStart(file, "ua", "attachment; filename=\"file.zip\"", "application/zip", 10);
        // On mobile nothing is enqueued until the dialog's positive button is pressed.
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.action_download_nowifi),
                ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmed download is the second request.
        assertEquals(2, shadowOf(downloads()).getRequestCount());
    }

    private void shareToWechatFriend() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Picks the chat target of the share dialog, which sends with scene 0.
        shown(ShareDialogFragment.class).getView().findViewById(R.id.action_wechat).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sharesPageToWechatWithThumbnailOrPlain() throws Exception {
        files.put("/big.png", png(solid(800, 600, Color.GREEN)));
        String url = base + "/page.html";
        open(url, -1);
        shareToWechatFriend();
        // The script's answer is the page image to use as a thumbnail, here an 800 × 600 picture.
        answerScript("\"" + base + "/big.png\"");
        TestSupport.waitUntil(() -> WXAPIFactory.SENT.size() == 1);
        SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(webView.getTitle(), req.message.title);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        // Scaled to WXUtils' 120-pixel thumbnail whatever the source size.
        assertEquals(120, thumb.getWidth());

        shareToWechatFriend();
        answerScript("\"\"");
        // An empty answer sends right away with no thumbnail, so no wait is needed.
        assertEquals(2, WXAPIFactory.SENT.size());
        req = WXAPIFactory.SENT.get(1);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNull(req.message.thumbData);
    }

    /** Like TestSupport.waitUntil, but lets the clock run too: Volley hands images over after a delay. */
    private static void await(Callable<Boolean> condition) throws Exception {
        TestSupport.waitUntil(() -> {
            // Each poll also moves the clock 20 ms, so delayed deliveries come due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private static int shownWidth(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (((ViewPager.LayoutParams) child.getLayoutParams()).position == position) {
                Drawable d = ((ImageView) child).getDrawable();
                // -1 means the child shows something other than a bitmap, such as a placeholder.
                return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
            }
        }
        // -2 means no child for that page exists yet.
        return -2;
    }

    @Test
    public void historyHintSkipsErrorPagesAndKeepsTheFirstStoredTitle() throws Exception {
        String url = base + "/page.html";
        final long id = historyRecord(url);
        open(url, id);
        web.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        web.getWebChromeClient().onReceivedTitle(webView, "Webpage not available");
        assertEquals("Webpage not available", addressBar().getText().toString());
        String before = hint(id);
        settle(300);
        // The title of an error page reaches the bar but not the history hint.
        assertEquals(before, hint(id));

        // A new page start clears the error state, so the next title is stored.
        web.getWebViewClient().onPageStarted(webView, url, null);
        web.getWebChromeClient().onReceivedTitle(webView, "Loopback page");
        TestSupport.waitUntil(() -> "Loopback page".equals(hint(id)));
        settle(300);
        web.getWebChromeClient().onReceivedTitle(webView, "Next page");
        assertEquals("Next page", addressBar().getText().toString());
        settle(300);
        // Later titles change only the bar; the hint keeps the first stored title.
        assertEquals("Loopback page", hint(id));
    }

    @Test
    public void shareIsOffAfterLoadErrorAndAnUnreachableThumbnailSharesWithoutIt() throws Exception {
        String url = base + "/page.html";
        open(url, -1);
        web.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        ShadowLooper.idleMainLooper();
        // Share is disabled while the page shows a load error.
        assertFalse(actionBarItem(R.id.action_share).isEnabled());
        web.getWebViewClient().onPageStarted(webView, url, null);
        ShadowLooper.idleMainLooper();
        assertTrue(actionBarItem(R.id.action_share).isEnabled());

        shareToWechatFriend();
        answerScript("\"" + base + "/missing.png\"");
        // Waits until the 404 has been requested and the loading dialog has closed.
        TestSupport.waitUntil(() -> hits.containsKey("/missing.png") && shown(LoadingDialogFragment.class) == null);
        assertEquals(1, WXAPIFactory.SENT.size());
        assertEquals(url, ((WXWebpageObject) WXAPIFactory.SENT.get(0).message.mediaObject).webpageUrl);
        // An unreachable thumbnail still sends the page, just without thumbData.
        assertNull(WXAPIFactory.SENT.get(0).message.thumbData);
    }

    @Test
    public void longPressOnLinksOpensNoMenuAndUndecodablePicturesToastFailure() throws Exception {
        files.put("/plain.png", png(solid(200, 200, Color.WHITE)));
        open(base + "/page.html", -1);
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "/page.html"));
        assertTrue(web.getOnLongClickListener().onLongClick(webView));
        // A long press on a link is consumed but opens no menu.
        assertNull(ShadowDialog.getLatestDialog());

        for (String path : new String[]{"/plain.png", "/missing.png"}) {
            // The toast count is taken per path, so each failure must add its own toast.
            final int toasts = ShadowToast.shownToastCount();
            // The white image holds no code and the missing one returns 404; both end in the same
            // failure toast.
            parseQrOfImage(path);
            TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(activity.getString(R.string.msg_scan_gallery_failure), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void downloadAsksWhenWifiIsDownOrNoNetworkAndCancelEnqueuesNothing() {
        open(base + "/page.html", -1);
        // A Wi-Fi network that is not connected counts as no Wi-Fi, so the screen asks first.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Dialog before = ShadowDialog.getLatestDialog();
        web.getDownloadListener().onDownloadStart(base + "/file.zip", "ua", null, "application/zip", 10);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, ask);
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // With no active network at all the screen asks again, and no download was ever enqueued.
        network(null);
        web.getDownloadListener().onDownloadStart(base + "/file.zip", "ua", null, "application/zip", 10);
        assertNotSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }

    /** A named page image, as a gallery in selection mode lists them. */
    static class NamedImage implements Parcelable, GalleryItemNameable {
        final String name;
        final String url;

        NamedImage(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeString(url);
        }

        /**
         * Parcelable types are rebuilt from a parcel through this public static CREATOR field.
         */
        public static final Creator<NamedImage> CREATOR = new Creator<NamedImage>() {
            public NamedImage createFromParcel(Parcel in) {
                return new NamedImage(in.readString(), in.readString());
            }

            public NamedImage[] newArray(int size) {
                return new NamedImage[size];
            }
        };
    }

    /** In selection mode the header names the picture, a tap slides it away, the radio picks it. */
    @Test
    public void selectionGalleryNamesDownloadsAndPicksItsPicture() throws Exception {
        open(base + "/page.html", -1);
        ArrayList<NamedImage> items = new ArrayList<>();
        items.add(new NamedImage("Red", base + "/a.png"));
        items.add(new NamedImage("Blue", base + "/b.png"));
        final List<Object> picked = new ArrayList<>();
        // Opens the gallery in selection mode, starting at page 0; the listener records what the
        // radio picks.
        GalleryDialogFragment.showGallery(activity.getSupportFragmentManager(), items, true, 0,
                (position, selection) -> picked.add(selection));
        View root = shown(GalleryDialogFragment.class).getView();
        final View head = root.findViewById(R.id.head);
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals("Red", ((TextView) root.findViewById(R.id.head_title)).getText().toString());
        final GalleryViewPager pager = root.findViewById(R.id.pager);
        await(() -> shownWidth(pager, 0) == 200);

        View image = pager.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and up at (50, 50) with no movement between them make a tap on the image.
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 50, 50, 0);
            image.dispatchTouchEvent(e);
            e.recycle();
        }
        // Checked first because a height of 0 would make the translation check below pass at once.
        assertTrue(head.getHeight() > 0);
        await(() -> head.getTranslationY() == -head.getHeight());

        root.findViewById(R.id.download).performClick();
        // Download takes the current page's image, a.png.
        assertEquals(Uri.parse(base + "/a.png"), lastRequest().getUri());
        root.findViewById(R.id.head_radio).performClick();
        assertEquals(Arrays.asList(items.get(0)), picked);
        // Picking an item also closes the gallery.
        assertNull(shown(GalleryDialogFragment.class));
    }

    @Test
    public void galleryOpensNothingWithoutImagesAndShowsErrorForABrokenOne() throws Exception {
        open(base + "/page.html", -1);
        shadowOf(activity).clickMenuItem(R.id.action_display_gallery);
        answerScript("\"\"");
        // An empty answer opens no gallery.
        assertNull(shown(GalleryDialogFragment.class));

        shadowOf(activity).clickMenuItem(R.id.action_display_gallery);
        answerScript("\"" + base + "/missing.png\"");
        final View root = shown(GalleryDialogFragment.class).getView();
        final ViewPager pager = root.findViewById(R.id.pager);
        await(() -> pager.getChildCount() == 1 && shadowOf(((ImageView) pager.getChildAt(0)).getDrawable())
                .getCreatedFromResId() == R.drawable.error);
        assertEquals("1/1", ((TextView) root.findViewById(R.id.page)).getText().toString());
        // The download button is hidden for a picture that failed to load.
        assertEquals(View.GONE, root.findViewById(R.id.download).getVisibility());
    }
}
