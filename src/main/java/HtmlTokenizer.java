import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Markup reader of the HTML and WML parsers.
 *
 * <p>
 * The whole document is read into memory and cut into tokens: START_TAG (2), END_TAG (3),
 * TEXT (4) and at the end END_DOCUMENT (1). Comments, DOCTYPE and processing instructions are
 * skipped, and entities are decoded inside text, so ENTITY_REF (6) tokens are never produced.
 * </p>
 * <p>
 * Both parsers end an element at the first END_TAG they see, so the stream is always perfectly
 * nested: a stack of open elements gives void and self-closed elements their END_TAG at once,
 * closes what HTML closes implicitly (p, li, td, tr, option, ...), closes the elements above an
 * end tag's element, drops stray end tags and closes everything left open at the end of input.
 * Inside a &lt;wml&gt; element the HTML implied end tags are off, as WML decks are well-formed.
 * </p>
 */
final class HtmlTokenizer {
    /**
     * Token code of the current token; 0 before the first next().
     */
    int type = 0;
    String tagName = null;
    int attrCount = 0;
    String usedCharset = null;

    private static final String[] NONE = new String[0];

    /** Elements without content. */
    private static final String VOID = " area base br col embed frame hr img input keygen link meta param source track wbr ";
    /** Start tags that close an open p. */
    private static final String BLOCK = " address article aside blockquote center dd details dir div dl dt fieldset figure footer form h1 h2 h3 h4 h5 h6 header hr li main menu nav ol p pre section table ul ";
    /** Elements an implied or generic end tag search does not look past. */
    private static final String SCOPE = " applet button caption html marquee object table td th template ";
    /**
     * End tags of these elements search only up to the nearest open table.
     */
    private static final String TABLE_PARTS = " caption table tbody td tfoot th thead tr ";
    private static final String HEADINGS = " h1 h2 h3 h4 h5 h6 ";
    /** Names of U+00A0 to U+00FF, in order. */
    private static final String LATIN1 = " nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr"
            + " deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest"
            + " Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml"
            + " ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig"
            + " agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml"
            + " eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml ";
    /** Names of the other entities; their characters are in OTHER_CHARS at the same index. */
    private static final String OTHER_NAMES = " amp lt gt quot apos OElig oelig Scaron scaron Yuml fnof circ tilde"
            + " ensp emsp thinsp zwnj zwj lrm rlm ndash mdash lsquo rsquo sbquo ldquo rdquo bdquo dagger Dagger"
            + " bull hellip permil prime Prime lsaquo rsaquo euro trade larr uarr rarr darr harr minus ";
    /**
     * Must stay in the order of OTHER_NAMES: a name's character is at the index given by the count
     * of spaces before it, so "amp" gives '&'.
     */
    private static final String OTHER_CHARS = "&<>\"'\u0152\u0153\u0160\u0161\u0178\u0192\u02c6\u02dc"
            + "\u2002\u2003\u2009\u200c\u200d\u200e\u200f\u2013\u2014\u2018\u2019\u201a\u201c\u201d\u201e\u2020\u2021"
            + "\u2022\u2026\u2030\u2032\u2033\u2039\u203a\u20ac\u2122\u2190\u2191\u2192\u2193\u2194\u2212";
    /** Entities that are also recognised in text without the closing ';'. */
    private static final String LEGACY = " amp lt gt quot nbsp copy reg ";
    /** Windows-1252 meaning of the numeric references &amp;#128; to &amp;#159;. */
    private static final String CP1252 = "\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
            + "\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";

    private InputStream stream;
    /** The whole decoded document, and the read position in it. */
    private String src;
    private int pos;

    private String text;
    private boolean emptyElement;
    private String[] names = NONE;
    private String[] values = NONE;

