/*
 * End-to-end tests that drive the MIDlet by simulated key presses against a local web server,
 * checking the bookmark flows: adding the page in view, editing and opening from the home list,
 * folders, moving, deleting and the saved store. One server and one started phone serve the whole
 * class, so the bookmark store carries over from test to test. The third test moves the list back
 * up at its end for that reason. The helpers type text into an input, read the list rows, read the
 * stored addresses and name the selected row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkTest {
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

    /**
     * Precondition: the cursor is on a text input, so FIRE makes a TextBox the current
     * displayable. Sending the screen's okCommand then hands the text back as if the user
     * confirmed it.
     */
    static void type(String text) throws Exception {
        Phone.key(Phone.FIRE);
        TextBox box = (TextBox) Phone.display().getCurrent();
        box.setString(text);
        Phone.screen.commandAction(PageTest.command("okCommand"), box);
    }

    /** The names of the rows of the list in view. */
    static String rows() {
        // Rows are the entries of type -120, one of the types StringUtil.isFocusable lets take the
        // cursor.
        return Phone.rows(-120);
    }

    static Vector stored() {
        return BookmarkManager.getUrls();
    }

    @Test
    public void addThePageInViewThenOpenItFromHome() throws Exception {
        web.put("/bm", "text/html", "<title>Mark me</title><p>page</p>");
        LoaderTest.open(web.url("/bm"));
        Phone.key(Phone.LEFT_SOFT);
        // Two keys pick an entry of the menu and then of its submenu; the next assertion shows
        // they open the add-bookmark form.
        Phone.keys("14");
        PageTable form = Phone.screen.currentPage().currentTable();
        assertEquals("ext:bmk-add-bookmark", form.name);
        // The form's field "n" comes prefilled with the page title.
        assertEquals("Mark me", StringUtil.formValues(form).get("n"));
        Phone.key(Phone.LEFT_SOFT);
        assertSame(Phone.screen.activePage(), Phone.screen.currentPage());
        assertTrue(stored().contains(web.url("/bm")));
        // '0' is the fixed home key; the new bookmark is listed last, hence the ",Mark me" suffix.
        Phone.key('0');
        assertTrue(rows().endsWith(",Mark me"));
        // These loops never end if the row is missing, so a broken list hangs the test instead of
        // failing it.
        while (!"Mark me".equals(selected())) {
            Phone.key(Phone.DOWN);
        }
        // '1' on the home list: the quick menu; its Edit form gets the save and back keys
        Phone.key('1');
        Phone.key('2');
        assertEquals("ext:bmk-mod-bookmark", Phone.screen.currentPage().currentTable().name);
        assertEquals(WebClient.bookmarkLabels[21], Phone.screen.currentPage().getLeftSoftKey().label);
        type("Marked");
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(rows().endsWith(",Marked"));
        assertEquals(WebClient.buttonLabels[0], Phone.screen.currentPage().getLeftSoftKey().label);
        while (!"Marked".equals(selected())) {
            Phone.key(Phone.DOWN);
        }
        // Comparing request counts shows that opening the bookmark fetched the page exactly once.
        int requests = web.requests.size();
        Phone.key(Phone.FIRE);
        Phone.idle();
        assertEquals(requests + 1, web.requests.size());
        assertEquals("Mark me", Phone.screen.activePage().getTitle());
    }

    @Test
    public void folderMoveInAndBackDeleteAfterQuestionAndReadBack() throws Exception {
        // Command 4 is what '#' then '2' runs by default: that key binds function 13, and
        // COMMANDS[13] is 4.
        Phone.screen.runCommand((byte) 4);
        BrowserPage manager = Phone.screen.currentPage();
        assertTrue(manager.controller instanceof BookmarkManager);
        // Menu > Managemen > Folder Baru
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("52");
        type("Docs");
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(rows().indexOf("Docs") != -1);
        // the first bookmark into the folder: Managemen > Pindah ke Folder, then the folder's radio
        Phone.key(Phone.UP);
        while (!"Support Forum".equals(selected())) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("55");
        PageTable choose = manager.currentTable();
        assertEquals("ext:bmk-list-catalog", choose.name);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        // Inside the folder the list shows a " .. " row first, then the one bookmark moved into
        // it.
        assertEquals(" .. ,Support Forum", rows());
        // and back to the root
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("55");
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(rows().startsWith("Support Forum"));
        // delete after the question
        Phone.key(Phone.LEFT_SOFT);
        Phone.key('2');
        assertTrue(rows().startsWith("Support Forum"));
        Phone.key(Phone.FIRE);
        assertTrue(rows().indexOf("Support Forum") == -1);
        // a new start reads the tree back from store "B"
        Vector addresses = stored();
        // The deleted bookmark's address is gone from the stored list, while an empty address is
        // kept.
        assertTrue(addresses.contains(""));
        assertTrue(!addresses.contains("http://forum.example/"));
        Phone.key(Phone.RIGHT_SOFT);
        assertNull(Phone.screen.currentPage().controller);
    }

    @Test
    public void homeListShowsTheStoreAfterTheManagerOpensABookmark() throws Exception {
        web.put("/kept", "text/html", "<title>Kept</title><p>page</p>");
        LoaderTest.open(web.url("/kept"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("14");
        Phone.key(Phone.LEFT_SOFT);
        // in the manager: delete Home Portal, then open Kept from there
        Phone.screen.runCommand((byte) 4);
        while (!"Home Portal".equals(selected())) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.LEFT_SOFT);
        Phone.key('2');
        Phone.key(Phone.FIRE);
        while (!"Kept".equals(selected())) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.idle();
        Phone.key('0');
        // The home list must read the store again, not a copy held from before the manager deleted
        // the entry.
        assertEquals(-1, rows().indexOf("Home Portal"));
        // a quick-menu move on the home list saves "B" from the list shown
        Phone.key('1');
        Phone.key('5');
        assertTrue(!stored().contains("http://portal.example/"));
        assertTrue(stored().contains(web.url("/kept")));
        // and back up, for the other tests
        while (!"Support Forum".equals(selected())) {
            Phone.key(Phone.UP);
        }
        Phone.key('1');
        Phone.key('4');
        assertTrue(rows().startsWith("Support Forum,"));
    }

    /**
     * lastIndex indexes parentIds, which gives the item index of the selected row; -1 means
     * nothing is selected and yields null, so the callers' equals checks keep looping.
     */
    static String selected() {
        PageTable t = Phone.screen.currentPage().currentTable();
        return t.lastIndex < 0 ? null : ((PageItem) t.items.elementAt(t.parentIds[t.lastIndex])).label;
    }
}
