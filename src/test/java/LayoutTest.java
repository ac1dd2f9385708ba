/*
 * Lays out HTML and WML pages on the started phone without a network and checks the resulting page
 * table: positions within the cell, link targets, form values, style colours, alignment, font
 * flags and the painted focus. layOut builds a PageLoader for the active page, marks it active and
 * calls its private show method by reflection, so the table read afterwards is the one that page
 * now holds. Tests locate entries by type code with find or by text with entry, and share counts
 * pixels of a painted screen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start(null);
    }

    /**
     * Lays a page out through the loader's own parse step (no network): HTML or WML.
     */
    static PageTable layOut(String url, String page, boolean wml) throws Exception {
        // The loader writes into the active page, so each call replaces the table the previous
        // call produced.
        BrowserPage w = Phone.screen.activePage();
        PageLoader l = new PageLoader(Phone.screen, w, url, null, null, false);
        // Sets the private active flag to true by reflection, as no load was started to set it,
        // before calling the show method directly.
        Field active = PageLoader.class.getDeclaredField("active");
        active.setAccessible(true);
        active.setBoolean(l, true);
        l.url = url;
        // Both show methods take the body bytes, a second argument passed as null, and the page
        // URL that relative links are resolved against.
        Method m = PageLoader.class.getDeclaredMethod(wml ? "showWml" : "showHtml", new Class[]{byte[].class, String.class, String.class});
        m.setAccessible(true);
        m.invoke(l, new Object[]{page.getBytes("UTF-8"), null, url});
        return w.currentTable();
    }

    /**
     * Returns the index of the first entry with the type code, scanning up to capacity, or -1.
     */
    static int find(PageTable t, int type) {
        for (int i = 0; i < t.capacity; i++) {
            if (t.typeCodes[i] == type) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void htmlPageLaysOutTextLinksAndFormFieldsInsideTheCell() throws Exception {
        // Image quality is 0 during this layout and is set to 3 afterwards; the img entry is then
        // sized from its alt text, whose width plus 4 the later assertion checks.
        SettingsStore.imageQuality = 0;
        PageTable t = layOut("http://h.test/d/p.html", "<html><head><title>T</title></head><body><h1>Head</h1>"
                + "<p>Some words that are long enough to wrap onto a second line of the page, surely more than once "
                + "<a href=\"next.html\">next page</a> <b>bold</b></p><img src=\"i.png\" alt=\"pic\">"
                + "<form action=\"/send\" method=\"post\"><input name=\"q\" value=\"x\"><input type=\"hidden\" name=\"h\" value=\"hid\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"1\" checked><input type=\"checkbox\" name=\"d\" value=\"2\">"
                + "<input type=\"radio\" name=\"r\" value=\"a\"><input type=\"radio\" name=\"r\" value=\"b\" checked>"
                + "<select name=\"s\"><option value=\"1\">one<option value=\"2\" selected>two</select>"
                + "<input type=\"submit\" value=\"Go\"></form><hr><table><tr><td>a<td>b</table></body></html>", false);
        SettingsStore.imageQuality = 3;
        assertEquals("T", new String(t.rawData, "UTF-8"));
        // The table must be filled exactly, so the last used index is capacity minus one.
        assertEquals(t.capacity - 1, t.maxIndex);
        for (int i = 0; i < t.capacity; i++) {
            // Every entry must start at x 0 or more and end at or before the cell width.
            assertTrue("entry " + i + " inside the cell", t.xPositions[i] >= 0 && t.xPositions[i] + t.widths[i] <= t.cellW);
        }
        int link = find(t, LayoutBuilder.T_LINK);
        // A link entry points through parentIds to its PageItem, whose valueData holds the URL
        // resolved against the page's folder d/.
        PageItem a = (PageItem) t.items.elementAt(t.parentIds[link]);
        assertEquals("http://h.test/d/next.html", new String(a.valueData, "UTF-8"));
        assertEquals("next page", t.extras.elementAt(link));
        int first = find(t, LayoutBuilder.T_TEXT);
        // The link lies lower than the entry just after the first text entry, which shows the long
        // paragraph wrapped.
        assertTrue("the paragraph wraps", t.yPositions[link] > t.yPositions[first + 1]);
        int img = find(t, LayoutBuilder.T_IMAGE);
        assertEquals(StringUtil.getStringWidth(t.index, "pic") + 4, t.widths[img]);
        // The hr rule follows the submit button in entry order.
        assertTrue(find(t, LayoutBuilder.T_RULE) > find(t, LayoutBuilder.T_BUTTON));
        // formValues gives what a submit would send: checked box c but not d, the checked radio
        // value b, selected option 2 and the hidden field.
        Hashtable values = StringUtil.formValues(t);
        assertEquals("x", values.get("q"));
        assertEquals("hid", values.get("h"));
        assertEquals("1", values.get("c"));
        assertFalse(values.containsKey("d"));
        assertEquals("b", values.get("r"));
        assertEquals("2", values.get("s"));
        // With focus on the link, focusedLink returns its URL as the first element.
        t.lastIndex = (short) link;
        assertEquals("http://h.test/d/next.html", BrowserPage.focusedLink(t)[0]);
        // For the checkbox entry, fieldOf gives the name at index 0 and an Integer 1 at index 3.
        Object[] field = BrowserPage.fieldOf(t, (short) find(t, LayoutBuilder.T_CHECK));
        assertEquals("c", field[0]);
        assertEquals(new Integer(1), field[3]);
    }

    @Test
    public void wmlCardLaysOutItsLinksInputsAndActions() throws Exception {
        PageTable t = layOut("http://h.test/w.wml", "<?xml version=\"1.0\"?><wml><card id=\"one\" title=\"Kartu\">"
                + "<p align=\"center\">Hi <a href=\"two.wml\">1</a></p><p><input name=\"v\" value=\"7\"/>"
                + "<select name=\"s\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
                + "<select name=\"k\" value=\"b\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
                + "<select name=\"z\" value=\"none\"><option value=\"x\">X</option><option value=\"y\">Y</option></select>"
                + "<anchor>Send<go href=\"/s\" method=\"post\"><postfield name=\"p\" value=\"$(v)\"/></go></anchor>"
                + "<do type=\"accept\" label=\"OK\"><go href=\"/ok\"/></do></p></card></wml>", true);
        // The card title becomes the table's title text.
        assertEquals("Kartu", new String(t.rawData, "UTF-8"));
        int link = find(t, LayoutBuilder.T_LINK);
        // The relative link in a deck at the root resolves against the host's root.
        assertEquals("http://h.test/two.wml", BrowserPage.focusedLink(t) == null ? null : new String(((PageItem) t.items.elementAt(t.parentIds[link])).valueData, "UTF-8"));
        // The link labelled 1 holds the focus right after layout.
        assertEquals("the numeric link is the access key", link, t.lastIndex);
        assertTrue("centred", t.xPositions[find(t, LayoutBuilder.T_TEXT)] > LayoutBuilder.margin);
        Hashtable values = StringUtil.formValues(t);
        assertEquals("7", values.get("v"));
        assertEquals("a", values.get("s"));
        // k takes its value attribute b, z names no option so the first one is used, and the
        // postfield keeps $(v) unexpanded.
        assertEquals("b", values.get("k"));
        assertEquals("an unmatched value starts at the first option", "x", values.get("z"));
        assertEquals("$(v)", values.get("p"));
        int button = find(t, LayoutBuilder.T_BUTTON);
        assertEquals("OK", ((PageItem) t.items.elementAt(t.parentIds[button])).label);
        // a card longer than the table's first room, laid out again after its onenterforward
        StringBuffer lines = new StringBuffer();
        // Three hundred br-separated lines; after the onenterforward refresh lays the card out
        // again, the last one, l299, must still have an entry.
        for (int i = 0; i < 300; i++) {
            lines.append("l").append(i).append("<br/>");
        }
        t = layOut("http://h.test/long.wml", "<?xml version=\"1.0\"?><wml><card><onevent type=\"onenterforward\"><refresh>"
                + "<setvar name=\"x\" value=\"1\"/></refresh></onevent><p>$(x) " + lines + "</p></card></wml>", true);
        assertTrue(entry(t, "l299") != -1);
    }

    /**
     * Returns the index of the first entry whose extras text equals the string, or -1.
     */
    static int entry(PageTable t, String text) {
        for (int i = 0; i < t.capacity; i++) {
            if (text.equals(t.extras.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void alignmentColoursAndEmphasisEndWithTheirElements() throws Exception {
        PageTable t = layOut("http://h.test/s.html", "<style>.c { color: rgb(0,128,0) } .o { color: olive }</style>"
                + "<p align=\"center\">mid</p><p>left</p><p class=\"c\">green</p><p class=\"o\">olive</p>", false);
        // Centred text starts right of the margin and the next paragraph is back at the margin, so
        // alignment ends with its p.
        assertTrue(t.xPositions[entry(t, "mid")] > LayoutBuilder.margin);
        assertEquals(LayoutBuilder.margin, t.xPositions[entry(t, "left")]);
        // rgb(0,128,0) and the keyword olive become 0x008000 and 0x808000.
        assertEquals(0x008000, t.colors[entry(t, "green")]);
        assertEquals(0x808000, t.colors[entry(t, "olive")]);
        t = layOut("http://h.test/e.wml", "<?xml version=\"1.0\"?><wml><card><p><b><em>it</em> bold</b></p></card></wml>", true);
        // Text inside both b and em has font bits 1 and 2; after em ends, only bit 1 remains.
        assertEquals(1 | 2, t.fontIndexes[entry(t, "it")] & 7);
        assertEquals(1, t.fontIndexes[entry(t, " bold")] & 7);
    }

    @Test
    public void styleSheetRulesAfterUniversalAttributeAtRulesAndEscapesStillApply() throws Exception {
        String green = "{ color: #008000 }";
        // A universal rule before .u must not stop the class rule from applying.
        PageTable t = layOut("http://h.test/u.html", "<style>* { margin: 0 } .u " + green + "</style><p class=\"u\">u</p>", false);
        assertEquals(0x008000, t.colors[entry(t, "u")]);
        // Rules follow a selector list with an attribute selector, an at-rule block and a value
        // with a CSS escape; every later class rule must still colour its paragraph. Paragraphs mn
        // and nk check that a second class adds its property without losing the first.
        t = layOut("http://h.test/a.html", "<style>.a, input[type=text] " + green + " p[title] { color: red } .b " + green
                + " @font-face { font-family: x } .c " + green + " .d { font-family: \"x\\41\" } .e " + green
                + " .m { text-align: center } .n { color: #000080 } .k { border: 1px solid #000000 }</style>"
                + "<p class=\"a\">a</p><p class=\"b\">b</p><p class=\"c\">c</p><p class=\"e\">e</p><p class=\"m n\">mn</p>"
                + "<p class=\"n k\">nk</p>", false);
        assertEquals(0x008000, t.colors[entry(t, "a")]);
        assertEquals(0x008000, t.colors[entry(t, "b")]);
        assertEquals(0x008000, t.colors[entry(t, "c")]);
        assertEquals(0x008000, t.colors[entry(t, "e")]);
        assertTrue("a later class keeps the centring", t.xPositions[entry(t, "mn")] > LayoutBuilder.margin);
        assertTrue("a later class gives the border", find(t, LayoutBuilder.T_RULE) != -1);
    }

    /**
     * The share of an entry's box painted in the colour.
     */
    static double share(Image img, PageTable t, int i, int color) {
        // Counts pixels of the entry's box equal to the colour; y is moved down by the screen's
        // top offset and up by baseY to turn layout coordinates into screen ones.
        int n = 0;
        for (int x = 0; x < t.widths[i]; x++) {
            for (int y = 0; y < t.heights[i]; y++) {
                if (Phone.pixel(img, t.xPositions[i] + x, Screen.topOffset + t.yPositions[i] - t.baseY + y) == color) {
                    n++;
                }
            }
        }
        return n / (double) (t.widths[i] * t.heights[i]);
    }

    @Test
    public void paintingHighlightsTheFocusedLink() throws Exception {
        PageTable t = layOut("http://h.test/x.html", "<p><a href=\"a.html\">first link</a></p><p><a href=\"b.html\">second link</a></p>", false);
        int first = find(t, LayoutBuilder.T_LINK);
        // The second link is taken as the entry right after the first.
        int second = first + 1;
        t.lastIndex = (short) second;
        Image img = Phone.paint();
        // Palette slot 7 is the focus colour; over 30% of the focused link's box must be in it,
        // and under 5% of the other link's box.
        int focus = Phone.screen.palette[7];
        assertTrue("focused link filled", share(img, t, second, focus) > 0.3);
        assertTrue("other link not filled", share(img, t, first, focus) < 0.05);
        assertNotNull(img);
    }
}