    /** Names of the open elements, outermost first. */
    private Vector openTags = new Vector();
    /** Open elements from this index up get their END_TAG before anything else is given out. */
    private int closeTo;
    /** A token scanned but not given out yet (type 0 = none). */
    private int heldType;
    private String heldName;
    private String heldText;
    private String[] heldNames;
    private String[] heldValues;
    private boolean heldEmpty;
    /** END_TAG owed to the empty element just given out. */
    private String emptyEnd;
    /** Element whose content is read next as raw text. */
    private String rawTag;
    private boolean wml;

    /**
     * Reads the whole stream in the given charset (null or empty: BOM, then an XML or meta
     * declaration in the first bytes, then UTF-8). A byte order mark always wins.
     *
     * @throws UnsupportedEncodingException if the given charset is not known
     */
    final void open(InputStream in, String charset) throws IOException {
        // Resets every field, which also leaves src null for the check below.
        close();
        stream = in;
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        buf = out.toByteArray();
        out = null;
        int skip = 0;
        n = buf.length;
        String cs = charset;
        // A byte order mark overrides the given charset and is not part of the text.
        if (n >= 3 && (buf[0] & 0xff) == 0xef && (buf[1] & 0xff) == 0xbb && (buf[2] & 0xff) == 0xbf) {
            cs = "UTF-8";
            skip = 3;
        } else if (n >= 2 && (buf[0] & 0xff) == 0xfe && (buf[1] & 0xff) == 0xff) {
            cs = "UTF-16BE";
            skip = 2;
        } else if (n >= 2 && (buf[0] & 0xff) == 0xff && (buf[1] & 0xff) == 0xfe) {
            cs = "UTF-16LE";
            skip = 2;
        } else if (cs == null || cs.length() == 0) {
            // Without a byte order mark skip is 0, so this decodes the same bytes as the general
            // case below; an unknown sniffed name falls back to UTF-8.
            cs = sniff(buf);
            try {
                src = new String(buf, 0, n, cs);
            } catch (UnsupportedEncodingException e) {
                cs = "UTF-8";
            }
        }
        // Still null unless the sniffed decode above succeeded.
        if (src == null) {
            try {
                src = new String(buf, skip, n - skip, cs);
            } catch (IllegalArgumentException e) {
                throw new UnsupportedEncodingException(cs);
            }
        }
        usedCharset = cs;
    }

