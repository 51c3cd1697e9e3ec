/*
 * Checks HttpUtility's form POST and multipart POST against a local HttpServer that is started
 * fresh before each test and stopped after it. The server's one handler stores the Content-Type
 * and body of the last request in fields and always answers with the same two lines. Each test
 * calls HttpUtility first and then inspects what the server received. A malformed URL and a
 * refused connection are both expected to surface as UploadPictureException from either method.
 */
package com.br.syderix;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    /**
     * Written by the handler on the server's thread and read by the test only after the HTTP call
     * has returned; null until a request arrives.
     */
    private String mType;
    private String mBody;
    private String mUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never depend on a fixed one; the real
        // port is read back below to build the URL.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            mType = exchange.getRequestHeaders().getFirst("Content-Type");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns 0 or -1, so the whole request body is collected before the
            // answer is sent.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            mBody = body.toString("UTF-8");
            // The body has two lines so that the way HttpUtility joins lines shows up in its
            // result; the exact byte length is declared before the body is written.
            byte[] answer = "first\nsecond".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/apis/";
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server without waiting for open exchanges to finish.
        mServer.stop(0);
    }

    @Test
    public void postSendsTheFixedFormAndJoinsTheAnswerLines() throws Exception {
        // The answer lines "first" and "second" come back joined with nothing between them.
        assertEquals("firstsecond", HttpUtility.post(mContext, mUrl));
        assertEquals("application/x-www-form-urlencoded", mType);
        assertEquals("a=b&c=d", mBody);
    }

    @Test
    public void multipartPostSendsFieldsAndFile() throws Exception {
        File file = new File(mContext.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("PNGDATA".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String> texts = new HashMap<String, String>();
        texts.put("name", "李四");
        Map<String, String> files = new HashMap<String, String>();
        files.put("file", file.getAbsolutePath());

        assertEquals("firstsecond", HttpUtility.multipartPost(mContext, mUrl, texts, files));
        // Takes everything after "boundary=" (9 characters): for "multipart/form-data;
        // boundary=XYZ" this yields "XYZ", so the body checks below use the boundary the client
        // actually chose.
        String boundary = mType.substring(mType.indexOf("boundary=") + 9);
        assertTrue(mType.startsWith("multipart/form-data"));
        // The body was decoded as UTF-8, so the non-ASCII field value is compared as text right
        // after the part's blank line.
        assertTrue(mBody, mBody.contains("--" + boundary + "\r\nContent-disposition: form-data; name=\"name\"\r\n\r\n李四"));
        // The file part is named after the map key, takes its filename from the last segment of
        // the path, and carries the bytes written above unchanged.
        assertTrue(mBody, mBody.contains("name=\"file\"; filename=\"card.png\"\r\nContent-Type:image/png\r\n\r\nPNGDATA"));
        assertTrue(mBody, mBody.endsWith("\r\n--" + boundary + "--\r\n"));
    }

    /** A form without files still ends in the closing delimiter, and a plain-text answer is an error. */
    @Test
    public void formWithoutFilesIsClosedAndAPlainTextAnswerIsAnError() throws Exception {
        Map<String, String> texts = new HashMap<String, String>();
        texts.put("name", "李四");
        // A null file map is passed, so only the text field is sent.
        String answer = HttpUtility.multipartPost(mContext, mUrl, texts, null);
        String boundary = mType.substring(mType.indexOf("boundary=") + 9);
        // The closing delimiter follows the text value directly, with no file part between them.
        assertTrue(mBody, mBody.endsWith("李四\r\n--" + boundary + "--\r\n"));
        assertTrue(ServerResponse.of(mContext, answer).hasError());
    }

    @Test
    public void badUrlsThrowUploadPictureException() {
        // Uses one string that is not a URL and one loopback address on port 1 that the test
        // expects to refuse the connection; each of the two methods must raise
        // UploadPictureException for both.
        for (String url : new String[]{"not a url", "http://127.0.0.1:1/closed"}) {
            try {
                HttpUtility.post(mContext, url);
                fail(url);
            } catch (UploadPictureException expected) {
            }
            try {
                // Both maps are null here; only the exception type is checked.
                HttpUtility.multipartPost(mContext, url, null, null);
                fail(url);
            } catch (UploadPictureException expected) {
            }
        }
    }
}
