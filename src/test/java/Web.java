/*
 * Tests fill the path-keyed tables for bodies, types, extra headers and delays, and the browser
 * then asks for those paths. handle reads each request in full, appends it to requests, and
 * answers with a 404 page, the whole body, or a slow body sent in pieces that starts at a Range
 * offset. The handler runs on the server's thread while tests read requests, and the Hashtable and
 * Vector fields are synchronized.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP server on 127.0.0.1 that serves fixed bodies by path and records the
 * requests it gets.
 */
final class Web implements HttpHandler {
    /**
     * Port 0 lets the system pick a free port; url reads it back.
     */
    final HttpServer server;
    final Hashtable bodies = new Hashtable();
    final Hashtable types = new Hashtable();
    /**
     * Per path, a flat array of name and value pairs added to normal answers.
     */
    final Hashtable headers = new Hashtable();
    /** Milliseconds to wait before answering, by path. */
    final Hashtable delays = new Hashtable();
    /** Each request: {method + " " + path-and-query, request headers, body}. */
    final Vector requests = new Vector();

    Web() throws Exception {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    void put(String path, String type, byte[] body) {
        this.bodies.put(path, body);
        this.types.put(path, type);
    }

    void put(String path, String type, String body) throws Exception {
        this.put(path, type, body.getBytes("UTF-8"));
    }

    /**
     * Throws NoSuchElementException when no request has come yet.
     */
    Object[] last() {
        return (Object[]) this.requests.lastElement();
    }

    void stop() {
        this.server.stop(0);
    }

    public void handle(HttpExchange x) {
        try {
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The body is read in full before the request is recorded, so entry 2 holds what a
            // POST sent.
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            this.requests.addElement(new Object[]{x.getRequestMethod() + " " + x.getRequestURI(), x.getRequestHeaders(), body.toByteArray()});
            // getPath drops the query, so "/g?x=42" is served from "/g" while the recorded line
            // keeps the query.
            String path = x.getRequestURI().getPath();
            if (this.delays.get(path) != null) {
                Thread.sleep(((Integer) this.delays.get(path)).intValue());
            }
            byte[] data = (byte[]) this.bodies.get(path);
            String range = x.getRequestHeaders().getFirst("Range");
            // A "path#chunk" key in delays turns on slow mode, and its value is the sleep after
            // each 4096-byte piece. For "bytes=8192-", substring(6, indexOf('-')) gives 8192, so
            // the answer is 206 with data.length - 8192 bytes.
            if (data != null && this.delays.get(path + "#chunk") != null) {
                // slow body in 4 KB pieces, from the Range start when one is asked
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                x.getResponseHeaders().add("Content-Type", (String) this.types.get(path));
                x.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
                OutputStream out = x.getResponseBody();
                for (int i = from; i < data.length; i += 4096) {
                    out.write(data, i, Math.min(4096, data.length - i));
                    out.flush();
                    Thread.sleep(((Integer) this.delays.get(path + "#chunk")).intValue());
                }
                x.close();
                return;
            }
            // The extra headers are added only on this path, not in slow mode.
            if (this.headers.get(path) != null) {
                String[] h = (String[]) this.headers.get(path);
                for (int i = 0; i < h.length; i += 2) {
                    x.getResponseHeaders().add(h[i], h[i + 1]);
                }
            }
            // An unknown path gets a short HTML body with status 404 and no Content-Type.
            if (data == null) {
                byte[] nf = "<html><body>no</body></html>".getBytes();
                x.sendResponseHeaders(404, nf.length);
                x.getResponseBody().write(nf);
            } else {
                x.getResponseHeaders().add("Content-Type", (String) this.types.get(path));
                x.sendResponseHeaders(200, data.length);
                OutputStream out = x.getResponseBody();
                out.write(data);
            }
            x.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
