/*
 * Tests the link screen opened for a type 1 URL: it shows the link as a QR code with a logo, saves
 * it as a JPEG and shares it through the static WXAPIFactory.SENT list. Before each test the SENT
 * list is cleared and the server property is set to a local address, and after each test it is
 * cleared, so the shared link URL is known. open() waits until the save button is enabled before
 * the checks begin.
 */
package com.br.syderix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The WeChat link screen, started with the intent CaptureUtils sends for a weixin.qq.com URL.
 */
@RunWith(RobolectricTestRunner.class)
public class WeixinInternalActivityTest {

    private static final String LINK = "http://weixin.qq.com/r/abc";

    @Before
    public void setUp() {
        // SENT is static, so it is cleared to keep requests from earlier tests out of the count.
        WXAPIFactory.SENT.clear();
        System.setProperty(URLUtils.SERVER_PROPERTY, "http://127.0.0.1:8123/");
    }

    @After
    public void tearDown() {
        System.clearProperty(URLUtils.SERVER_PROPERTY);
    }

    private static WeixinInternalActivity open() throws Exception {
        Intent intent = TextableActivityTest.resultIntent(LINK, 1, -1L);
        // Checks that the capture code routes this URL to this screen rather than the generic one.
        assertEquals(WeixinInternalActivity.class.getName(), intent.getComponent().getClassName());
        final WeixinInternalActivity a = Robolectric.buildActivity(WeixinInternalActivity.class, intent)
                .setup().get();
        // The image is made in the background; the save button is enabled once it is ready.
        TestSupport.waitUntil(() -> a.findViewById(R.id.save).isEnabled());
        return a;
    }

    private static Bitmap shown(WeixinInternalActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qr)).getDrawable()).getBitmap();
    }

    @Test
    public void showsTheLinkWithTheLogoSavesAndShares() throws Exception {
        WeixinInternalActivity a = open();
        Bitmap qr = shown(a);
        // The shown image still decodes to the link even though a logo covers its centre.
        assertEquals(LINK, QRUtils.decode(qr)[0].getText());
        // The centre pixel must be strongly green, with green above 150 and red and blue below
        // 100.
        int centre = qr.getPixel(qr.getWidth() / 2, qr.getHeight() / 2);
        assertTrue("green logo in the centre", Color.green(centre) > 150
                && Color.red(centre) < 100 && Color.blue(centre) < 100);

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Saving writes into the public downloads folder, so it must exist first.
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        a.findViewById(R.id.save).performClick();
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        // Exactly one .jpg must appear after a single save.
        File[] saved = downloads.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertEquals(a.getString(R.string.msg_disk_save_complete, saved[0].getAbsoluteFile()),
                ShadowToast.getTextOfLatestToast());
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // Reads the first two bytes as little-endian: 0xFF | 0xD8 << 8 gives 0xD8FF, so the file
        // starts with the JPEG start marker FF D8.
        assertEquals(0xD8FF, (jpeg[0] & 0xFF) | (jpeg[1] & 0xFF) << 8);
        assertEquals(LINK, QRUtils.decode(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length))[0].getText());
        // The saved path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));

        a.findViewById(R.id.share).performClick();
        assertEquals(1, WXAPIFactory.SENT.size());
        SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The shared URL is the server property plus "weixin?url=" and the link, URL-encoded, so
        // "://" becomes %3A%2F%2F and "/" becomes %2F.
        assertEquals("http://127.0.0.1:8123/weixin?url=http%3A%2F%2Fweixin.qq.com%2Fr%2Fabc",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(a.getString(R.string.msg_weixin_share_link), req.message.title);
        assertNotNull(req.message.thumbData);
        // The shown image is not recycled by sharing it.
        assertFalse(shown(a).isRecycled());
    }
}
