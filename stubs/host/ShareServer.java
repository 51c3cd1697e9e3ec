/*
 * Stand-in for the app's share server, which is not available here: a small HTTP server on
 * loopback. POST apis/ takes the multipart upload of a contact card (fields "name" and "file"),
 * stores the file and answers {"error":0,"data":{"shareUrl":"share/N.png"}}; GET share/N.png
 * serves the stored file back. A missing name or file gives {"error":1,"msg":...}.
 * start() binds a free port and points URLUtils' setting at it.
 */
package host;

import com.br.syderix.URLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Requests are handled on the HTTP server's own thread, so the stored files and names sit in
 * concurrent collections that a test thread can read. The upload body is decoded as ISO-8859-1,
 * which maps each byte to one char, so the file part turns back into its exact bytes, while the
 * name part is re-read as UTF-8. Each stored upload is numbered one past the count already stored,
 * so the first one is share/1.png.
 */
public class ShareServer {

    /** The names sent with each stored upload, in order. */
    public final List<String> names = new CopyOnWriteArrayList<String>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    private HttpServer mServer;

    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/apis/", this::upload);
        mServer.createContext("/share/", this::download);
        mServer.start();
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        System.setProperty(URLUtils.SERVER_PROPERTY, base);
        return base;
    }

    public void stop() {
        mServer.stop(0);
    }

    public byte[] file(String sharePath) {
        return mFiles.get(sharePath);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String name = null;
        byte[] file = null;
        int boundaryIndex = type == null ? -1 : type.indexOf("boundary=");
        if (boundaryIndex != -1) {
            String delimiter = "--" + type.substring(boundaryIndex + "boundary=".length());
            for (String part : body.split(Pattern.quote(delimiter))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd == -1) {
                    continue;
                }
                String headers = part.substring(0, headerEnd).toLowerCase();
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                if (headers.contains("filename=")) {
                    file = value.getBytes(StandardCharsets.ISO_8859_1);
                } else if (headers.contains("name=\"name\"")) {
                    name = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
        String answer;
        if (name == null || file == null || file.length == 0) {
            answer = "{\"error\":1,\"msg\":\"name and file required\"}";
        } else {
            String path = "share/" + (mFiles.size() + 1) + ".png";
            mFiles.put(path, file);
            names.add(name);
            answer = "{\"error\":0,\"data\":{\"shareUrl\":\"" + path + "\"}}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] file = mFiles.get(exchange.getRequestURI().getPath().substring(1));
        if (file == null) {
            send(exchange, 404, new byte[0], "text/plain");
        } else {
            send(exchange, 200, file, "image/png");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
