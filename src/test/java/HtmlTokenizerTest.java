/*
 * Tests the HTML and WML tokenizer by reading whole documents into a compact token string and
 * comparing it with the expected one. Every case goes through the tokens helper, which also
 * asserts structure along the way: balanced start and end tags, an end tag straight after each
 * empty element, and END_DOCUMENT repeating once reached. The cases cover a messy HTML page,
 * malformed input, a WML deck with variables, and charset choice from the caller, a byte-order
 * mark or a meta tag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

import org.junit.Test;

public class HtmlTokenizerTest {

    /**
     * Opens the tokenizer on an in-memory copy of the bytes with the given charset, which may be
     * null or empty, and sets mode 0 before the first next call.
     */
    private static HtmlTokenizer open(byte[] data, String charset) throws IOException {
        HtmlTokenizer t = new HtmlTokenizer();
        t.open(new ByteArrayInputStream(data), charset);
        t.setMode(0, null);
        return t;
    }

    /**
     * Reads the whole stream the way the parsers do and writes it as "S:tag[attr=value]" (with
     * "/" when isEmptyElement), "E:tag" and "T:text". Checks on the way that every END_TAG closes the
     * innermost open START_TAG, that an empty element's END_TAG follows at once, and that
     * END_DOCUMENT stays.
     */
    private static String tokens(String doc) throws IOException {
        HtmlTokenizer t = open(doc.getBytes("UTF-8"), "UTF-8");
        StringBuffer sb = new StringBuffer();
        // Stack of tag names still open; each end tag must pop the same name.
        Stack open = new Stack();
        boolean empty = false;
        // Type 1 ends the loop; 2 prints as S, 3 as E, and any other type must be 4 and prints as
        // T.
        for (t.next(); t.type != 1; t.next()) {
            assertTrue("END_TAG right after an empty element", !empty || t.type == 3);
            if (t.type == 2) {
                sb.append(" S:").append(t.tagName);
                for (int i = 0; i < t.attrCount; i++) {
                    sb.append(i == 0 ? "[" : " ").append(t.attrName(i)).append('=').append(t.attrValue(i));
                }
                // Attributes print as [name=value ...], so an attribute without a value shows as
                // name=. The empty flag set here makes the next token be checked as the matching
                // end tag.
                sb.append(t.attrCount > 0 ? "]" : "").append((empty = t.isEmptyElement()) ? "/" : "");
                open.push(t.tagName);
            } else if (t.type == 3) {
                assertTrue("END_TAG " + t.tagName + " without START_TAG", !open.isEmpty());
                assertEquals("nesting", open.pop(), t.tagName);
                sb.append(" E:").append(t.tagName);
                // Mode 3 with an empty argument is set after every end tag before reading on; the
                // expected strings are produced under this call order.
                t.setMode(3, "");
                empty = false;
            } else {
                assertEquals(4, t.type);
                sb.append(" T:").append(t.getText());
            }
        }
        assertTrue("all elements closed before END_DOCUMENT", open.isEmpty());
        // Two more next calls after the end must still give type 1.
        t.next();
        t.next();
        assertEquals(1, t.type);
        t.close();
        // Removes the space put before the first token; an empty document gives an empty string.
        return sb.length() == 0 ? "" : sb.toString().substring(1);
    }

    @Test
    public void htmlPageComesOutPerfectlyNested() throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><title>T &amp;\n x</title>"
                + "<style>p{}<!-- a > b --></style></head>\n<body><!-- hidden <b> -->"
                + "<P CLASS=\"k\" id='i' data=v checked>a <p>b<br>c</span>d\n"
                + "<ul><li>1<li>2</ul><table><tr><td>x<td>y<tr><th>z</table>\n"
                + "<div><b>&amp; &lt; &#65;&#x42;&nbsp;&copy;&bogus; &amp</div>"
                + "<img src=i.png><input type=\"checkbox\" checked/><textarea>\n  a<b>\n</textarea>"
                + "<a href=\"?a=1&amp;b=2&copy=3\">l</a>x";
        // Expected: names lowercased, implied ends for p, li, td and tr, the unmatched </span>
        // dropped, comments dropped, style and textarea content kept raw, and entities decoded
        // except &bogus; and the unknown &copy=3 in an attribute.
        assertEquals("S:html S:head S:title T:T & x E:title S:style T:p{}<!-- a > b --> E:style E:head T: "
                + " S:body S:p[class=k id=i data=v checked=] T:a  E:p S:p T:b S:br/ E:br T:c T:d  E:p"
                + " S:ul S:li T:1 E:li S:li T:2 E:li E:ul"
                + " S:table S:tr S:td T:x E:td S:td T:y E:td E:tr S:tr S:th T:z E:th E:tr E:table T: "
                + " S:div S:b T:& < AB\u00a0\u00a9&bogus; & E:b E:div"
                + " S:img[src=i.png]/ E:img S:input[type=checkbox checked=]/ E:input"
                + " S:textarea T:  a<b>\n E:textarea S:a[href=?a=1&b=2&copy=3] T:l E:a T:x E:body E:html",
                tokens(page));
    }

    @Test
    public void malformedMarkupNeverThrowsAndStaysBalanced() throws IOException {
        // A < or & that starts no markup stays as text; an unclosed comment or quote ends input
        // without throwing, and open tags are closed at the end.
        assertEquals("T:a < b & c <3 &#; x", tokens("a < b & c <3 &#; x"));
        assertEquals("S:p T:x E:p", tokens("<p>x<!-- never closed <b>"));
        assertEquals("S:p T:x E:p", tokens("<p>x</><a href=\"never closed>y"));
        // The stray </b> is ignored, so the still open a is closed at the end; the unquoted value
        // keeps its apostrophe.
        assertEquals("S:a[b=c' d=e] T:f E:a", tokens("<a b=c' d=\"e\">f</b>"));
        // Script content stays raw text, so the </p> inside it closes nothing.
        assertEquals("S:script T:if (a<b) x = '</p>'; E:script", tokens("<script>if (a<b) x = '</p>';"));
        assertEquals("", tokens(""));
    }

    @Test
    public void wmlDeckKeepsVariablesAndNesting() throws IOException {
        // The XML declaration and DOCTYPE give no tokens, and $(v) and $$ stay unchanged in text
        // and attributes.
        String deck = "<?xml version=\"1.0\"?>\n<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\""
                + " \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n<wml>\n<card id=\"c1\" title=\"T\">\n"
                + "<onevent type=\"onenterforward\"><refresh><setvar name=\"v\" value=\"2\"/></refresh></onevent>\n"
                + "<p>Hi $(v) $$ &amp;<br/><anchor>Go<go href=\"x?a=$(v)\" method=\"post\">"
                + "<postfield name=\"n\" value=\"$(v)\"/></go></anchor>\n<input name=\"v\" value=\"1\"/>"
                + "<table columns=\"1\"><tr><td>c</td></tr></table></p>\n</card>\n</wml>\n";
        assertEquals("S:wml S:card[id=c1 title=T]"
                + " S:onevent[type=onenterforward] S:refresh S:setvar[name=v value=2]/ E:setvar E:refresh E:onevent"
                + " S:p T:Hi $(v) $$ & S:br/ E:br S:anchor T:Go S:go[href=x?a=$(v) method=post]"
                + " S:postfield[name=n value=$(v)]/ E:postfield E:go E:anchor T:  S:input[name=v value=1]/ E:input"
                + " S:table[columns=1] S:tr S:td T:c E:td E:tr E:table E:p E:card E:wml", tokens(deck));

        // With a null charset the first two next calls give wml and then card; getAttr gives null
        // for an attribute the tag lacks.
        HtmlTokenizer t = open(deck.getBytes("UTF-8"), null);
        t.next();
        t.next();
        assertEquals("card", t.tagName);
        assertEquals("T", t.getAttr(null, "title"));
        assertNull(t.getAttr(null, "newcontext"));
    }

    @Test
    public void charsetIsAppliedAndAnUnknownOneIsRefused() throws IOException {
        // An unknown charset name makes open throw UnsupportedEncodingException.
        try {
            open("<p>x</p>".getBytes("UTF-8"), "no-such-charset");
            fail("unknown charset accepted");
        } catch (UnsupportedEncodingException expected) {
        }

        // The byte 0xe9 decodes as one Latin-1 letter, and usedCharset reports the charset given.
        HtmlTokenizer t = open(new byte[] { 'c', 'a', 'f', (byte) 0xe9 }, "ISO-8859-1");
        t.next();
        assertEquals("caf\u00e9", t.getText());
        assertEquals("ISO-8859-1", t.usedCharset);

        // With no charset given, the UTF-8 bytes decode correctly and usedCharset names UTF-8.
        t = open("\u00a9 \u20ac".getBytes("UTF-8"), null);
        t.next();
        assertEquals("\u00a9 \u20ac", t.getText());
        assertEquals("UTF-8", t.usedCharset);

        // A BOM wins over the given charset; a meta declaration is used when none is given.
        t = open(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, (byte) 0xc3, (byte) 0xa9 }, "ISO-8859-1");
        t.next();
        assertEquals("\u00e9", t.getText());
        // An empty charset counts as none given. The four next calls pass the meta start, its end
        // and the p start to reach the text.
        t = open("<meta charset=\"iso-8859-1\"><p>\u00e9".getBytes("ISO-8859-1"), "");
        t.next();
        t.next();
        t.next();
        t.next();
        assertEquals("\u00e9", t.getText());
        assertEquals("iso-8859-1", t.usedCharset);
    }
}
