import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers of the whole program: text, numbers, dates, bits, fonts, images, device facts,
 * the start-up steps, and the entry tests and form values of laid-out tables.
 */
public final class StringUtil {

    /** Key-code family of the handset: -1 unknown, 0 Nokia, 2 Samsung, 3 Sony Ericsson, 4 Motorola. */
    static int deviceType = -1;
    /** Platform family, same numbering as deviceType; 0 for unknown handsets. */
    static int platform = 0;
    static int platformVariant = 0;
    /** Input mode of the platform; 3 means numeric formats are not enforced. */
    static int inputMode = 0;

    /**
     * One table of MIDP system fonts. A font index is size * 8 + style, where size 0 is small, 1
     * medium and 2 large, and style holds the Font.STYLE_* bits (bold 1, italic 2, underline 4).
     */
    private static final int[] SIZES = new int[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private static Font[] fonts = null;
    private static int[] fontHeights = null;
    /** Extra y shift of each font's glyphs inside its line box. */
    static int[] fontTopOffsets = null;
    static Image placeholderImage = null;

    /** Text copied by the user, pasted into inputs. */
    static String clipboard = null;

    private static final String[] MONTHS = new String[]{"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    private StringUtil() {
    }

    // ======================================================================
    // Start-up
    // ======================================================================

    /**
     * Reads the platform name and sets the device facts.
     */
    static void preInit() {
        // getProperty gives null on any failure; lowercasing makes the name tests
        // case-insensitive.
        String name = getProperty("microedition.platform");
        name = name == null ? "" : name.toLowerCase();
        if (name.indexOf("nokia") != -1) {
            deviceType = 0;
            platform = 0;
        } else if (name.indexOf("samsung") != -1) {
            deviceType = 2;
            platform = 2;
        } else if (name.indexOf("sonyericsson") != -1) {
            deviceType = 3;
            platform = 3;
        } else if (name.indexOf("motorola") != -1) {
            deviceType = 4;
            platform = 4;
        } else {
            // Unknown handsets get key family -1 but share platform 0 with Nokia.
            deviceType = -1;
            platform = 0;
        }
    }

    /**
     * Builds the font table and the placeholder image. It runs again for every progress screen,
     * and only the first call does any work.
     */
    static void init() {
        // fonts is assigned last, after heights and offsets, so a non-null fonts means every table
        // exists.
        if (fonts != null) {
            return;
        }
        Font[] table = new Font[SIZES.length * 8];
        int[] heights = new int[table.length];
        // The offsets stay 0 for every font here.
        int[] offsets = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            // i & 7 is the style and i >> 3 the size, so i 9 is medium bold; the table holds 24
            // fonts.
            table[i] = Font.getFont(Font.FACE_SYSTEM, i & 7, SIZES[i >> 3]);
            heights[i] = table[i].getHeight();
        }
        fontHeights = heights;
        fontTopOffsets = offsets;
        fonts = table;
        Image img = Image.createImage(12, 12);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 12, 12);
        g.setColor(0x999999);
        // drawRect covers width + 1 pixels, so 11 keeps the border inside the 12 x 12 image.
        g.drawRect(0, 0, 11, 11);
        placeholderImage = img;
    }

    /**
     * Loads the stored settings, so the first screen already uses them.
     */
    static void postInit() {
        SettingsStore.loadSettings();
    }

    /**
     * The idle loader of the browser screen, which setLoader hands to the MIDlet.
     */
    static PageLoader newLoader(Screen screen) {
        return new PageLoader(screen);
    }

    static void setLoader(WebClient client, PageLoader loader) {
        // The loader is kept in a static field, shared by every client.
        WebClient.loader = loader;
    }

    /**
     * Text resources are compiled into WebClient, so there is nothing to load; the fonts the
     * screens draw with must exist.
     */
    static void loadResources() {
        init();
    }

    static void clearClipboard() {
        clipboard = null;
    }

    static String getProperty(String key) {
        try {
            // The system property wins over the application property; any Throwable, such as a
            // security refusal, gives null.
            String value = System.getProperty(key);
            if (value == null && WebClient.instance != null) {
                value = WebClient.instance.getAppProperty(key);
            }
            return value;
        } catch (Throwable t) {
            return null;
        }
    }

    static void freeMemory() {
        System.gc();
    }

    /**
     * 999 keeps a table's images and data: the page in view is never released.
     */
    static int keepLevel(PageTable table) {
        Screen s = WebClient.browserCore;
        if (s != null && table != null) {
            BrowserPage page = s.currentPage();
            if (page != null && page.currentTable() == table) {
                // Any other table, or no page at all, gives 0.
                return 999;
            }
        }
        return 0;
    }

    // ======================================================================
    // Images
    // ======================================================================

    /**
     * Loads "/name.png" from the jar; a missing image gives the placeholder.
     */
    static Image loadImage(String name) {
        try {
            // The leading '/' makes the name absolute within the jar.
            Image img = Image.createImage("/" + name + ".png");
            if (img != null) {
                return img;
            }
        } catch (Throwable t) {
        }
        // Calling init makes the placeholder exist even before start-up has run.
        init();
        return placeholderImage;
    }

    /**
     * Nearest-neighbour scaling to w x h. The method argument is kept for callers; there is one
     * method.
     */
    static Image scaleImage(Image src, int w, int h, int method, boolean alpha) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (sw == w && sh == h) {
            // Same size returns the source image itself, not a copy.
            return src;
        }
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // The source row is y * sh / h, multiplied before dividing; with sh 100 and h 50, y 3
            // reads row 6.
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + x * sw / w];
            }
        }
        // alpha decides whether the alpha byte of the pixels counts.
        return Image.createRGBImage(out, w, h, alpha);
    }

    // ======================================================================
    // Fonts
    // ======================================================================

    static Font getFont(int index) {
        init();
        if (index < 0 || index >= fonts.length) {
            // An index outside the table falls back to 0, the small plain font.
            index = 0;
        }
        return fonts[index];
    }

    static int getFontIndex(Font f) {
        if (f == null) {
            return 0;
        }
        // The face is not read, so any face maps to the system-font entry of its size.
        int size = f.getSize() == Font.SIZE_LARGE ? 2 : (f.getSize() == Font.SIZE_MEDIUM ? 1 : 0);
        return size * 8 + (f.getStyle() & 7);
    }

    /**
     * The index of the same font with another size: 0 small, 1 medium, 2 large.
     */
    static int withSize(int index, int size) {
        // size is not checked; a result outside the table is treated as 0 by getFont and
        // getFontHeight.
        return size * 8 + (index & 7);
    }

    static int getFontHeight(int index) {
        init();
        return fontHeights[index < 0 || index >= fontHeights.length ? 0 : index];
    }

    static int getStringWidth(int index, String s) {
        return s == null ? 0 : getFont(index).stringWidth(s);
    }

    static int charWidth(int index, char c) {
        return getFont(index).charWidth(c);
    }

    /**
     * How many leading characters fit into width; when the text is cut, room for ".." is kept.
     */
    static int fitLength(String s, int width, int index) {
        if (s == null) {
            return 0;
        }
        Font f = getFont(index);
        if (f.stringWidth(s) <= width) {
            return s.length();
        }
        // The returned count leaves out the dots; with width 50 and ".." 6 wide, characters must
        // fit in 44.
        int room = width - f.stringWidth("..");
        int n = 0;
        int w = 0;
        // The width is added before the test, so the loop stops at the first character that would
        // overflow.
        while (n < s.length() && (w += f.charWidth(s.charAt(n))) <= room) {
            n++;
        }
        return n;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces where it can.
     */
    static char[][] wrapText(String text, int maxWidth, Font f) {
        Vector lines = new Vector();
        // text must not be null.
        char[] c = text.toCharArray();
        int start = 0;
        while (start < c.length) {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            while (end < c.length && c[end] != '\n' && (w += f.charWidth(c[end])) <= maxWidth) {
                if (c[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A line breaks at its last space only when the text goes on past it and the stop is
            // not a newline; lastSpace > start avoids an empty line.
            if (end < c.length && c[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            if (end == start) {
                // A single character wider than maxWidth still takes a line of its own, so the
                // loop always advances.
                end++;
            }
            char[] line = new char[end - start];
            System.arraycopy(c, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
            // Spaces and newlines at a line start are skipped, so runs of newlines give no empty
            // lines.
            while (start < c.length && (c[start] == ' ' || c[start] == '\n')) {
                start++;
            }
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // ======================================================================
    // Geometry, bits and arrays
    // ======================================================================

    /**
     * Writes the intersection of two rectangles into out as x, y, width, height; no overlap gives
     * a zero width or height.
     */
    static void intersect(int x, int y, int w, int h, int cx, int cy, int cw, int ch, int[] out) {
        int x0 = Math.max(x, cx);
        int y0 = Math.max(y, cy);
        int x1 = Math.min(x + w, cx + cw);
        int y1 = Math.min(y + h, cy + ch);
        out[0] = x0;
        out[1] = y0;
        // No overlap still writes x0 and y0, with the width or height clamped to 0.
        out[2] = Math.max(0, x1 - x0);
        out[3] = Math.max(0, y1 - y0);
    }

    static boolean contains(int x, int y, short rx, short ry, short rw, short rh) {
        // The right and bottom edges are exclusive; the sums are computed as int, so shorts do not
        // wrap.
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }

    static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    static void fill(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    static void fill(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    // ======================================================================
    // Text tests
    // ======================================================================

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    static boolean isBlank(String s) {
        // trim drops every character up to ' ', so control characters count as blank.
        return s == null || s.trim().length() == 0;
    }

    static boolean hasText(String s) {
        return !isBlank(s);
    }

    /**
     * A cookie name or header: text that is not blank.
     */
    static boolean isValid(String s) {
        return hasText(s);
    }

    /**
     * Null-safe trim: null gives "".
     */
    static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    static boolean isAlphanumeric(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    static int parseNumber(String s) {
        return parseInt(s);
    }

    /**
     * Lenient decimal parse of a leading optional sign and digits ("+1", "100%", " 7"); text with
     * no digits gives 0.
     */
    static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int i = 0;
        boolean negative = false;
        // A sign counts only as the first character after trimming.
        if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            negative = s.charAt(i) == '-';
            i++;
        }
        long v = 0;
        int start = i;
        // The loop stops once v reaches Integer.MAX_VALUE, so the long cannot overflow;
        // "-99999999999" gives -2147483647.
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9' && v < Integer.MAX_VALUE) {
            v = v * 10 + (s.charAt(i) - '0');
            i++;
        }
        // A lone sign or leading non-digit gives 0, as does empty text.
        if (i == start) {
            return 0;
        }
        if (v > Integer.MAX_VALUE) {
            v = Integer.MAX_VALUE;
        }
        return (int) (negative ? -v : v);
    }

    // ======================================================================
    // Splitting and joining
    // ======================================================================

    /**
     * Splits at every occurrence of the literal separator; all pieces are kept.
     */
    static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        // sep must not be empty. "a,,b" gives "a", "", "b", and "" gives one "".
        while ((i = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits at any of the delimiter characters; empty tokens are dropped unless keepEmpty.
     */
    static String[] tokenize(String s, String delims, boolean keepEmpty) {
        Vector parts = new Vector();
        int start = 0;
        // i runs to s.length() so the last token is kept; with keepEmpty, "a," gives "a" and "".
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || delims.indexOf(s.charAt(i)) != -1) {
                if (keepEmpty || i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static String combine(String a, String sep, String b) {
        // A null part is appended as "null".
        return new StringBuffer().append(a).append(sep).append(b).toString();
    }

    static String concat(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    static char[] toChars(StringBuffer sb) {
        char[] c = new char[sb.length()];
        sb.getChars(0, c.length, c, 0);
        return c;
    }

    // ======================================================================
    // Encodings
    // ======================================================================

    /**
     * UTF-8 bytes; null gives null.
     */
    static byte[] toBytes(String s) {
        // Null stays null here, while encode gives an empty array.
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support this falls back to the platform's default encoding.
            return s.getBytes();
        }
    }

    static byte[] getBytes(String s) {
        return toBytes(s);
    }

    static String fromBytes(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /**
     * Bytes in the given charset, UTF-8 when it is empty or unknown.
     */
    static byte[] encode(String s, String charset) {
        if (s == null) {
            return new byte[0];
        }
        // A blank charset skips straight to UTF-8; an unknown one throws and is caught.
        if (hasText(charset)) {
            try {
                return s.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return toBytes(s);
    }

    /**
     * Decodes the %xx escapes (as UTF-8) of a file name; a '%' without two hex digits stays.
     */
    static String decode(String s) throws IOException {
        if (s == null || s.indexOf('%') == -1) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The escape needs two hex digits after '%'; every other character goes in as its
            // UTF-8 bytes, so the whole buffer decodes as UTF-8.
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        // Multi-byte escapes such as %C3%A9 join into one character here.
        return new String(out.toByteArray(), "UTF-8");
    }

    // ======================================================================
    // Numbers and dates as text
    // ======================================================================

    static String formatSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // One decimal, truncated rather than rounded: 1536 gives "1.5 KB", 2047 gives "1.9
            // KB".
            return (bytes / 1024) + "." + ((bytes % 1024) * 10 / 1024) + " KB";
        }
        return (bytes / (1024 * 1024)) + "." + ((bytes % (1024 * 1024)) * 10 / (1024 * 1024)) + " MB";
    }

    /**
     * "yyyy-mm-dd hh:mm" in the phone's time zone.
     */
    static String formatDate(int zone, int style, long millis) {
        Calendar c = Calendar.getInstance();
        // The default Calendar uses the phone's zone; zone and style are not read.
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        pad(sb, c.get(Calendar.MONTH) + 1).append('-');
        pad(sb, c.get(Calendar.DAY_OF_MONTH)).append(' ');
        pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        pad(sb, c.get(Calendar.MINUTE));
        return sb.toString();
    }

    private static StringBuffer pad(StringBuffer sb, int v) {
        // This pads to two digits: 7 gives "07".
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }

    /**
     * HTTP and cookie dates ("Wdy, DD Mon YYYY HH:MM:SS GMT", "DD-Mon-YY", asctime) to
     * milliseconds; 0 when the text is not a date.
     */
    static long parseDate(String s) {
        if (s == null) {
            return 0;
        }
        // Splitting on space, comma and dash covers all three date forms; lowercasing matches
        // MONTHS.
        String[] t = tokenize(s.toLowerCase(), " ,-", false);
        int day = -1;
        int month = -1;
        int year = -1;
        int[] time = null;
        for (int i = 0; i < t.length; i++) {
            String p = t[i];
            if (p.indexOf(':') != -1) {
                String[] hms = split(p, ":");
                // Missing minutes or seconds count as 0.
                time = new int[]{parseInt(hms[0]), hms.length > 1 ? parseInt(hms[1]) : 0, hms.length > 2 ? parseInt(hms[2]) : 0};
                continue;
            }
            // Any token of 3 or more characters that starts with a month prefix sets the month, so
            // "november" works.
            for (int k = 0; k < 12 && p.length() >= 3; k++) {
                if (p.startsWith(MONTHS[k])) {
                    month = k;
                }
            }
            if (isNumeric(p)) {
                int v = parseInt(p);
                // The first one- or two-digit number is the day and the next number the year;
                // two-digit years below 70 are 20xx, so "05" gives 2005 and "99" gives 1999.
                if (day == -1 && p.length() <= 2) {
                    day = v;
                } else if (year == -1) {
                    year = p.length() <= 2 ? (v < 70 ? 2000 + v : 1900 + v) : v;
                }
            }
        }
        // Without a day, month or year the result is 0; a missing time means midnight.
        if (day < 1 || month < 0 || year < 0) {
            return 0;
        }
        // GMT makes the result independent of the phone's zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, time == null ? 0 : time[0]);
        c.set(Calendar.MINUTE, time == null ? 0 : time[1]);
        c.set(Calendar.SECOND, time == null ? 0 : time[2]);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    // ======================================================================
    // Records
    // ======================================================================

    /**
     * The leading fields of a store "G" record: [0] is its key.
     */
    static Object[] readFields(byte[] data, int offset) throws IOException {
        // offset must lie within data.
        InputStream in = new ByteArrayInputStream(data, offset, data.length - offset);
        DataInputStream dis = new DataInputStream(in);
        try {
            // Only the key is read: a two-byte length and then modified UTF-8.
            return new Object[]{dis.readUTF()};
        } finally {
            dis.close();
        }
    }

    // ======================================================================
    // WML variables
    // ======================================================================

    /**
     * Replaces $(name), $(name:conversion), $name and $$ with values from the two tables (the
     * first wins). Mode 1 is text: an unknown variable becomes "". Mode 2 is a postfield: only the
     * second table is used, and the rest stays for the time the form is sent. Mode 3 is an
     * address, where values are URL-escaped unless the conversion says otherwise (":e" or
     * ":escape" escapes in every mode, ":n", ":noesc", ":u", ":unesc" never do).
     */
    static String substitute(String value, int mode, Hashtable first, Hashtable vars) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        int n = value.length();
        while (i < n) {
            char c = value.charAt(i);
            // A trailing lone '$' is kept as it is.
            if (c != '$' || i + 1 >= n) {
                out.append(c);
                i++;
                continue;
            }
            if (value.charAt(i + 1) == '$') {
                out.append('$');
                i += 2;
                continue;
            }
            int start;
            int end;
            int next;
            if (value.charAt(i + 1) == '(') {
                start = i + 2;
                end = value.indexOf(')', start);
                if (end == -1) {
                    // "$(" with no ')' keeps the '$' and goes on with the '('.
                    out.append(c);
                    i++;
                    continue;
                }
                next = end + 1;
            } else {
                start = i + 1;
                end = start;
                // A bare $name ends at the first character that is not a letter, digit or
                // underscore.
                while (end < n && (isAlphanumeric(value.charAt(end)) || value.charAt(end) == '_')) {
                    end++;
                }
                next = end;
            }
            String name = value.substring(start, end);
            int colon = name.indexOf(':');
            boolean escape = mode == 3;
            if (colon != -1) {
                // A conversion replaces the mode's default, so only one starting with 'e' escapes;
                // ":n" or ":u" in mode 3 do not.
                escape = colon + 1 < name.length() && name.charAt(colon + 1) == 'e';
                name = name.substring(0, colon);
            }
            Object v = null;
            // Mode 2 never reads the first table.
            if (first != null && mode != 2) {
                v = first.get(name);
            }
            if (v == null && vars != null) {
                v = vars.get(name);
            }
            if (v != null) {
                out.append(escape ? Url.urlEncode(v.toString(), null) : v.toString());
            } else if (mode == 2) {
                // In mode 2 an unknown variable stays exactly as written; modes 1 and 3 drop it.
                out.append(value.substring(i, next));
            }
            i = next;
        }
        return out.toString();
    }

    // ======================================================================
    // Entries of a laid-out table
    // ======================================================================

    static boolean isFlagged(short pos) {
        // A negative position is the flag, carried in the sign bit.
        return pos < 0;
    }

    static boolean isImageType(byte type, byte sub) {
        return type == LayoutBuilder.T_IMAGE || type == LayoutBuilder.T_IMAGE_BUTTON;
    }

    static boolean isMediaType(byte type, byte sub) {
        return type == LayoutBuilder.T_EMBED;
    }

    /**
     * Form fields, whose value is kept with the field.
     */
    static boolean isFormField(byte type, byte sub) {
        // The range test depends on the order of the LayoutBuilder type constants between T_INPUT
        // and T_IMAGE_BUTTON.
        return type >= LayoutBuilder.T_INPUT && type <= LayoutBuilder.T_IMAGE_BUTTON;
    }

    /**
     * Entries that take the cursor: links, form fields and list rows.
     */
    static boolean isFocusable(byte type, byte sub) {
        // && binds before ||, so an image is focusable only with sub 1.
        return type == LayoutBuilder.T_LINK || type == LayoutBuilder.T_IMAGE && sub == 1 || isFormField(type, sub)
                || type == LayoutBuilder.T_EMBED || type == -120 || type == -121;
    }

    /**
     * Name to current value of a table's form fields: inputs, hidden fields, the chosen option of
     * a select and the checked radios and checkboxes.
     */
    static Hashtable formValues(PageTable table) {
        Hashtable result = new Hashtable();
        // Without a table the result is an empty map, never null.
        if (table == null || table.items == null) {
            return result;
        }
        for (int i = 0; i < table.items.size(); i++) {
            PageItem c = (PageItem) table.items.elementAt(i);
            String[] field = LayoutBuilder.fieldValue(c);
            if (field != null) {
                // A repeated name keeps the value of the last field with that name.
                result.put(field[0], field[1]);
            }
        }
        return result;
    }
}
