/*
 * Drives the real browser in the emulator against the local Web server: each test publishes pages,
 * opens one with LoaderTest.open, presses keys through Phone, waits with Phone.idle until loading
 * ends, and then checks the recorded requests or the page tables. It covers link focus and
 * history, url-encoded and multipart form posts, WML variables, a second window and the whole-page
 * view. The MIDlet and the server start once for the whole class, so every test works on the same
 * Screen and its pages pile up in the same history. Helpers read request bodies, fetch private
 * commands by reflection and set the focus by entry text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;

public class PageTest {
    /**
     * A single server for the class; tests add pages to it as they need them, and earlier pages
     * stay.
     */
    static Web web;

    @BeforeClass
    public static void startMidlet() throws Exception {
        web = new Web();
        // The emulator's file system root E gets up.txt with the text "file body", which the
        // multipart test picks in the file browser.
        File home = new File("target/pagetest-home");
        new File(home, ".microemulator/filesystem/E").mkdirs();
        FileOutputStream f = new FileOutputStream(new File(home, ".microemulator/filesystem/E/up.txt"));
        f.write("file body".getBytes("UTF-8"));
        f.close();
        Phone.start(home);
    }

    @AfterClass
    public static void stopServer() {
        // stop(0) closes the server without waiting for open exchanges.
        web.stop();
    }

    /**
     * Walks from the newest request backwards, so the latest request for the path wins; the match
     * is on " " + path inside "METHOD path-and-query", so a longer path that starts the same also
     * matches. Returns null when nothing matches.
     */
    static String body(String path) throws Exception {
        for (int i = web.requests.size() - 1; i >= 0; i--) {
            Object[] r = (Object[]) web.requests.elementAt(i);
            if (((String) r[0]).indexOf(" " + path) != -1) {
                return new String((byte[]) r[2], "UTF-8");
            }
        }
        return null;
    }

    static String lastRequest() {
        return (String) web.last()[0];
    }

    /**
     * The commands are private fields of Screen, so the test fires them through commandAction just
     * as the device would.
     */
    static Command command(String name) throws Exception {
        Field f = Screen.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(Phone.screen);
    }

    /** Focuses the entry of the current page whose text is given. */
    static void focus(String text) {
        // Goes through slots 0 to capacity-1 and matches either the slot's extras text or the
        // label of the item its parentIds entry points to, where a negative id means no item; it
        // then sets lastIndex directly instead of pressing keys.
        PageTable t = Phone.screen.currentPage().currentTable();
        for (int i = 0; i < t.capacity; i++) {
            PageItem c = t.parentIds[i] >= 0 ? (PageItem) t.items.elementAt(t.parentIds[i]) : null;
            if (text.equals(t.extras.elementAt(i)) || c != null && text.equals(c.label)) {
                t.lastIndex = (short) i;
                return;
            }
        }
        throw new IllegalArgumentException(text);
    }

    @Test
    public void focusMovesLinksOpenAndHistoryGoesBackAndForward() throws Exception {
        // The first link is focused on open and DOWN moves to the second; /two is never put, so
        // only /three is fetched.
        web.put("/one", "text/html", "<p><a href=\"two\">to two</a></p><p><a href=\"three\">to three</a></p>");
        web.put("/three", "text/html", "<title>Three</title><p>three</p>");
        PageTable one = LoaderTest.open(web.url("/one"));
        assertEquals("to two", one.extras.elementAt(one.lastIndex));
        Phone.key(Phone.DOWN);
        assertEquals("to three", one.extras.elementAt(one.lastIndex));
        Phone.key(Phone.FIRE);
        Phone.idle();
        BrowserPage w = Phone.screen.activePage();
        PageTable three = w.currentTable();
        assertEquals("Three", w.getTitle());
        int requests = web.requests.size();
        // RIGHT_SOFT goes back, '9' forward and '7' back again; the same PageTable objects come
        // back, and the unchanged request count shows that history reuses built tables.
        Phone.key(Phone.RIGHT_SOFT);
        assertSame(one, w.currentTable());
        Phone.key('9');
        assertSame(three, w.currentTable());
        Phone.key('7');
        assertSame(one, w.currentTable());
        assertEquals("back and forward need no request", requests, web.requests.size());
    }

    @Test
    public void formPostsItsFieldsUrlencoded() throws Exception {
        web.put("/form", "text/html", "<form action=\"post\" method=\"post\"><input name=\"q\" value=\"a\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"on\"><select name=\"s\"><option value=\"1\">one<option value=\"2\">two</select>"
                + "<input type=\"submit\" name=\"go\" value=\"Send\"></form>");
        web.put("/post", "text/html", "<p>ok</p>");
        PageTable t = LoaderTest.open(web.url("/form"));
        // FIRE on the q field opens a TextBox, and okCommand stores its text; then DOWN and FIRE
        // tick the checkbox, and DOWN and FIRE open the select as a List, where index 1 is the
        // option with value 2.
        Phone.key(Phone.FIRE);
        TextBox box = (TextBox) Phone.display().getCurrent();
        box.setString("hello world");
        Phone.screen.commandAction(command("okCommand"), box);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.display().getCurrent();
        list.setSelectedIndex(1, true);
        Phone.screen.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        focus("Send");
        Phone.key(Phone.FIRE);
        Phone.idle();
        assertEquals("POST /post", lastRequest());
        // Fields go in document order, a space is sent as '+', and the submit button's own name
        // and value are included.
        assertEquals("q=hello+world&c=on&s=2&go=Send", body("/post"));
        assertEquals("application/x-www-form-urlencoded", ((Headers) web.last()[1]).getFirst("Content-Type"));
    }

    @Test
    public void multipartFormSendsThePickedFile() throws Exception {
        web.put("/up", "text/html", "<form action=\"recv\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"text\" name=\"t\" value=\"v\"><input type=\"hidden\" name=\"h\" value=\"/E/up.txt\">"
                + "<input type=\"file\" name=\"f\"><input type=\"submit\" value=\"Up\"></form>");
        web.put("/recv", "text/html", "<p>got</p>");
        LoaderTest.open(web.url("/up"));
        // DOWN moves from the text field to the file field; FIRE opens a picker page run by
        // FileBrowser, and picking E and then up.txt returns to the form page.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        BrowserPage picker = Phone.screen.currentPage();
        assertTrue(picker.controller instanceof FileBrowser);
        focus("E");
        Phone.key(Phone.FIRE);
        focus("up.txt");
        Phone.key(Phone.FIRE);
        assertSame(Phone.screen.activePage(), Phone.screen.currentPage());
        focus("Up");
        Phone.key(Phone.FIRE);
        Phone.idle();
        String type = ((Headers) web.last()[1]).getFirst("Content-Type");
        // The multipart boundary is a fixed string, so the header can be compared exactly.
        assertEquals("multipart/form-data; boundary=----------izQ290kHh6g3Yn2IeyJCoc", type);
        String body = body("/recv");
        assertTrue(body, body.indexOf("name=\"t\"\r\n\r\nv\r\n") != -1);
        assertTrue(body, body.indexOf("filename=\"up.txt\"") != -1 && body.indexOf("file body") != -1);
        assertTrue("a path in a field that is no file field goes as text", body.indexOf("name=\"h\"\r\n\r\n/E/up.txt\r\n") != -1);
    }

    @Test
    public void wmlGoSendsTheValueItsSetvarSets() throws Exception {
        // The anchor's go sets v to 42 with setvar, and $(v) in its href is filled in when it is
        // activated; the next card also sees v.
        web.put("/w.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card><p><anchor>Go<go href=\"/g?x=$(v)\">"
                + "<setvar name=\"v\" value=\"42\"/></go></anchor></p></card></wml>");
        web.put("/g", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card><p>v is $(v)</p></card></wml>");
        LoaderTest.open(web.url("/w.wml"));
        focus("Go");
        Phone.key(Phone.FIRE);
        Phone.idle();
        assertEquals("GET /g?x=42", lastRequest());
        PageTable t = Phone.screen.activePage().currentTable();
        assertEquals("v is 42", t.extras.elementAt(LayoutTest.find(t, LayoutBuilder.T_TEXT)));
    }

    @Test
    public void secondWindowOpensAndSwitchingReturns() throws Exception {
        web.put("/win", "text/html", "<p>first window</p>");
        PageTable first = LoaderTest.open(web.url("/win"));
        BrowserPage one = Phone.screen.activePage();
        // '1' opens a second window that starts on the bookmark list; '3' opens the window menu,
        // and '1' there switches back to the first window with its table unchanged.
        Phone.key('1');
        BrowserPage two = Phone.screen.activePage();
        assertEquals(2, Phone.screen.pages.size());
        assertTrue(one != two);
        assertEquals("ext:bmk", two.currentTable().name);
        Phone.key('3');
        Menu windows = (Menu) StartTest.privateField(Phone.screen, "windowMenu");
        assertEquals(1, windows.active);
        Phone.key('1');
        assertSame(one, Phone.screen.activePage());
        assertSame(first, one.currentTable());
        // '#' then '2' opens the bookmark manager over the page
        Phone.key('#');
        Phone.key('2');
        assertTrue(Phone.screen.currentPage().controller instanceof BookmarkManager);
    }

    @Test
    public void wholePageViewMovesWithinTheScaledPageAndANextPageGetsBackTheRightKey() throws Exception {
        StringBuffer rows = new StringBuffer();
        // Forty link rows make the page taller than one cell, which the first assert checks.
        for (int i = 0; i < 40; i++) {
            rows.append("<p><a href=\"short\">row ").append(i).append("</a></p>");
        }
        web.put("/tall", "text/html", rows.toString());
        web.put("/short", "text/html", "<p>short</p>");
        PageTable t = LoaderTest.open(web.url("/tall"));
        BrowserPage w = Phone.screen.activePage();
        assertTrue(t.viewHeight > t.cellH);
        // Command 16 switches the page to the whole-page view, where the right soft key becomes
        // zoomCommand.
        Phone.screen.runCommand((byte) 16);
        assertSame(Phone.screen.zoomCommand, w.getRightSoftKey());
        // the scaled page fits: Right and Down move the focus, not the page
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals(0, t.baseY);
        assertEquals("row 1", t.extras.elementAt(t.lastIndex));
        // Opening /short from the scaled view must restore the default right command on the same
        // window.
        Phone.key(Phone.FIRE);
        Phone.idle();
        assertSame(Phone.screen.defaultRightCommand, w.getRightSoftKey());
    }
}