    /** Returns the charset an XML or meta declaration in the first bytes names, else "UTF-8". */
    private static String sniff(byte[] data) {
        // Each of the first 1024 bytes becomes one char, so an ASCII declaration is found in any
        // ASCII-compatible charset.
        int n = Math.min(data.length, 1024);
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (data[i] & 0xff);
        }
        String head = new String(chars).toLowerCase();
        String found = null;
        if (head.startsWith("<?xml")) {
            int end = head.indexOf("?>");
            int at = head.indexOf("encoding");
            // The encoding must lie inside the declaration, before "?>".
            if (at > 0 && (end < 0 || at < end)) {
                found = declared(head, at + 8);
            }
        } else {
            // The first meta tag with "charset" before its own '>' wins.
            for (int at = head.indexOf("<meta"); at >= 0 && found == null; at = head.indexOf("<meta", at + 5)) {
                int end = head.indexOf('>', at);
                int c = head.indexOf("charset", at);
                if (c > 0 && (end < 0 || c < end)) {
                    found = declared(head, c + 7);
                }
            }
        }
        // A declaration readable one byte per char rules out UTF-16, so that name is replaced by
        // UTF-8.
        return found == null || found.startsWith("utf-16") ? "UTF-8" : found;
    }

    /** Reads the value after "=" in a charset or encoding declaration at index at of head. */
    private static String declared(String head, int at) {
        int n = head.length();
        while (at < n && isSpace(head.charAt(at))) {
            at++;
        }
        if (at >= n || head.charAt(at) != '=') {
            return null;
        }
        at++;
        while (at < n && (isSpace(head.charAt(at)) || head.charAt(at) == '"' || head.charAt(at) == '\'')) {
            at++;
        }
        int s = at;
        char c;
        while (at < n && (isNameChar(c = head.charAt(at)) || c == '-' || c == '_' || c == '.' || c == ':')) {
            at++;
        }
        return at > s ? head.substring(s, at) : null;
    }

    /** Moves to the next token; never throws, and stays on END_DOCUMENT once there. */
    final void next() {
        if (type == 1) {
            return;
        }
        text = null;
        emptyElement = false;
        // Order of output: the END_TAG owed to an empty element, then the closes down to closeTo,
        // then the held token, and only then more input.
        if (emptyEnd != null) {
            set(3, emptyEnd);
            emptyEnd = null;
            return;
        }
        while (true) {
            int size = openTags.size();
            // One END_TAG per call, innermost first, until only closeTo elements remain open.
            if (size > closeTo) {
                set(3, (String) openTags.elementAt(size - 1));
                openTags.removeElementAt(size - 1);
                return;
            }
            // A held token goes out only after the closes its scan caused.
            if (heldType != 0) {
                set(heldType, heldName);
                if (heldType == 4) {
                    text = heldText;
                } else {
                    names = heldNames;
                    values = heldValues;
                    attrCount = names.length;
                    if (heldEmpty) {
                        emptyElement = true;
                        emptyEnd = heldName;
                    } else {
                        openTags.addElement(heldName);
                        // The rules in startTag and endTag only ever lower closeTo below this.
                        closeTo = openTags.size();
                    }
                }
                heldType = 0;
                heldText = null;
                heldNames = heldValues = null;
                return;
            }
            // At the end of input, closeTo 0 closes every open element one call at a time;
            // END_DOCUMENT follows once none is open.
            if (src == null || pos >= src.length()) {
                if (size == 0) {
                    set(1, null);
                    return;
                }
                closeTo = 0;
            } else if (rawTag != null) {
                scanRaw();
            } else if (isTagStart(pos)) {
                scanTag();
            } else {
                scanText();
            }
        }
    }

    /**
     * Clears the attributes, so END_TAG, TEXT and END_DOCUMENT tokens have none.
     */
    private void set(int type, String name) {
        this.type = type;
        tagName = name;
        attrCount = 0;
        names = values = NONE;
    }

    /**
     * Called by the parsers with the current token type (0 after open, 3 at each END_TAG they
     * have handled). The stream does not depend on it, so it does nothing.
     */
    final void setMode(int type, String text) {
    }

    /** Tells whether the current START_TAG is empty; its END_TAG is then the next token. */
    final boolean isEmptyElement() {
        return type == 2 && emptyElement;
    }

    /** Returns the decoded text of a TEXT token, else null. */
    final String getText() {
        return type == 4 ? text : null;
    }

    /**
     * An index out of range gives "" rather than an exception.
     */
    final String attrName(int index) {
        return index >= 0 && index < attrCount ? names[index] : "";
    }

    final String attrValue(int index) {
        return index >= 0 && index < attrCount ? values[index] : "";
    }

    /**
     * The namespace is ignored and names match in any case; duplicates were dropped while
     * scanning.
     */
    final String getAttr(String namespace, String name) {
        for (int i = 0; i < attrCount; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        return null;
    }

    final void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        stream = null;
        src = null;
        text = tagName = heldName = heldText = emptyEnd = rawTag = null;
        names = values = NONE;
        heldNames = heldValues = null;
        attrCount = pos = closeTo = heldType = type = 0;
        wml = emptyElement = false;
        openTags.removeAllElements();
    }

    /** Reads a start or end tag at pos and applies the nesting rules to it. */
    private void scanTag() {
        int len = src.length();
        int p = pos + 1;
        // isTagStart has made sure a char follows '<'.
        boolean end = src.charAt(p) == '/';
        if (end) {
            p++;
        }
        int s = p;
        char c;
        while (p < len && !isSpace(c = src.charAt(p)) && c != '/' && c != '>') {
            p++;
        }
        // Lower-cased so the element lists match any spelling.
        String name = src.substring(s, p).toLowerCase();
        Vector attrs = end ? null : new Vector();
        boolean empty = false;
        while (true) {
            if (p >= len) {
                // An unterminated tag drops the rest of the input.
                pos = len; // unterminated tag: dropped
                return;
            }
            c = src.charAt(p);
            if (c == '>') {
                p++;
                break;
            }
            // Attributes of end tags are skipped.
            if (isSpace(c) || end) {
                p++;
                continue;
            }
            if (c == '/') {
                // '/' counts only directly before '>': "<div/>" is empty, a '/' followed by
                // anything else is not.
                empty = ++p < len && src.charAt(p) == '>';
                continue;
            }
            s = p++;
            while (p < len && !isSpace(c = src.charAt(p)) && c != '/' && c != '>' && c != '=') {
                p++;
            }
            String attr = src.substring(s, p).toLowerCase();
            while (p < len && isSpace(src.charAt(p))) {
                p++;
            }
            String value = "";
            if (p < len && src.charAt(p) == '=') {
                p++;
                while (p < len && isSpace(src.charAt(p))) {
                    p++;
                }
                if (p < len && ((c = src.charAt(p)) == '"' || c == '\'')) {
                    s = ++p;
                    // An unclosed quote runs the value to the end of input.
                    if ((p = src.indexOf(c, p)) < 0) {
                        p = len;
                    }
                    value = decode(s, p, 2);
                    p = Math.min(p + 1, len);
                } else {
                    s = p;
                    // An unquoted value ends at whitespace or '>'.
                    while (p < len && !isSpace(c = src.charAt(p)) && c != '>') {
                        p++;
                    }
                    value = decode(s, p, 2);
                }
            }
            // attrs holds name, value pairs; stepping back by two compares names only, so the
            // first of duplicate attributes wins.
            int i = attrs.size() - 2;
            while (i >= 0 && !attr.equals(attrs.elementAt(i))) {
                i -= 2;
            }
            if (i < 0) {
                attrs.addElement(attr);
                attrs.addElement(value);
            }
        }
        pos = p;
        if (end) {
            endTag(name);
        } else {
            startTag(name, attrs, empty);
        }
    }

    private void startTag(String name, Vector attrs, boolean empty) {
        // Implied end tags apply to HTML only.
        if (!wml) {
            int at = -1;
            if (in(BLOCK, name)) {
                // A block start closes an open p unless a scope element lies between them.
                at = find(" p ", SCOPE);
            }
            if ("li".equals(name)) {
                // lower keeps the outer of two indexes, as closing from it closes both: lower(5,
                // 3) and lower(-1, 3) give 3.
                at = lower(at, find(" li ", SCOPE + "ol ul "));
            } else if ("dd".equals(name) || "dt".equals(name)) {
                at = lower(at, find(" dd dt ", SCOPE + "dl "));
            } else if ("option".equals(name) || "optgroup".equals(name)) {
                // An option closes an open option; an optgroup closes an option or optgroup;
                // neither looks past select.
                at = lower(at, find("option".equals(name) ? " option " : " option optgroup ", " select "));
            } else if ("tr".equals(name)) {
                at = lower(at, find(" tr ", " table "));
            } else if ("td".equals(name) || "th".equals(name)) {
                at = lower(at, find(" td th ", " tr table "));
            } else if ("thead".equals(name) || "tbody".equals(name) || "tfoot".equals(name)) {
                at = lower(at, find(" thead tbody tfoot ", " table "));
            } else if ("a".equals(name)) {
                at = lower(at, find(" a ", SCOPE));
            } else if ("body".equals(name)) {
                at = lower(at, find(" head ", " html "));
            }
            int top = openTags.size() - 1;
            // A heading directly inside a heading closes it.
            if (in(HEADINGS, name) && top >= 0 && in(HEADINGS, (String) openTags.elementAt(top))) {
                at = lower(at, top);
            }
            if (at >= 0) {
                closeTo = at;
            }
        }
        // Checked after the rules above, so the wml start tag itself still follows HTML rules;
        // stays on until close().
        if ("wml".equals(name)) {
            wml = true;
        }
        // Void elements are empty even without "/>".
        empty = empty || in(VOID, name);
        // Raw content applies only to elements that have content.
        if (!empty && ("script".equals(name) || "style".equals(name) || "textarea".equals(name) || "title".equals(name))) {
            rawTag = name;
        }
        // Held so the closes set above go out before this START_TAG.
        heldType = 2;
        heldName = name;
        heldEmpty = empty;
        int n = attrs.size() / 2;
        heldNames = new String[n];
        heldValues = new String[n];
        for (int i = 0; i < n; i++) {
            heldNames[i] = (String) attrs.elementAt(2 * i);
            heldValues[i] = (String) attrs.elementAt(2 * i + 1);
        }
    }

    /** Closes the element an end tag names, with all above it; a stray end tag is dropped. */
    private void endTag(String name) {
        // Ignored in HTML.
        if (!wml && ("body".equals(name) || "html".equals(name))) {
            return; // closed at the end of input, so later content stays inside
        }
        // Table parts look no further than the nearest open table, table itself looks through all
        // open elements, others stop at a scope element; "</td>" with no td inside the current
        // table is dropped.
        int at = find(' ' + name + ' ', !in(TABLE_PARTS, name) ? SCOPE : "table".equals(name) ? " " : " table ");
        if (at >= 0) {
            closeTo = at;
        }
    }

    /**
     * Returns the index of the innermost open element named in names, or -1 when there is none
     * or an element named in stops comes first.
     */
    private int find(String names, String stops) {
        for (int i = openTags.size() - 1; i >= 0; i--) {
            String name = (String) openTags.elementAt(i);
            if (in(names, name)) {
                return i;
            }
            if (in(stops, name)) {
                break;
            }
        }
        return -1;
    }

    /**
     * Returns whichever of a and b is the smaller index of 0 or more, or -1 when both are -1.
     */
    private static int lower(int a, int b) {
        return a < 0 || b >= 0 && b < a ? b : a;
    }

    /** Tells whether the space-separated list (with a space at each end) holds name. */
    private static boolean in(String list, String name) {
        // The list must begin and end with a space so that only whole names match.
        return name.length() > 0 && list.indexOf(' ' + name + ' ') >= 0;
    }

    /**
     * Reads text up to the next tag, skipping comments, DOCTYPE and processing instructions,
     * and holds it as a TEXT token. Text that is only whitespace stays one space inside an HTML
     * element, where it separates the words of neighbouring elements; in a WML deck only after an
     * inline element, since a blank would replace the label of an anchor or option.
     */
    private void scanText() {
        StringBuffer sb = new StringBuffer();
        int len = src.length();
        while (pos < len) {
            int lt = src.indexOf('<', pos);
            if (lt < 0) {
                lt = len;
            }
            // Text before '<' is decoded, with whitespace collapsed.
            append(sb, pos, lt, 1, true);
            pos = lt;
            if (lt == len || isTagStart(lt)) {
                break;
            }
            char c = lt + 1 < len ? src.charAt(lt + 1) : ' ';
            if (src.startsWith("<!--", lt)) {
                pos = skipPast("-->", lt + 4);
            } else if (src.startsWith("<![CDATA[", lt)) {
                int e = src.indexOf("]]>", lt + 9);
                // CDATA content is copied without entity decoding.
                append(sb, lt + 9, e < 0 ? len : e, 0, true);
                pos = skipPast("]]>", lt + 9);
            } else if (c == '!' || c == '?' || c == '/') {
                // Skips "<!DOCTYPE ...>", "<?...>" and a "</" not followed by a letter, up to the
                // next '>'.
                pos = skipPast(">", lt + 2);
            } else {
                // A lone '<', as in "a < b", stays text.
                sb.append('<');
                pos = lt + 1;
            }
        }
        // type and tagName still describe the token given out last. Outside any element no
        // whitespace is kept; in WML only after the END_TAG of an inline element.
        hold(sb, sb.length() > 0 && openTags.size() > 0 && (!wml || type == 3 && in(" a anchor b i u em strong big small ", tagName)));
    }

    /** Reads the content of script, style (as is), textarea (decoded) or title up to its end tag. */
    private void scanRaw() {
        String tag = rawTag;
        rawTag = null;
        int len = src.length();
        int e = pos;
        int n = tag.length();
        while ((e = src.indexOf("</", e)) >= 0) {
            // The match ignores case and must not go on with a name char, so "</scripts" does not
            // end a script.
            if (src.regionMatches(true, e + 2, tag, 0, n) && (e + 2 + n >= len || !isNameChar(src.charAt(e + 2 + n)))) {
                break;
            }
            e += 2;
        }
        // Without an end tag the content runs to the end of input.
        if (e < 0) {
            e = len;
        }
        int s = pos;
        pos = e;
        StringBuffer sb = new StringBuffer();
        if ("title".equals(tag)) {
            append(sb, s, e, 1, true);
            // A title made only of spaces is dropped.
            hold(sb, false);
            return;
        }
        if ("textarea".equals(tag)) {
            // One leading line break, CRLF or LF, is dropped from textarea content.
            if (s < e && src.charAt(s) == '\r') {
                s++;
            }
            if (s < e && src.charAt(s) == '\n') {
                s++;
            }
            append(sb, s, e, 1, false);
        } else {
            // Script and style text keeps its entities and whitespace.
            sb.append(src.substring(s, e));
        }
        hold(sb, true);
    }

    /**
     * Without keepSpace, text made only of spaces is dropped; other text is held whole, trailing
     * spaces included. Empty text is never held.
     */
    private void hold(StringBuffer sb, boolean keepSpace) {
        int i = sb.length() - 1;
        while (i >= 0 && !keepSpace && sb.charAt(i) == ' ') {
            i--;
        }
        if (i >= 0) {
            heldType = 4;
            heldName = null;
            heldText = sb.toString();
        }
    }

    private int skipPast(String end, int from) {
        int e = src.indexOf(end, from);
        // A missing terminator skips to the end of input.
        return e < 0 ? src.length() : e + end.length();
    }

    private String decode(int from, int to, int mode) {
        // Fast path: no '&' in range means nothing to decode.
        int amp = src.indexOf('&', from);
        if (amp < 0 || amp >= to) {
            return src.substring(from, to);
        }
        StringBuffer sb = new StringBuffer(to - from);
        append(sb, from, to, mode, false);
        return sb.toString();
    }

    /**
     * Appends src[from, to) to sb. Mode 0 copies, 1 decodes entities as in text, 2 as in an
     * attribute value; collapse turns each run of whitespace into one space.
     */
    private void append(StringBuffer sb, int from, int to, int mode, boolean collapse) {
        for (int p = from; p < to; ) {
            char c = src.charAt(p);
            if (collapse && isSpace(c)) {
                // Each run becomes one space, and none is added after a space already in sb, even
                // one from an earlier chunk.
                if (sb.length() == 0 || sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                p++;
            } else if (c == '&' && mode != 0) {
                p = entity(sb, p, to, mode == 2);
            } else {
                sb.append(c);
                p++;
            }
        }
    }

    /**
     * Appends the character reference at src[at] ('&amp;') to sb and returns the index after it.
     * Something that is no known reference is appended as it is.
     */
    private int entity(StringBuffer sb, int at, int to, boolean attr) {
        int p = at + 1;
        if (p < to && src.charAt(p) == '#') {
            int radix = 10;
            // Both "&#x41;" and "&#X41;" are hex.
            if (++p < to && (src.charAt(p) | 0x20) == 'x') {
                radix = 16;
                p++;
            }
            int s = p;
            int code = 0;
            int digit;
            while (p < to && (digit = Character.digit(src.charAt(p), radix)) >= 0) {
                // Digits past 0x10ffff are still consumed but no longer added, which keeps code
                // from overflowing; such a value becomes U+FFFD.
                if (code <= 0x10ffff) {
                    code = code * radix + digit;
                }
                p++;
            }
            // "&#" without digits falls through to a literal '&'.
            if (p > s) {
                // References 128 to 159 map through CP1252 at code - 0x80.
                if (code >= 0x80 && code < 0xa0) {
                    sb.append(CP1252.charAt(code - 0x80));
                } else if (code == 0 || code > 0x10ffff || code >= 0xd800 && code < 0xe000) {
                    sb.append('\ufffd');
                } else if (code > 0xffff) {
                    // Surrogate pair: 0xd7c0 + (code >> 10) equals 0xd800 + ((code - 0x10000) >>
                    // 10), so U+1F600 gives D83D DE00.
                    sb.append((char) (0xd7c0 + (code >> 10))).append((char) (0xdc00 | code & 0x3ff));
                } else {
                    sb.append((char) code);
                }
                // The closing ';' is optional for numeric references.
                return p < to && src.charAt(p) == ';' ? p + 1 : p;
            }
        } else {
            while (p < to && isNameChar(src.charAt(p))) {
                p++;
            }
            if (p > at + 1) {
                String name = src.substring(at + 1, p);
                boolean semi = p < to && src.charAt(p) == ';';
                int code;
                // Without ';' only LEGACY names decode, and in an attribute not before '=', so
                // "?a=1&copy=2" keeps "&copy". The name is read greedily: "&ampx" stays as it is.
                if ((semi || in(LEGACY, name) && !(attr && p < to && src.charAt(p) == '='))
                        && (code = lookup(name)) >= 0) {
                    sb.append((char) code);
                    return semi ? p + 1 : p;
                }
            }
        }
        // Only the '&' is consumed; what follows is scanned again as ordinary text.
        sb.append('&');
        return at + 1;
    }

    /** Returns the character of a named entity, or -1. */
    private static int lookup(String name) {
        int at = LATIN1.indexOf(' ' + name + ' ');
        if (at >= 0) {
            // The count of spaces before the name is its offset from U+00A0: "nbsp" gives U+00A0,
            // "iexcl" U+00A1.
            return 0xa0 + spaces(LATIN1, at);
        }
        at = OTHER_NAMES.indexOf(' ' + name + ' ');
        return at < 0 ? -1 : OTHER_CHARS.charAt(spaces(OTHER_NAMES, at));
    }

    private static int spaces(String s, int end) {
        int n = 0;
        for (int i = 0; i < end; i++) {
            if (s.charAt(i) == ' ') {
                n++;
            }
        }
        return n;
    }

    /** Tells whether a start tag ("&lt;x") or end tag ("&lt;/x") begins at index p. */
    private boolean isTagStart(int p) {
        int len = src.length();
        // A '<' as the last char is never a tag.
        if (src.charAt(p) != '<' || p + 1 >= len) {
            return false;
        }
        char c = src.charAt(p + 1);
        return isLetter(c) || c == '/' && p + 2 < len && isLetter(src.charAt(p + 2));
    }

    private static boolean isLetter(char c) {
        // ASCII letters only; OR-ing 0x20 folds upper case onto lower case.
        return (c | 0x20) >= 'a' && (c | 0x20) <= 'z';
    }

    private static boolean isNameChar(char c) {
        return isLetter(c) || c >= '0' && c <= '9';
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }
}
