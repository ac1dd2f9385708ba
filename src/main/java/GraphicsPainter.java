import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsPainter {

    // wrapped Graphics
    public Graphics g;
    // translation for drawing
    public int x, y;

    // variables to store the clipping rects for subsequent use
    private short[] rectStore = new short[20];
    private int rectstorePointer = -1;

    // variables to store the font, color and strokestyle for restoration later
    private Object[] fontStore = new Object[5];
    private int[] colorStore = new int[5];
    private byte[] strokeStore = new byte[5];
    private int storePointer = -1;

    // constants for fillPattern:
    private static final int[] palette = { 0x00EEEEEE, 0x00FFFF00, 0x00FF80C0, 0x00FF0080, 0x000080ff,
            0x0080FF80, 0x00FF8000, 0x555555 };
    private static Image[] patterns = new Image[palette.length];

    private int[] backBuff = new int[4];

    /** Create a painter around Graphics g. */
    public GraphicsPainter(Graphics g) {
        this.x = 0;
        this.y = 0;

        this.g = g;
    }

    /**
     * Reinitialize this painter so that it forwards all methods to the given
     * Graphics.
     */
    public final void reset(Graphics g) {
        this.g = g;
        this.x = 0;
        this.y = 0;
        // Clearing the pointers drops any saved states that were never restored, so a new Graphics
        // never receives stale fonts or clips.
        this.storePointer = -1;
        this.rectstorePointer = -1;
        backBuff[0] = backBuff[1] = backBuff[2] = backBuff[3] = 0;
    }

    /**
     * Saves the current Graphics settings (the font, stroke style, and color). This
     * can later (in a FILO way) be restored
     */
    public final void saveState() {
        // dynamically expand arrays
        if (storePointer >= fontStore.length - 1) {
            // All three stacks share one pointer, so they must always grow together. Doubling
            // keeps the cost of pushes low over many calls.
            fontStore = PageTable.copyObjectArray(fontStore, fontStore.length << 1);
            colorStore = PageTable.copyIntArray(colorStore, colorStore.length << 1, 0);
            strokeStore = PageTable.copyByteArray(strokeStore, strokeStore.length << 1, (byte) 0);
        }
        // The pointer is increased before the write, so storePointer always indexes the newest
        // saved state, and -1 means empty.
        fontStore[++storePointer] = g.getFont();
        colorStore[storePointer] = g.getColor();
        strokeStore[storePointer] = (byte) g.getStrokeStyle();
    }

    /**
     * Restores the previously saved Graphics settings (the font, stroke style, and
     * color).
     */
    public final void restoreState() {
        // A restore with no matching save does nothing, so extra restores are harmless.
        if (storePointer < 0) {
            // nothing saved, no need to restore
            return;
        }
        g.setFont((Font) fontStore[storePointer]);
        g.setColor(colorStore[storePointer]);
        g.setStrokeStyle(strokeStore[storePointer]);
        // The popped slot is cleared so the stack no longer holds a reference to the Font.
        fontStore[storePointer] = null;
        colorStore[storePointer] = 0;
        strokeStore[storePointer--] = 0;
    }

    /**
     * Saves the current Graphics clipping rectangle. This can later (in a FILO way)
     * be restored
     */
    public final void saveClip() {
        // dynamically expand arrays
        if (rectstorePointer >= rectStore.length - 1) {
            // Only one slot of headroom is checked here, but four slots are written below. This is
            // enough only while the pointer stays one below a multiple of 4 and the length stays a
            // multiple of 4.
            rectStore = PageTable.copyShortArray(rectStore, rectStore.length << 1, 0);
        }
        // store ClipX, ClipY, ClipWidth and ClipHeight
        rectStore[++rectstorePointer] = (short) g.getClipX();
        rectStore[++rectstorePointer] = (short) g.getClipY();
        rectStore[++rectstorePointer] = (short) g.getClipWidth();
        rectStore[++rectstorePointer] = (short) g.getClipHeight();
    }

    /**
     * Restores the previously saved Graphics clipping rectangle.
     */
    public final void restoreClip() {
        if (rectstorePointer < 0) {
            // nothing saved, no need to restore
            return;
        }
        // restore last stored ClipX, ClipY, ClipWidth and ClipHeight:
        g.setClip(rectStore[rectstorePointer - 3], rectStore[rectstorePointer - 2], rectStore[rectstorePointer - 1],
                rectStore[rectstorePointer]);

        // clear the popped values
        rectStore[rectstorePointer--] =
        rectStore[rectstorePointer--] =
        rectStore[rectstorePointer--] =
        rectStore[rectstorePointer--] = 0;
    }

    /** Set the relative offset for painting relative to the left upper screen corner */
    public final void setOffset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Set a new color pen for drawing. */
    public final void setColor(int argb) {
        g.setColor(argb);
    }

    /** Set a new stroke style: Graphics.SOLID, DOTTED */
    public final void setStrokeStyle(int style) {
        g.setStrokeStyle(style);
    }

    /** Set a new Font. Fonts are immutable. */
    public final void setFont(Font newf) {
        g.setFont(newf);
    }

    /**
     * Set a new Font selected by the given size.
     * Same as setFont(StringUtil.getFont(size)).
     */
    public final void setFontSize(int size) {
        setFont(StringUtil.getFont(size));
    }

    /** Return the font currently used to draw strings. */
    public final Font getFont() {
        return g.getFont();
    }

    /** Return the x-offset of the current clip area (relative to painter) */
    public final int getClipX() {
        return g.getClipX() - x;
    }

    /** Return the y-offset of the current clip area (relative to painter) */
    public final int getClipY() {
        return g.getClipY() - y;
    }

    /** Return the width of the current clip area. */
    public final int getClipWidth() {
        return g.getClipWidth();
    }

    /** Return the height of the current clip area. */
    public final int getClipHeight() {
        return g.getClipHeight();
    }

    /**
     * Set the clip area to this rectangle, relative to the painter's offset, intersected
     * with the last saved clip rectangle. So, setClipRect(0,0,..) will set the clip area
     * to the painter's upper left.
     */
    public final void setClipRect(int x, int y, int width, int height) {
        // intersect the given area with the overall clip area
        x += this.x; y += this.y;
        // backBuff is a shared output buffer for StringUtil.intersect; it is zeroed first so
        // nothing from the previous call is left in it.
        backBuff[0] = backBuff[1] = backBuff[2] = backBuff[3] = 0;
        // Needs at least one saveClip before this call: it reads the top four entries of
        // rectStore, so with an empty clip stack the index goes negative and the call throws. The
        // result is the given rectangle cut down to the last saved clip.
        StringUtil.intersect(x, y, width, height,
                rectStore[rectstorePointer - 3], // ClipX,
                rectStore[rectstorePointer - 2], // ClipY,
                rectStore[rectstorePointer - 1], // ClipWidth,
                rectStore[rectstorePointer], // ClipHeight
                backBuff);

        g.setClip(backBuff[0], backBuff[1], backBuff[2], backBuff[3]);
    }

    /** Draw a line from x1,y1 to x2,y2 */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + x, y1 + y, x2 + x, y2 + y);
    }

    /** Fill a rectentagular area */
    public final void fillRect(int x, int y, int width, int height) {
        g.fillRect(x + this.x, y + this.y, width, height);
    }

    /** Draw the outline of a rectangle. */
    public final void drawRect(int x, int y, int width, int height) {
        g.drawRect(x + this.x, y + this.y, width, height);
    }

    /** Fills the given region with a repeating pattern of the fill color. */
    public final void fillPattern(int px, int py, int pw, int ph, int fillColor) {

        // find most similar color
        int idx = palette.length - 1;
        int diff, mdiff = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            // Distance is the sum of the absolute R, G and B differences (alpha is ignored). For
            // example, 0x00FF8000 against palette entry 0x00FF0080 gives 0 + 128 + 128 = 256.
            diff = Math.abs((fillColor & 255) - (palette[i] & 255)) +
                    Math.abs(((fillColor >>> 8) & 255) - ((palette[i] >>> 8) & 255)) +
                    Math.abs(((fillColor >>> 16) & 255) - ((palette[i] >>> 16) & 255));
            // A color whose R, G and B lie within 10 of each other counts as gray. It is pinned to
            // the first or last palette entry, and mdiff becomes 0 so no later entry can win.
            // Because this check runs inside the loop, mdiff < 5 then ends the loop on the first
            // pass.
            if (Math.max(Math.max((fillColor & 255), ((fillColor >>> 8) & 255)), Math.abs((fillColor >>> 16)) & 255)
                    - Math.min(Math.min((fillColor & 255), ((fillColor >>> 8) & 255)), Math.abs((fillColor >>> 16)) & 255) < 10) {
                // gray colors are locked to the brightest (first) or darkest (last) palette entry
                mdiff = 0;
                // fillColor is compared as a whole int, so any alpha bits in it also affect which
                // side a gray lands on.
                idx = (fillColor > 0x7f7f7f) ? 0 : (palette.length - 1);
            }
            if (diff < mdiff) {
                mdiff = diff;
                idx = i;
            }
            // tolerance level to stop
            if (mdiff < 5) {
                // A distance under 5 is taken as a match, so the search stops without looking at
                // the remaining entries.
                break;
            }
        }

        if (patterns[idx] == null) {
            // create pattern;
            int[] data = new int[60];
            // The seed is fixed, so every cached pattern gets the same alpha noise and looks
            // identical on each run.
            Random rg = new Random(4711);
            int alpha;
            for (int i = 0; i < 30; i++) {
                // Alpha is always in 32..159, so the tile is always partly see-through.
                alpha = ((rg.nextInt()) & 127) + 32;
                data[ i] = ((alpha << 24) | palette[idx]);
                // The second row adds 0x40 to the alpha byte. Since alpha is at most 159, the
                // result is at most 223 and does not carry out of the top byte.
                data[i + 30] = ((data[i] + 0x40000000));
            }
            // Each tile is 30x2 pixels and is cached per palette index for the life of the class.
            patterns[idx] = Image.createRGBImage(data, 30, 2, true);
        }

        // Tiles are laid down every 30 px along each 2 px row down to py + ph. The last tile can
        // run past px + pw or py + ph unless the clip stops it.
        for (int j = py; j < py + ph; j += 2) {
            for (int i = px; i < px + pw; i += 30) {
                drawImage(patterns[idx], i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draw "length" characters of the "data" char array starting at "offset",
     * with the upper left corner at (x,y) relative to the painter's offset.
     * @param data characters to draw
     * @param offset index of the first character
     * @param length number of characters
     * @param x x-coordinate of left character border
     * @param y y-coordinate to draw string
     * @param anchor ignored; always drawn with TOP|LEFT
     */
    public final void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        int style = StringUtil.getFontIndex(g.getFont());
        // On platform 4 the chars are drawn through a String rather than drawChars.
        if (StringUtil.platform == 4) {
            // fontTopOffsets shifts the text down by the font's per-style top gap so that y is the
            // visible top of the glyphs.
            g.drawString(new String(data, offset, length), x + this.x, y + this.y + StringUtil.fontTopOffsets[style], Graphics.TOP | Graphics.LEFT);
        } else {
            // directly draw chars
            g.drawChars(data, offset, length, x + this.x, y + this.y + StringUtil.fontTopOffsets[style],  Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw a string with the upper left corner at (x,y) relative to the painter's offset.
     * @param s string to draw
     * @param x x-coordinate of left character border
     * @param y y-coordinate to draw string
     * @param anchor ignored; always drawn with TOP|LEFT
     */
    public final void drawString(String s, int x, int y, int anchor) {
        int style = StringUtil.getFontIndex(g.getFont());
        g.drawString(s, x + this.x, y + this.y + StringUtil.fontTopOffsets[style],  Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Draw a single line of text aligned inside the given box, clipped to it.
     * @param text string to draw
     * @param x0 x-coordinate of the box
     * @param y0 y-coordinate of the box
     * @param w width in pixel
     * @param h height in pixel
     * @param hAlign horizontal alignment: 1 left, 2 centered, 3 right
     * @param vAlign vertical alignment: 2 centered, 3 bottom, otherwise top
     */
    public final void drawText(String text, int x0, int y0, int w, int h, int hAlign, int vAlign) {
        // draw with clipping by default
        drawText(text, x0, y0, w, h, hAlign, vAlign, true);
    }

    /**
     * Draw a single line of text aligned inside the given box, clipped to it.
     * @param text string to draw
     * @param x0 x-coordinate of the box
     * @param y0 y-coordinate of the box
     * @param w width in pixel
     * @param h height in pixel
     * @param hAlign horizontal alignment: 1 left, 2 centered, 3 right
     * @param vAlign vertical alignment: 2 centered, 3 bottom, otherwise top
     * @param clip whether to use the painter's offset and intersect with the saved clip
     */
    public final void drawText(String text, int x0, int y0, int w, int h, int hAlign, int vAlign, boolean clip) {
        drawAlignedText(text, x0, y0, w, h, hAlign, vAlign, clip, 0);
    }

    /**
     * Same as drawText; the clip area is only saved, set and restored when nestLevel is 0.
     */
    public final void drawAlignedText(String text, int x0, int y0, int w, int h, int hAlign, int vAlign,
            boolean clip, int nestLevel) {
        if (nestLevel == 0) {
            // Only the outer call (nestLevel 0) pushes a clip, and it always pops it again at the
            // end. Callers passing another nestLevel must have set up the clip themselves.
            saveClip();
            // restrict drawing area
            if (clip) {
                // The box is widened 2 px upward so glyph parts above y0 are not cut off.
                setClipRect(x0, y0 - 2, w, h + 2);
            } else {
                // This branch uses absolute coordinates and ignores the saved clip, so text can
                // draw outside it.
                g.setClip(x0, y0 - 2, w, h + 2);
            }
        }

        int xOffset, yOffset;
        int style = StringUtil.getFontIndex(g.getFont());
        int width = StringUtil.getStringWidth(style, text);
        int height = StringUtil.getFontHeight(style);
        // Text wider than the box is forced to left alignment so its start stays visible.
        if (width >= w) {
            hAlign = 1;
        }
        // Text taller than the box is forced to bottom alignment.
        if (height >= h) {
            vAlign = 3;
        }

        xOffset = 0;
        if (hAlign == 2) {
            xOffset = (w - width) >> 1;
        }
        if (hAlign == 3) {
            xOffset = w - width;
        }
        // Negative offsets are dropped, so the text never starts left of x0.
        x0 += (xOffset > 0) ? xOffset : 0;

        yOffset = 0;
        if ((h - height) >= 0) {
            if (vAlign == 2) {
                // The +1 rounds the centering up. For example, h = 15 and height = 12 gives (3 +
                // 1) >> 1 = 2.
                yOffset = (h - height + 1) >> 1;
            }
            if (vAlign == 3) {
                yOffset = h - height;
            }
        } else {
            // When the font is taller than the box, the text moves up by half the overflow, or by
            // at least 1 px. For example, h = 10 and height = 13 gives an overflow of 3, so
            // yOffset = -1.
            yOffset = -((-(h - height)) >> 1 == 0 ?
                        1 : -((h - height)) >> 1);
        }
        y0 += yOffset;

        if (clip) {
            drawString(text, x0, y0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(text, x0, y0 + StringUtil.fontTopOffsets[style], Graphics.TOP | Graphics.LEFT);
        }

        if (nestLevel == 0) {
            restoreClip();
        }
    }

    /**
     * Draw a single character
     * @param ch character to draw
     * @param x x-coordinate to of left character border
     * @param y y-coordinate to draw character
     * @param anchor ignored; always drawn with TOP|LEFT
     */
    public final void drawChar(char ch, int x, int y, int anchor) {
        int style = StringUtil.getFontIndex(g.getFont());
        g.drawChar(ch, x + this.x, y + this.y + StringUtil.fontTopOffsets[style], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the image at the given location using the given anchor.
     * @param image image to be drawn
     * @param x top left x coordinate
     * @param y top left y coordinate
     * @param anchor TOP|LEFT
     * @see Graphics#drawImage
     */
    public final void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x + this.x, y + this.y, anchor);
    }

    /**
     * Fill a triangle with current pen color.
     * @param x1 triangle's first vertex x-coorinate
     * @param y1 triangle's first vertex y-coorinate
     * @param x2 triangle's second vertex x-coorinate
     * @param y2 triangle's second vertex y-coorinate
     * @param x3 triangle's third vertex x-coorinate
     * @param y3 triangle's third vertex y-coorinate
     */
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1 + x, y1 + y, x2 + x, y2 + y, x3 + x, y3 + y);
    }

    /**
     * copies a region of the screen. The source upper left corner is given by sx/sy, its width by
     * w and its height by h. The target upper left corner is given by tx/ty.
     * Does not repaint afterwards!
     * @see Graphics#copyArea(int,int,int,int,int,int,int)
     */
    public final void copyArea(int sx, int sy, int w, int h, int tx, int ty) {
        g.copyArea(sx + this.x, sy + this.y, w, h, tx + this.x, ty + this.y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Checks if the given color is similar to the background color. (R/G/B differs less than +/-50).
     * If this is the case, it returns a manipulated color, otherwise the given color is returned.
     * @param color to check
     * @param backColor to compare to
     * @return the given color or a variation to it if this was too similar to backColor */
    public static final int avoidColor(int color, int backColor) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        int backR = (backColor >> 16) & 0xff;
        int backG = (backColor >> 8) & 0xff;
        int backB = backColor & 0xff;
        int lim = 50;
        if (Math.abs(r - backR) < lim && Math.abs(g - backG) < lim && Math.abs(b - backB) < lim) {
            // Each channel is moved by 64 modulo 255, not 256. For example, 200 becomes 9, and 255
            // maps to 64.
            r = (r + 64) % 255;
            g = (g + 64) % 255;
            b = (b + 64) % 255;
            // The alpha of the input color is not kept in the returned value.
            return (r << 16) | (g << 8) | b;
        } else {
            return color;
        }
    }

    /**
     * Draws a beveled bar.
     * @param x0 left border of the bar
     * @param y0 upper border of the bar
     * @param width total width of the bar
     * @param height total height of the bar
     * @param colors border color, lower shading color and inner line color
     * @param shaded unused
     */
    public final void drawBevel(int x0, int y0, int width, int height, int[] colors, boolean shaded) {
        // save color
        int currentColor = g.getColor();
        // shading color
        setColor(colors[1]);
        // The shading frame is drawn 1 px lower first, and the border frame is drawn over it, so
        // only the bottom edge of the shading stays visible.
        drawFrame(x0, y0 + 1, width, height - 1, 1, true);
        // border color
        setColor(colors[0]);
        drawFrame(x0, y0, width, height - 1, 1, true);
        // inner line color
        setColor(colors[2]);
        drawLine(x0 + 2, y0 + 1, x0 + width - 3, y0 + 1);

        setColor(currentColor);
    }

    public final void fillStripes(int[] colors, int xCoord, int yCoord, int width, int height) {
        fillStripesOffset(colors, xCoord, yCoord, width, height, false);
    }

    /**
     * Draws stripes over a rectangular area.
     * @param colors array of colors, dividing height into colors.length stripes
     * @param xCoord upper left x coordinate
     * @param yCoord upper left y coordinate
     * @param width width of the drawn area
     * @param height height of the drawn area
     * @param offset whether to add the painter's offset to the coordinates
     */
    public final void fillStripesOffset(int[] colors, int xCoord, int yCoord, int width, int height, boolean offset) {
        // save current color
        int currentColor = g.getColor();
        // draw stripes
        int stripeHeight = height / colors.length;
        // The remainder pixels go one each to the first stripes. For example, height 10 with 3
        // colors gives stripes of 4, 3 and 3.
        int additionalStripeHeight = height % colors.length;
        int drawnStripesHeight = 0;
        for (int i = 0; i < colors.length; i++) {
            int currentStripeHeight = stripeHeight + (additionalStripeHeight-- > 0 ? 1 : 0);
            setColor(colors[i]);
            if (offset) {
                fillRect(xCoord, yCoord + drawnStripesHeight, width, currentStripeHeight);
            } else {
                // This branch uses absolute coordinates, without the painter's offset.
                g.fillRect(xCoord, yCoord + drawnStripesHeight, width, currentStripeHeight);
            }
            drawnStripesHeight += currentStripeHeight;
        }

        setColor(currentColor);
    }

    /**
     * Draws a point (a line of length zero).
     * @param centerX x coordinate of the point
     * @param centerY y coordinate of the point
     * @param offset whether to add the painter's offset to the coordinates
     */
    private void drawPoint(int centerX, int centerY, boolean offset) {
        if (offset) {
            drawLine(centerX, centerY, centerX, centerY);
        } else {
            g.drawLine(centerX, centerY, centerX, centerY);
        }
    }

    /**
     * Draw a rectangular frame around a box.
     * @param x0 left border of the frame
     * @param y0 upper border of the frame
     * @param width frame outer width
     * @param height frame outer height
     * @param frameType 1 for rounded corners
     * @param offset whether to add the painter's offset to the coordinates
     */
    public final void drawFrame(int x0, int y0, int width, int height, int frameType, boolean offset) {
        int offs = 1; // corner inset: 1 or 2
        int hyp = 2; // max radius
        if (frameType == 1) {
            // Rounded frames (frameType 1) pull the edges in 2 px and then fill each corner with a
            // diagonal point. Any other type pulls them in 1 px and leaves the corner pixel empty.
            offs = hyp;
        }

        // top and bottom border:
        if (offset) {
            // The right and bottom ends are inclusive, hence the -1. The frame covers exactly
            // width by height pixels.
            drawLine(x0 + offs, y0, (x0 + width) - offs - 1, y0);
            drawLine(x0 + offs, (y0 + height) - 1, (x0 + width) - offs - 1, (y0 + height) - 1);
            drawLine(x0, y0 + offs, x0, (y0 + height - 1) - offs);
            drawLine((x0 + width) - 1, y0 + offs, (x0 + width) - 1, (y0 + height - 1) - offs);
            // circular curves
            if (frameType == 1) {
                drawPoint(x0 + 1, y0 + 1, true);
                drawPoint(x0 + 1, y0 + height - 2, true);
                drawPoint((x0 + width) - 2, y0 + 1, true);
                drawPoint((x0 + width) - 2, y0 + height - 2, true);
            }
        } else {
            g.drawLine(x0 + offs, y0, (x0 + width) - offs - 1, y0);
            g.drawLine(x0 + offs, (y0 + height) - 1, (x0 + width) - offs - 1, (y0 + height) - 1);
            // left and right side
            g.drawLine(x0, y0 + offs, x0, (y0 + height - 1) - offs);
            g.drawLine((x0 + width) - 1, y0 + offs, (x0 + width) - 1, (y0 + height - 1) - offs);
            // circular curves
            if (frameType == 1) {
                drawPoint(x0 + 1, y0 + 1, false);
                drawPoint(x0 + 1, y0 + height - 2, false);
                drawPoint((x0 + width) - 2, y0 + 1, false);
                drawPoint((x0 + width) - 2, y0 + height - 2, false);
            }
        }
    }

    /**
     * Draw a rectangular frame around a box.
     * @param x0 left border of the box
     * @param y0 upper border of the box
     * @param width outer width of the box
     * @param height outer height of the box
     */
    public final void drawBox(int x0, int y0, int width, int height) {
        drawFrame(x0, y0, width, height, 0, true);
    }

}
