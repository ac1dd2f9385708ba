/*
 * Loads pages through the phone's real network path from a local test web server, then checks what
 * the page table shows and which requests the server saw. open starts a load, waits until the
 * phone is idle and returns the active page's table; request finds the headers of the latest
 * request for a path. Cases cover a stylesheet and image fetched for an HTML page, moving between
 * cards of one WML deck, cookies per host, the error card with retry and network check, an LZMA
 * body, and stopping a slow load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import com.sun.net.httpserver.Headers;

public class LoaderTest {
    static Web web;

    @BeforeClass
    public static void startMidlet() throws Exception {
        web = new Web();
        Phone.start(null);
    }

    @AfterClass
    public static void stopServer() {
        web.stop();
    }

    static PageTable open(String url) throws Exception {
        Phone.screen.loadUrl(url, null, 1);
        // Blocks until the phone is idle, so the table returned is the one this load produced.
        Phone.idle();
        return Phone.screen.activePage().currentTable();
    }

    static Headers request(String pathAndQuery) {
        // Searches newest first. Each request line ends with a space and then the path and query,
        // so /next does not match /next?other.
        for (int i = web.requests.size() - 1; i >= 0; i--) {
            Object[] r = (Object[]) web.requests.elementAt(i);
            if (((String) r[0]).endsWith(" " + pathAndQuery)) {
                return (Headers) r[1];
            }
        }
        return null;
    }

    static boolean isErrorCard(PageTable t) throws Exception {
        // The error card is recognised by a title equal to the first error label.
        return t.rawData != null && WebClient.errorLabels[0].equals(new String(t.rawData, "UTF-8"));
    }

    @Test
    public void htmlWithStyleSheetAndImageAndWmlDeckLoadAndLayOut() throws Exception {
        byte[] png = Phone.resource("/22.png");
        web.put("/p.html", "text/html; charset=utf-8", "<html><head><title>Page</title><link rel=\"stylesheet\" type=\"text/css\" href=\"s.css\">"
                + "</head><body><p class=\"red\">red text</p><img src=\"i.png\"></body></html>");
        web.put("/s.css", "text/css", ".red { color: #ff0000 }");
        web.put("/i.png", "image/png", png);
        PageTable t = open(web.url("/p.html"));
        assertEquals("Page", new String(t.rawData, "UTF-8"));
        int text = LayoutTest.find(t, LayoutBuilder.T_TEXT);
        assertEquals(0xFF0000, t.colors[text]);
        int img = LayoutTest.find(t, LayoutBuilder.T_IMAGE);
        assertNotNull(t.imageData.elementAt(t.imageSlots[img]));
        // Once the image has arrived, its entry takes the image's own width, 13 for this resource.
        assertEquals("the image's own size once it came", 13, t.widths[img]);
        assertTrue(request("/s.css") != null && request("/i.png") != null);

        web.put("/d.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"a\" title=\"Deck\"><p>one <a href=\"#b\">next</a></p></card>"
                + "<card id=\"b\" title=\"Second\"><p>two <do type=\"prev\" label=\"First\"><go href=\"#a\"/></do></p></card></wml>");
        t = open(web.url("/d.wml"));
        assertEquals("Deck", new String(t.rawData, "UTF-8"));
        int requests = web.requests.size();
        // FIRE follows the #b link to the second card, and FIRE there runs its prev do back to #a;
        // neither step adds a request.
        Phone.key(Phone.FIRE);
        Phone.idle();
        t = Phone.screen.activePage().currentTable();
        assertEquals("Second", new String(t.rawData, "UTF-8"));
        Phone.key(Phone.FIRE);
        Phone.idle();
        t = Phone.screen.activePage().currentTable();
        assertEquals("Deck", new String(t.rawData, "UTF-8"));
        assertEquals("a card of the same deck needs no request", requests, web.requests.size());
    }

    @Test
    public void cookiesGoBackToTheirHostOnly() throws Exception {
        web.put("/set", "text/html", "<p>set</p>");
        // The cookie is set for 127.0.0.1. The same server reached as localhost is another host,
        // so the ?other request must carry no Cookie header.
        web.headers.put("/set", new String[]{"Set-Cookie", "sid=42; Path=/; HttpOnly"});
        web.put("/next", "text/html", "<p>next</p>");
        open(web.url("/set"));
        open(web.url("/next"));
        assertEquals("sid=42", request("/next").getFirst("Cookie"));
        open(web.url("/next").replace("127.0.0.1", "localhost") + "?other");
        assertNull(request("/next?other").getFirst("Cookie"));
    }

    @Test
    public void failuresShowTheErrorCardWhoseRetryLoadsAgain() throws Exception {
        PageTable t = open(web.url("/missing"));
        assertTrue(isErrorCard(t));
        // The error card's extras include the status code 404.
        assertTrue(String.valueOf(t.extras).indexOf("404") != -1);
        int before = web.requests.size();
        // ext:refresh repeats the failed load, which adds exactly one request.
        Phone.screen.activePage().openUrl("ext:refresh");
        Phone.idle();
        assertEquals(before + 1, web.requests.size());
        // "Periksa Jaringan": the offline progress screen tries the host, then says it is reachable
        Phone.screen.activePage().openUrl("ext:check_network");
        assertTrue(Phone.display().getCurrent() instanceof ProgressScreen);
        // Waits up to six seconds for the progress screen to give way to the main screen.
        for (int i = 0; i < 60 && Phone.display().getCurrent() != Phone.screen; i++) {
            Thread.sleep(100);
        }
        assertEquals(WebClient.commonLabels[6], Screen.statusText);
        // The check fetched the server root with GET.
        assertEquals("GET /", ((Object[]) web.last())[0]);
        // Binds a free port and closes it, so the next load targets a port where nothing listens
        // and must show the error card.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        t = open("http://127.0.0.1:" + port + "/");
        assertTrue(isErrorCard(t));
    }

    @Test
    public void lzmaBodyIsUnpacked() throws Exception {
        byte[] page = "<html><body><p>packed page</p></body></html>".getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The LZMA stream records the known uncompressed length. The server sends it with
        // Content-Encoding lzma, and the request must have offered lzma in Accept-Encoding.
        LZMAOutputStream lz = new LZMAOutputStream(out, new LZMA2Options(6), page.length);
        lz.write(page);
        lz.close();
        web.put("/z", "text/html", out.toByteArray());
        web.headers.put("/z", new String[]{"Content-Encoding", "lzma"});
        PageTable t = open(web.url("/z"));
        assertEquals("lzma", request("/z").getFirst("Accept-Encoding"));
        assertEquals("packed page", t.extras.elementAt(LayoutTest.find(t, LayoutBuilder.T_TEXT)));
    }

    @Test
    public void rightSoftKeyStopsALoad() throws Exception {
        web.put("/slow", "text/html", "<p>late</p>");
        web.delays.put("/slow", new Integer(3000));
        BrowserPage w = Phone.screen.activePage();
        PageTable before = w.currentTable();
        Phone.screen.loadUrl(web.url("/slow"), null, 1);
        // 300 ms into the 3000 ms delay the page is still loading; the right soft key must stop it
        // at once and set loadState to 0.
        Thread.sleep(300);
        assertTrue(w.isLoading());
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(w.isLoading());
        assertEquals(0, w.loadState);
        // After the delayed response would have arrived, the page must still hold the table from
        // before the load.
        Thread.sleep(3500);
        assertTrue(before == w.currentTable());
    }
}
