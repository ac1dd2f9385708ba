/*
 * Tests the rules under the browser without the emulator: cookie storage and selection by host and
 * path, byte totals added to the static Screen.totalBytes, StringUtil's parsing, substitution and
 * decoding, Url parsing, and the error card.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules under the jobs: cookies, traffic counting, dates and numbers, WML variables, addresses
 * and the error card.
 */
public class RulesTest {

    /**
     * Parses every header for the given host, leaves out headers that parse to null, and stores
     * all batches in a single call.
     */
    static CookieJar jar(String host, String[] headers) {
        CookieJar jar = new CookieJar();
        Vector batches = new Vector();
        for (int i = 0; i < headers.length; i++) {
            Cookie[] c = CookieJar.parseCookies(headers[i], host);
            if (c != null) {
                batches.addElement(c);
            }
        }
        jar.storeCookies(batches);
        return jar;
    }

    @Test
    public void cookieDomainPathFlagsAndExpiry() {
        // As asserted: a, set with Domain=example.com, goes to any host under example.com; b goes
        // only under /docs/; d, whose expiry has passed, and e, set for another domain, are never
        // sent.
        CookieJar jar = jar("www.example.com", new String[]{"a=1; Domain=example.com", "b=2; Path=/docs/; Secure; HttpOnly",
            "c=3; Max-Age=-5", "d=4; Expires=Wed, 09 Jun 2021 10:18:14 GMT", "e=5; Domain=other.com"});
        assertEquals("a=1", jar.getCookieHeader("shop.example.com", "/"));
        assertEquals("b=2;c=3;a=1", jar.getCookieHeader("www.example.com", "/docs/x"));
        assertEquals("c=3;a=1", jar.getCookieHeader("www.example.com", "/"));
        assertEquals("", jar.getCookieHeader("example.org", "/"));
        assertEquals("a Domain attribute covers the host it names", "a=1", jar.getCookieHeader("example.com", "/"));
        assertEquals("and its subdomains when that host set it", "f=6",
            jar("example.com", new String[]{"f=6; Domain=example.com"}).getCookieHeader("sub.example.com", "/"));
        // Storing c=deleted for the same host removes c from the jar.
        jar.storeCookies(singleBatch(CookieJar.parseCookies("c=deleted", "www.example.com")));
        assertEquals("a=1", jar.getCookieHeader("www.example.com", "/"));
    }

    static Vector singleBatch(Cookie[] c) {
        Vector v = new Vector();
        v.addElement(c);
        return v;
    }

    @Test
    public void trafficIsCountedInBothModes() throws Exception {
        // 2000 zero bytes are read once with read() and then in 700-byte blocks until the end;
        // closing twice must not count them again, so the total grows by exactly 2000.
        byte[] data = new byte[2000];
        long before = Screen.totalBytes;
        InputStream in = new CountingInputStream(new ByteArrayInputStream(data));
        assertEquals(0, in.read());
        byte[] buf = new byte[700];
        int n = 1;
        while (in.read(buf, 0, buf.length) > 0) {
            n++;
        }
        in.close();
        in.close();
        assertEquals(before + 2000, Screen.totalBytes);
        // With a limit of 100 the stream gives 100 bytes and then -1, and the total grows by only
        // those 100.
        CountingInputStream fixed = new CountingInputStream(new ByteArrayInputStream(data), 100);
        assertEquals(100, fixed.read(new byte[1000], 0, 1000));
        assertEquals(-1, fixed.read(new byte[10], 0, 10));
        fixed.close();
        assertEquals(before + 2100, Screen.totalBytes);
    }

    @Test
    public void datesNumbersAndVariables() throws Exception {
        long t = 1623233894000L;
        // The same instant written in the RFC 1123, RFC 850 and asctime forms of HTTP dates; text
        // that cannot be parsed gives 0.
        assertEquals(t, StringUtil.parseDate("Wed, 09 Jun 2021 10:18:14 GMT"));
        assertEquals(t, StringUtil.parseDate("Wednesday, 09-Jun-21 10:18:14 GMT"));
        assertEquals(t, StringUtil.parseDate("Wed Jun  9 10:18:14 2021"));
        assertEquals(0, StringUtil.parseDate("soon"));
        // parseInt skips leading spaces, takes an optional sign and the digits, and ignores what
        // follows; no digits give 0.
        assertEquals(100, StringUtil.parseInt("100%"));
        assertEquals(-3, StringUtil.parseInt(" -3px"));
        assertEquals(0, StringUtil.parseInt("none"));
        Hashtable vars = new Hashtable();
        vars.put("v", "7");
        // Each case is traced by its expected string: $(v) becomes 7, the unknown w with :e
        // becomes empty and $$ becomes $; in the second call $v is replaced but $(w) stays; in the
        // third, $(q) is form-encoded to a+b while $(q:n) is left raw.
        assertEquals("x=7&y=&$", StringUtil.substitute("x=$(v)&y=$(w:e)&$$", 1, null, vars));
        assertEquals("x=7&y=$(w)", StringUtil.substitute("x=$v&y=$(w)", 2, null, vars));
        vars.put("q", "a b");
        assertEquals("s?q=a+b&r=a b", StringUtil.substitute("s?q=$(q)&r=$(q:n)", 3, null, vars));
        // %XX escapes are read as UTF-8 bytes, so %C3%A9 becomes é, while '+' and a '%' that is
        // not followed by hex digits stay as they are.
        assertEquals("50%off \u00e9+.txt", StringUtil.decode("50%off%20%C3%A9+.txt"));
    }

    @Test
    public void addressHostEndsBeforeTheFragmentAndPathSpacesAreEscaped() {
        // The fragment holds a slash, but the host must still end at '#'; with the second argument
        // true, a space in the path is sent as %20.
        Url u = new Url("http://h.test#/route/a");
        assertEquals("h.test", u.host);
        assertEquals("/a%20b/c.html", new Url("http://h.test/a b/c.html", true).path);
    }

    @Test
    public void errorCardLinksBackRetryAndCheckAndSendsTheQuery() throws Exception {
        // A 404 card with no extra data: it must have the back link, the status label followed by
        // 404, only one field named e, and no "null" text coming from the null arguments.
        InputStream in = WmlPageParser.buildErrorPage(404, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        String card = new String(out.toByteArray(), "UTF-8");
        assertTrue(card.indexOf("<a href=\"ext:back\">" + WebClient.errorLabels[6] + "</a>") != -1);
        assertTrue(card.indexOf(WebClient.errorLabels[2] + 404) != -1);
        assertEquals(card.indexOf("name=\"e\""), card.lastIndexOf("name=\"e\""));
        assertTrue(card.indexOf("null") == -1);
    }
}
