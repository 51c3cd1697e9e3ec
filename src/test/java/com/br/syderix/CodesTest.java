/*
 * Checks the code helpers the screens use, under Robolectric: a QR bitmap is encoded and decoded
 * back, QRUtils.typeof sorts texts into kinds 0 to 5, content is wrapped in and taken out of the
 * app's barcode URIs, and Wi-Fi entries become WIFI: codes whose fields survive separators. The
 * tests share no state and may run in any order.
 */
package com.br.syderix;

import android.graphics.Bitmap;

import com.br.syderix.util.UriBarcodeUtils;
import com.google.zxing.Result;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.DetectorResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The code rules the screens rest on: QR creation and reading, the kind of a text, the app's
 * barcode URIs and Wi-Fi codes.
 */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {

    @Test
    public void aCreatedCodeIsFoundAndDecodedBack() {
        // The text mixes non-ASCII and ASCII characters, so the round trip also checks that
        // encoding and decoding agree on the character set.
        Bitmap code = QRUtils.create("二维码 text", 300, 300);
        Result[] results = QRUtils.decode(code);
        assertEquals(1, results.length);
        assertEquals("二维码 text", results[0].getText());
        // recognize only locates codes without decoding them, so one code in the picture gives one
        // detector result.
        DetectorResult[] found = QRUtils.recognize(code);
        assertEquals(1, found.length);

        // An all-white bitmap holds no code, and both decode and recognize answer null for it
        // rather than an empty array.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        assertNull(QRUtils.decode(blank));
        assertNull(QRUtils.recognize(blank));
    }

    @Test
    public void typeofTellsEachKind() {
        assertEquals(0, QRUtils.typeof("just words"));
        assertEquals(1, QRUtils.typeof("http://example.com/a"));
        assertEquals(2, QRUtils.typeof("tel:+8613800000000"));
        assertEquals(3, QRUtils.typeof("BEGIN:VCARD\nFN:Ann\nTEL:123\nEND:VCARD"));
        assertEquals(4, QRUtils.typeof("mailto:ann@example.com"));
        assertEquals(5, QRUtils.typeof("WIFI:S:home;T:WPA;P:secret;;"));
    }

    @Test
    public void barcodeUrisRoundTripAndForeignUrlsAreLeftAlone() {
        // The password holds & and =, which the URI encoding must carry through unchanged.
        String wifi = "WIFI:T:WPA;S:home;P:a&b=c;;";
        String uri = UriBarcodeUtils.toBarcodeUri(5, wifi);
        assertEquals(wifi, UriBarcodeUtils.parseBarcodeUri(uri));
        assertEquals(5, QRUtils.typeof(UriBarcodeUtils.parseBarcodeUri(uri)));
        // A URL that is not one of the app's barcode URIs gives null, even with a content
        // parameter, and so does plain text.
        assertNull(UriBarcodeUtils.parseBarcodeUri("http://example.com/directive?content=x"));
        assertNull(UriBarcodeUtils.parseBarcodeUri("just words"));
        assertEquals("", UriBarcodeUtils.parseBarcodeUri(UriBarcodeUtils.toBarcodeUri(0, "")));
        // A space makes the string unparseable as such a URI, which also gives null.
        assertNull(UriBarcodeUtils.parseBarcodeUri("http://example.com/a page"));
    }

    @Test
    public void aSystemWifiEntryBecomesAWifiCode() {
        String code = WifiUtilities.qrify(new WifiSysFileParser.WifiSysConf("home", "WPA-PSK", "secret"));
        // The system key type WPA-PSK is written as T:WPA, and qrify ends the code with a single
        // semicolon, which typeof still accepts.
        assertEquals("WIFI:S:home;T:WPA;P:secret;", code);
        assertEquals(5, QRUtils.typeof(code));
        // An empty password drops the P field, and a null key type and password drop both T and P.
        assertEquals("WIFI:S:cafe;T:WEP;", WifiUtilities.qrify(new WifiSysFileParser.WifiSysConf("cafe", "WEP", "")));
        assertEquals("WIFI:S:open;", WifiUtilities.qrify(new WifiSysFileParser.WifiSysConf("open", null, null)));
    }

    /** Separators in a name or password are escaped, so the code reads back the same fields. */
    @Test
    public void wifiCodesKeepSeparatorsInTheirFields() {
        String code = WIFIUtils.getWifiString("Cafe;Bar:1", "p,w\\d", "WPA", false);
        WifiParsedResult wifi = WIFIUtils.parseWifi(null, code);
        assertEquals("Cafe;Bar:1", wifi.getSsid());
        assertEquals("p,w\\d", wifi.getPassword());
        assertEquals("WPA", wifi.getNetworkEncryption());
        // qrify must escape the same separators, so its output parses back to the original fields
        // too.
        code = WifiUtilities.qrify(new WifiSysFileParser.WifiSysConf("a;b", "WPA-PSK", "c:d"));
        assertEquals("a;b", WIFIUtils.parseWifi(null, code).getSsid());
        assertEquals("c:d", WIFIUtils.parseWifi(null, code).getPassword());
    }
}
