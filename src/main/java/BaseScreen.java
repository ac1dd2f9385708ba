/*
 * Turns raw MIDP key and pointer events into calls on overridable onKey and onPointer hooks, and
 * paints through a shared GraphicsPainter handed to drawContent. mapKeyCode normalises key codes
 * in stages: first by key name, then by a code table that depends on StringUtil.deviceType, then
 * by game action. On device types -1 and 4, or where the platform has no repeat events, a press
 * arms an 800 ms KeyRepeatTask timer, and a release, a second press or a platform repeat cancels
 * it. With useBuffer set, paint draws into one static rotated off-screen image and blits it
 * upright through a Sprite transform. Pointer coordinates are turned the same way, so the hooks
 * see buffer coordinates.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BaseScreen extends Canvas {

    /**
     * One painter is shared by every screen and rebound to whichever Graphics is being drawn on;
     * after each paint it is reset with null.
     */
    private static GraphicsPainter s_currentPainter = null;
    /**
     * Off-screen image shared by every screen, laid out rotated: its width comes from the canvas
     * height and its height from the canvas width. Null means the next buffered paint builds it.
     */
    private static Image s_bufferImage = null;

    /**
     * When true, paint, getPaintWidth, getPaintHeight and mapPointer work in the rotated buffer's
     * coordinates. paint sets it back to false when the buffered path throws.
     */
    protected boolean useBuffer = false;
    /**
     * Also assigns orientation as a side effect: TRANS_ROT90 when SettingsStore.rotation is 0,
     * TRANS_ROT270 for any other value. Re-evaluated on each buffered paint.
     */
    protected int orientation = updateOrientation();

    private int updateOrientation() {
        return orientation = (SettingsStore.rotation == 0) ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
    }
    /**
     * Canvas height and width recorded when the buffer was last built; paint compares them with
     * the current size to detect a resize. Both stay 0 until the first buffered paint.
     */
    private int heightOverride = 0;
    private int widthOverride = 0;

    /**
     * Public bit set: markDirty ORs bits into it, and repaintIfDirty repaints only while any bit
     * is set.
     */
    public int dirtyFlags = 0;

    /**
     * Emulated-repeat state. 1 lets a press arm the timer. 2 is entered when a second press
     * arrives before a release, and it blocks arming until the next release. 3 is set by a
     * platform keyRepeated, and none of these methods leave it, which stops emulation for this
     * screen.
     */
    private byte keyState = 1;
    /**
     * Raw code of the last key that armed the timer. It is static because repeatLastKey maps it on
     * whichever screen it is called on.
     */
    private static int lastKey = 0;
    /**
     * A single timer shared by all screens, so arming it on one screen cancels a repeat still
     * pending from another.
     */
    private static Timer repeatTimer = null;

    /**
     * Cancels and drops the pending timer; does nothing when none is armed.
     */
    private static void cancelRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }
    /**
     * 0 means no key down, 1 pressed, 2 platform repeating. keyPressed reads it to notice a press
     * that had no matching release.
     */
    private byte keyPhase = 0;

    protected void keyPressed(int keyCode) {
        // A press while keyPhase is still nonzero means the previous key was never released.
        // Emulation moves to state 2, and the pending timer is cancelled so repeats do not
        // continue for the earlier key.
        if ((StringUtil.deviceType == -1 || StringUtil.deviceType == 4 || !hasRepeatEvents()) && (keyState == 1) && (keyPhase != 0)) {

            keyState = 2;
            cancelRepeat();
            keyPhase = 0;
        }

        try {

            // Set before onKeyDown so the phase is recorded even if the handler throws. Its
            // exceptions are swallowed, so the timer below is still armed.
            keyPhase = 1;
            onKeyDown(mapKeyCode(keyCode));

        } catch (Exception ignored) {
        }

        // Arming happens only from state 1. For example, press, release, press keeps state 1 and
        // arms each time, while two presses without a release leave state 2, and the second press
        // arms nothing.
        if ((StringUtil.deviceType == -1 || StringUtil.deviceType == 4 || !hasRepeatEvents()) && (keyState == 1)) {

            lastKey = keyCode;

            cancelRepeat();
            repeatTimer = new Timer();
            // The 800 ms delay is the hold threshold; a release, another press or a platform
            // repeat before then cancels the task with the timer.
            repeatTimer.schedule(new KeyRepeatTask(1, this), 800L);

        }
    }

    /**
     * Maps the stored lastKey with this screen's mapping, then sends it to the shared
     * WebClient.browserCore rather than to this screen's onKeyRepeat hook.
     */
    public final void repeatLastKey() {

        int mappedKey = this.mapKeyCode(lastKey);

        WebClient.browserCore.onKeyRepeat(mappedKey);
    }

    protected void keyReleased(int keyCode) {

        try {

            // Only state 2 returns to 1 here, so after a double press the next release re-enables
            // emulation.
            if ((StringUtil.deviceType == -1 || StringUtil.deviceType == 4 || !hasRepeatEvents()) && (keyState == 2)) {

                keyState = 1;

            }

            // Cleared, and the timer cancelled, before onKeyUp runs, so a throwing handler cannot
            // leave a repeat pending.
            keyPhase = 0;

            cancelRepeat();

            onKeyUp(mapKeyCode(keyCode));

        } catch (Exception ignored) {
        }

        return;
    }

    protected void keyRepeated(int keyCode) {
        try {

            // A real repeat event shows the platform repeats keys itself. State 3 together with
            // the cancelled timer keeps keyPressed from arming emulation again.
            keyState = 3;

            keyPhase = 2;

            cancelRepeat();

            onKeyRepeat(mapKeyCode(keyCode));

        } catch (Exception ignored) {

        }

        return;
    }

    protected void onKeyDown(int keyCode) {
    }

    protected void onKeyUp(int keyCode) {
    }

    protected void onKeyRepeat(int keyCode) {
    }

    /**
     * While buffered this returns the buffer width, which is the physical height because the
     * buffer is built rotated. Before the buffer exists, the physical height is returned directly.
     * It does not override getWidth: the host takes that for the canvas's place and repaint area.
     */
    public int getPaintWidth() {

        int width;

        if (this.useBuffer) {

            if (BaseScreen.s_bufferImage == null) {

                width = super.getHeight();
                return width;

            }

            width = BaseScreen.s_bufferImage.getWidth();

        } else if (this.widthOverride > 0) {

            // widthOverride is written only by buffered paint, so this branch serves a screen
            // whose buffering was turned off after a failure; it reports the width recorded then.
            width = this.widthOverride;
        } else {
            width = super.getWidth();
        }

        return width;
    }

    /**
     * Mirror of getPaintWidth. On a 240 x 320 portrait canvas the buffer is 320 x 240, so
     * getPaintWidth gives 320 and getPaintHeight gives 240.
     */
    public int getPaintHeight() {

        int height;

        if (this.useBuffer) {

            if (BaseScreen.s_bufferImage != null) {

                height = BaseScreen.s_bufferImage.getHeight();

            } else {

                height = super.getWidth();
                return height;
            }

        } else if (this.heightOverride > 0) {
            height = this.heightOverride;
        } else {
            height = super.getHeight();
        }

        return height;
    }

    /**
     * The next buffered paint of any screen rebuilds the image at the current canvas size. Until
     * then getPaintWidth and getPaintHeight return the swapped canvas size.
     */
    public static void resetBuffer() {
        BaseScreen.s_bufferImage = null;
        return;
    }

    /**
     * Reuses the one painter and rebinds it to g instead of allocating a new one each frame.
     */
    private static void preparePainter(Graphics g) {
        if (BaseScreen.s_currentPainter == null) {
            BaseScreen.s_currentPainter = new GraphicsPainter(g);
        } else {
            BaseScreen.s_currentPainter.reset(g);
        }
    }

    protected void paint(Graphics graphics) {
        if (this.useBuffer) {
            Graphics gfxHolder;
            Sprite gfxSprite;
            int canvasHeight, canvasWidth;
            // SettingsStore.rotation is read each frame, so both the Sprite transform and
            // mapPointer follow the current setting.
            this.updateOrientation();

            if (BaseScreen.s_bufferImage != null) {
                // A size change since the buffer was built, for example 240 x 320 becoming 320 x
                // 240, discards the image so it is rebuilt below.
                if ((this.heightOverride != super.getHeight() || this.widthOverride != super.getWidth())) {
                    BaseScreen.s_bufferImage = null;
                }
            }

            if (BaseScreen.s_bufferImage == null) {
                try {
                    // The size is recorded in the override fields before the image is created.
                    // Because of the rotated layout, a 240 x 320 canvas yields a 320 x 240 image.
                    canvasHeight = this.heightOverride = super.getHeight();
                    canvasWidth = this.widthOverride = super.getWidth();
                    if (canvasWidth < 0) {
                        canvasWidth = graphics.getClipHeight();
                    }
                    if (canvasHeight < 0) {
                        canvasHeight = graphics.getClipWidth();
                    }

                    // buffer is created rotated: screen height becomes its width
                    BaseScreen.s_bufferImage = Image.createImage(canvasHeight, canvasWidth);
                } catch (Exception ignored) {

                }
            }

            try {
                // If creation failed, the buffer is still null and this line throws; control then
                // lands in the Throwable handler below.
                BaseScreen.preparePainter(gfxHolder = s_bufferImage.getGraphics());

                canvasHeight = BaseScreen.s_bufferImage.getWidth();
                canvasWidth = BaseScreen.s_bufferImage.getHeight();

                // Clips to the whole buffer: its width first, then its height.
                gfxHolder.setClip(0, 0, canvasHeight, canvasWidth);

                try {
                    this.drawContent(BaseScreen.s_currentPainter);
                } catch (Exception ignored) {

                }

                // Canvas clip at the physical size: canvasWidth now holds the buffer height, which
                // equals the canvas width.
                graphics.setClip(0, 0, canvasWidth, canvasHeight);

                gfxSprite = new Sprite(s_bufferImage);
                // The orientation transform turns the rotated image back upright. setPosition
                // after setTransform places the top-left of the transformed image at the canvas
                // origin.
                gfxSprite.setTransform(orientation);

                gfxSprite.defineReferencePixel(0, 0);
                gfxSprite.setPosition(0, 0);
                gfxSprite.paint(graphics);

            } catch (Throwable ignored) {
                // On any failure, including a null buffer or one the device cannot allocate, this
                // screen stops buffering and the shared image is dropped. Nothing is drawn this
                // frame, and later paints take the direct path.
                this.useBuffer = false;
                BaseScreen.s_bufferImage = null;

            }

        } else {
            // Direct path: the painter draws straight on the canvas Graphics in canvas
            // coordinates.
            BaseScreen.preparePainter(graphics);

            try {
                this.drawContent(BaseScreen.s_currentPainter);
            } catch (Throwable ignored) {

            }
        }

        // Unbinds the painter from a Graphics that MIDP guarantees valid only during this paint
        // call.
        if (BaseScreen.s_currentPainter != null) {
            BaseScreen.s_currentPainter.reset(null);
        }

        return;

    }

    protected void drawContent(GraphicsPainter g) {
    }

    public final void markDirty() {
        // Sets a fixed group of bits (30) and requests a repaint. repaint only queues the request;
        // paint runs later on the event thread.
        this.dirtyFlags |= 30;
        this.repaint();
    }

    public final void repaintIfDirty() {
        if (this.dirtyFlags != 0) {
            this.repaint();
        }
    }

    public final void repaintNow() {
        this.repaint();
        return;
    }

    /**
     * Converts a canvas touch point to buffer coordinates. Example with a 240 x 320 canvas and a
     * 320 x 240 buffer: a touch at (200, 50) maps to (50, 40) under TRANS_ROT90, and to (320 - 50,
     * 200) = (270, 200) under TRANS_ROT270.
     */
    private int[] mapPointer(int x, int y) {
        int[] point = new int[2];
        // int[0] = X screen
        // int[1] = Y screen
        if (this.useBuffer) {
            if (this.orientation == Sprite.TRANS_ROT90) {
                point[0] = y;
                point[1] = super.getWidth() - x;
            } else {
                point[0] = super.getHeight() - y;
                point[1] = x;
            }
        } else {
            point[0] = x;
            point[1] = y;
        }

        return point;
    }

    /**
     * Each pointer callback maps coordinates first, so the onPointer hooks match what drawContent
     * drew.
     */
    protected void pointerPressed(int x, int y) {
        int[] point = mapPointer(x, y);
        this.onPointerPressed(point[0], point[1]);
    }

    protected void pointerReleased(int x, int y) {
        int[] point = mapPointer(x, y);
        this.onPointerReleased(point[0], point[1]);
    }

    protected void pointerDragged(int x, int y) {
        int[] point = mapPointer(x, y);
        this.onPointerDragged(point[0], point[1]);
    }

    protected void onPointerPressed(int x, int y) {
    }

    protected void onPointerReleased(int x, int y) {
    }

    protected void onPointerDragged(int x, int y) {
    }

    /**
     * Stages run in order and stop at the first hit. Digits, '*' and '#' pass unchanged. Next
     * comes the lowercased key name. Then letters pass unchanged and the raw-code table applies.
     * Then getGameAction is tried through mapGameAction. If every stage misses, the raw code comes
     * back unchanged.
     */
    private int mapKeyCode(int keyCode) {
        // maps device-specific key codes to the softkey,
        // select and navigation codes used by the screens

        if (!isNumericKey(keyCode)) {

            String gk = null;

            try {
                gk = getKeyName(keyCode);
            } catch (Exception ignored) {
            }

            if (gk != null) {

                // -99999 marks that no name has matched yet.
                int retVal = -99999;

                String gkl = gk;

                if (!StringUtil.isEmpty(gk)) {

                    gkl = gkl.toLowerCase();

                    if (gkl.equals("sk2(left)")) {
                        retVal = -6;
                    } else if (gkl.equals("sk1(right)")) {
                        retVal = -7;
                    } else if (gkl.indexOf("soft") != -1) {

                        // A soft name ending in '1' or starting with left gives -6; one ending in
                        // '2' or '4' or starting with right gives -7. A raw -6 or -7 keeps its own
                        // value: a key named soft1 with code -7 returns -7.
                        if ((gkl.charAt(gkl.length() - 1) == '1') || gkl.startsWith("left")) {
                            retVal = (keyCode == -7) ? -7 : -6;
                        } else if (gkl.charAt(gkl.length() - 1) == '2' || gkl.startsWith("right") || gkl.charAt(gkl.length() - 1) == '4') {
                            retVal = (keyCode == -6) ? -6 : -7;
                        }
                    }

                    // The remaining names map to the values of Canvas.FIRE (8), UP (1), DOWN (6),
                    // LEFT (2) and RIGHT (5), and clear maps to -8. The side keys count as left
                    // and right.
                    if (retVal == -99999) {
                        if (gkl.equals("clear")) {
                            retVal = -8;
                        } else if (gkl.equals("select")
                                || gkl.equals("ok")
                                || gkl.equals("send")
                                || gkl.equals("fire")
                                || gkl.equals("navi-center")
                                || gkl.equals("start")
                                || gkl.equals("enter")) {
                            retVal = 8;
                        } else if (gkl.equals("up")
                                || gkl.equals("navi-up")
                                || gkl.equals("up arrow")
                                || gkl.equals("\u2191")) {
                            retVal = 1;
                        } else if (gkl.equals("down")
                                || gkl.equals("navi-down")
                                || gkl.equals("down arrow")
                                || gkl.equals("\u2193")) {
                            retVal = 6;
                        } else if (gkl.equals("left")
                                || gkl.equals("navi-left")
                                || gkl.equals("left arrow")
                                || gkl.equals("sideup")
                                || gkl.equals("\u2190")) {
                            retVal = 2;
                        } else if (gkl.equals("right")
                                || gkl.equals("navi-right")
                                || gkl.equals("right arrow")
                                || gkl.equals("sidedown")
                                || gkl.equals("\u2192")) {
                            retVal = 5;
                        }
                    }
                }

                // An unrecognised or empty name falls through to the code-based stages.
                if (retVal != -99999) {
                    return retVal;
                }

            }

            // Letters pass unchanged, so screens receive the character itself.
            if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z') {
                return keyCode;
            }

            int retVal = -99999;

            // Device-type cases come first. -11 gives 0 on type 0 and stays -11 on type 3, and -22
            // gives 0 on type 2. On type 3, -22 and -20 skip the softkey and select rows and end
            // up in mapGameAction.
            if ((keyCode == -11) && (StringUtil.deviceType == 0)) {
                retVal = 0;
            } else if ((keyCode == -11)
                    && (StringUtil.deviceType == 3)) {
                retVal = keyCode;
            } else if ((keyCode == -22)
                    && (StringUtil.deviceType == 2)) {
                retVal = 0;
            } else if ((keyCode == -6)
                    || (keyCode == -21)
                    || (keyCode == 21)
                    || (keyCode == -202)
                    || (keyCode == 57345)
                    || (keyCode == 113)
                    || (keyCode == 65)
                    || (keyCode == 66)) {
                retVal = -6;
            } else if ((keyCode == -7)
                    || ((keyCode == -22) && (StringUtil.deviceType != 3))
                    || (keyCode == 22)
                    || (keyCode == -203)
                    || (keyCode == 57346)
                    || (keyCode == 68)
                    || (keyCode == 67)
                    || (keyCode == 112)
                    || (keyCode == 106)) {
                retVal = -7;
            } else if (((keyCode == -5)
                    || (keyCode == -10)
                    || ((keyCode == -20) && (StringUtil.deviceType != 3))
                    || (keyCode == 20)
                    || (keyCode == 23)
                    || (keyCode == -14)
                    || (keyCode == -26)
                    || (keyCode == -200)
                    || (keyCode == 13))) {
                retVal = 8;
            } else if ((keyCode == -8)
                    || (keyCode == 8)) { // clear
                retVal = -8;
            } else if ((keyCode == -11)
                    || (keyCode == -16)
                    || (keyCode == -19)
                    || (keyCode == -204)) {
                // Any other -11 (device types besides 0 and 3), -16, -19 and -204 all map to
                // -10000.
                retVal = -10000;
            }

            if (retVal != -99999) {
                return retVal;
            }

            // A nonzero game action wins. 0 means no action, so the raw code is returned below.
            retVal = this.mapGameAction(keyCode);

            if (retVal != 0) {
                return retVal;
            }

        }

        return keyCode;
    }

    /**
     * True for '0' to '9', '*' and '#' (codes 48 to 57, 42 and 35), the same values as
     * Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND. mapKeyCode returns these unchanged.
     */
    public static boolean isNumericKey(int keyCode) {
        if ((keyCode >= '0') && (keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            return true;
        }
        return false;
    }

    /**
     * Letters, -8, -11, '!', '?' and the range '+' to '-' (that is '+', ',' and '-') are returned
     * unchanged. Other codes go to getGameAction, and the IllegalArgumentException it throws for
     * an invalid code is treated as 0, meaning no action.
     */
    private int mapGameAction(int keyCode) {

        if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z' || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == '?' || keyCode >= '+' && keyCode <= '-') {
            return keyCode;
        }

        int retVal = 0;

        try {

            retVal = this.getGameAction(keyCode);

        } catch (Exception ignored) {

        }

        return retVal;
    }
}
