import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress screen of the start and of the network check.
 * Handles state transitions and listens for cancellations.
 */

// screen painted during loading process
public final class ProgressScreen extends BaseScreen implements Runnable, CommandListener {
    private static final int PROGRESS_COMPLETE = 100;

    private WebClient client = null;
    private Display display = null;
    private int width = 0; // current size (width) of the display.
    private int height = 0; // current size (height) of the display.
    private boolean dirty = true; // indicates if the display needs repainting.

    // false on Sony Ericsson platforms: images are then kept and the background is redrawn every frame
    private boolean imageCaching = false;
    private int state = 0; // indicates the current screen state.
    private int commandX = 0; // start x position for cancel command
    private int commandY = 0; // start y position for cancel command
    private int spinnerFrame = 0;// indicates the spinner frame to show.
    byte cancelState = 0; // -1 once the user has cancelled

    private Command cancelCommand = new Command(WebClient.dialogLabels[1], Command.CANCEL, 0);
    boolean cancellable = false; // indicates whether the loading process is able to be cancelled.
    byte mode = 0; // indicates the mode of this screen.

    private Font font = Font.getFont(0, 0, Font.SIZE_SMALL);   
    private int lineHeight = 0; // line height based on font
 
    private Image titleImage = null;
    private Image subtitleImage = null;
    private Image spinnerImages[] = null; // spinner images

    // Y points in the display to drop text.
    private int textY = 0; // current y pixel location for text to be placed.
    private int spinnerY = 0; // current y pixel location for the spinner images
    private int barHeight = 0; // current height of the status area.
    
    private int percent = 0; // current progress percent done

    // values for the display modes
    public static final byte MODE_DEFAULT = 0;
    public static final byte MODE_OFFLINE = 1;
    public static final byte MODE_FLASH = 2;

    /**
     * Creates the progress screen
     * @param client The MIDlet that shows this screen
     */
    public ProgressScreen(WebClient client) {
        // Default mode is the only one that initialises StringUtil in the other constructor, so
        // this overload gets that setup as well.
        this(client, MODE_DEFAULT);
    }

    /**
     * Creates the progress screen in a given mode.
     * @param client The MIDlet that shows this screen
     * @param mode The mode in which the progress screen should be.
     */
    public ProgressScreen(WebClient client, int mode) {
        super();

        // init string util
        if (mode == MODE_DEFAULT) {
            StringUtil.init();
        }

        this.client = client;
        this.display = client.display;
        // The mode is stored before the full-screen check and isCancellable below, because both
        // read this field.
        this.mode = (byte) mode; // set current mode prior to loading resoures;

        // Any Throwable from setFullScreenMode is swallowed, so the screen keeps its normal size
        // where full screen is unsupported.
        try {
            // full screen unless on a pointer device; phones without support may throw
            if (!Screen.isPointerDevice() || this.mode == MODE_FLASH) {
                setFullScreenMode(true);
            }
        } catch (Throwable t) {
        }

        // set default font and line height
        this.lineHeight = font.getHeight() + 2;

        // With a font 9 pixels high or less, the line height comes from the large font, e.g. a
        // large font of 14 gives a line height of 15 instead of 11.
        if (font.getHeight() <= 9) {
            this.lineHeight = Font.getFont(0, 0, Font.SIZE_LARGE).getHeight() + 1;
        }

        // load text resources
        StringUtil.loadResources();

        // determine if cancel command is needed
        if (Screen.isPointerDevice() && isCancellable()) {
            // The soft key command is added only on pointer devices, and only when cancelling is
            // already allowed at construction time.
            addCommand(cancelCommand);
            setCommandListener(this);
        }

        // determine if this device is a Sony Ericsson one.
        String platform = StringUtil.getProperty("microedition.platform");

        // A missing platform property becomes an empty string so that the indexOf check below
        // cannot throw.
        if (platform == null) {
            platform = "";
        } else {
            platform = platform.toLowerCase();
        }

        // Image caching is on unless the lowercased platform name contains "sonyericsson".
        this.imageCaching = platform.indexOf("sonyericsson") == -1;

        // Start background repaint thread.
        Thread t = new Thread(this);
        // The repaint thread runs until state reaches 99 or an exception occurs, and it then
        // releases this screen's resources.
        t.start();
    }

    protected final void showNotify() {
        dirty = true;
    }

    // notification for reset display because of an orientation/size change
    protected final void sizeChanged(int w, int h) {
        dirty = true; // repaint
    }

    // event handling listeners
    public final void commandAction(Command c, Displayable s) {
        if (cancelCommand == c) {
            cancel();
        }
    }

    // key press: cancel keys abort the load
    public final void onKeyDown(int keyCode) {

        // Any of these key codes cancels, but only when isCancellable is true; other keys are
        // ignored.
        if ((keyCode == -7 ||
                keyCode == -22 ||
                keyCode == 22 ||
                keyCode == 67 ||
                keyCode == 68 ||
                keyCode == 106 ||
                keyCode == -203 ||
                keyCode == 112 ||
                keyCode == 57346)
                && isCancellable()) {
            cancel();
        }
    }

    // pointer pressed on the cancel label area
    protected final void pointerPressed(int x, int y) {

        // A touch counts as cancel only below and to the right of the cancel label's origin, which
        // drawContent sets; until then both values are 0.
        if (x > commandX && y > commandY && isCancellable()) {
            cancel();
        }
    }

    // cancel the loading that is currently happening
    private void cancel() {
        // Setting -1 first makes the repaint below show the cancelled message instead of the state
        // text.
        cancelState = -1;

        // repaint display to enable cancel message to be shown.
        repaint();
        serviceRepaints(); // handle synchronously

        // 获得当前页面
        BrowserPage page = null;

        if (WebClient.browserCore != null) {
            page = WebClient.browserCore.activePage();
        }

        // notify loader to close itself.
        if (page != null) {
            PageLoader closeLoader = page.loader;

            if (closeLoader != null && closeLoader.isActive()) {
                closeLoader.abort(true);
                // The page state is reset as soon as its active loader is aborted, whether or not
                // the cache is notified.
                page.setState(0);
                boolean storePending = false;

                // The cache is notified only in default mode and only while state is from 0 to 50,
                // i.e. before state 51 or the final 99.
                if (state < 51 && state >= 0 &&
                        mode == MODE_DEFAULT) {
                    storePending = true;
                }

                if (storePending) {
                    try {
                        closeLoader.keepPage(false);
                    } catch (Throwable t) {
                        // If notifying the cache fails, the screen goes to the final state 99,
                        // which makes the run loop leave this screen.
                        setState(99);
                    }
                }
            }
        }

    }

    // repaint the progress screen
    public final void drawContent(GraphicsPainter g) {
        width = getWidth();
        height = getHeight();

        try {
            if (mode == MODE_FLASH) {
                int size, len;

                char[][] message;

                // redraw the background when needed, always on Sony Ericsson
                if (width != getWidth()
                        || height != getHeight()
                        || dirty
                        || !imageCaching) {
                    if (titleImage == null) {
                        titleImage = (height >= 200) ? StringUtil.loadImage("30") : StringUtil.loadImage("25");
                    }

                    g.setColor(0x363E47);
                    g.fillRect(0, 0, width, height);

                    // This centres the title image plus four text lines vertically. For example,
                    // height 240, image 60 and line height 15 give (240 - 120) / 2 = 60.
                    spinnerY = (height - (titleImage.getHeight() + (lineHeight << 2))) >> 1;

                    g.drawImage(titleImage, (width - titleImage.getWidth()) >> 1, spinnerY,
                            Graphics.TOP | Graphics.LEFT);

                    spinnerY += titleImage.getHeight();

                    if (imageCaching) {
                        titleImage = null; // don't cache rendered images
                    }
                }

                // get the message size and render box properly.
                len = width - 40;
                message = StringUtil.wrapText(WebClient.startupLabels[12], len, font);

                // center the text block in the space below the image, a little higher
                int y = spinnerY + ((height - spinnerY - (lineHeight * (message.length + 3))) >> 1) - 10;

                // render the text
                g.setFont(font);
                g.setColor(0xA2A8AE);

                for (int i = 0; i < message.length; i++) {
                    y += lineHeight;
                    g.drawChars(message[i], 0, message[i].length, (width - font.charsWidth(message[i], 0, message[i].length)) >> 1,
                            y, Graphics.TOP | Graphics.LEFT);
                }

                // render the bar
                g.setColor(0x878787);
                size = y + (lineHeight + (lineHeight >> 1));
                // The bar is placed at least one line plus 2 pixels above the bottom edge, so it
                // stays on screen.
                size = (size < (height - lineHeight)) ? size : (height - lineHeight - 2);

                g.drawRect(20, size, len, lineHeight - 2); // border

                // from 60 on the bar creeps up to 99 until loading is complete
                if (percent != PROGRESS_COMPLETE && percent >= 60) {
                    // Each frame from 60% upward adds 1%, capped at 99, so only a value of exactly
                    // 100 shows completion.
                    percent = Math.min((percent + 1), 99);
                }

                g.setColor(0xE1760B);
                // The fill is inset 2 pixels inside the border. For example, a width of 240 gives
                // len 200, and at 50% the fill is 97 pixels wide.
                g.fillRect(22, 2 + size, ((len * percent) / 100) - 3, lineHeight - 5);

                // fill the percent done
                g.setColor(0x878787);
                String percentText = percent + "%";
                len = font.stringWidth(percentText);

                g.drawText(percentText, width - len - 23, size, len, lineHeight, 2, 2);

                return;
            }

            // redraw the background when needed, always on Sony Ericsson
            if (width != getWidth()
                    || height != getHeight()
                    || dirty
                    || !imageCaching) {
                g.setColor(0x363E47); // paint entire display as background.
                g.fillRect(0, 0, width, height);

                // only render the image if there is room to display it
                boolean bigDisplay = height >= 220;

                if (titleImage == null) {
                    // load the image to render;
                    titleImage = StringUtil.loadImage("30");
                }

                if (subtitleImage == null) {
                    subtitleImage = StringUtil.loadImage("25");
                }

                // determine how far from the top each line should be placed.
                int imageHeight = bigDisplay ? titleImage.getHeight() : 0;
                int textHeight = subtitleImage.getHeight();
                // Whatever vertical space is left after the images, the status line and a 10-pixel
                // pad is split into sixths. For example, height 240 with 0 + 20 + 15 + 10 plus 15
                // leaves 180, so gap is 30.
                int gap = (height - (imageHeight + textHeight + lineHeight + 10) - lineHeight) / 6;
                // With gap 30, top is 45 + 30 = 75. When gap is 10 or less, only 2 pixels are
                // added.
                int top = gap * 3 / 2 + ((gap > 10) ? gap : 2);

                if (bigDisplay) {
                    g.drawImage(titleImage, (width - titleImage.getWidth()) >> 1, top,
                            Graphics.TOP | Graphics.LEFT);
                }

                // render subtitle image
                top += imageHeight + (gap >> 1);
                g.drawImage(subtitleImage, (width - subtitleImage.getWidth()) >> 1, top,
                        Graphics.TOP | Graphics.LEFT);

                // move down based on heights and drop box for status area.
                textY = top + textHeight + gap;
                // The status area spans one gap plus one line, and the spinner row sits directly
                // below it.
                barHeight = (gap + lineHeight);

                spinnerY = (textY + barHeight);
                barHeight += 10; // add little extra buffer to square area

                // render cancel softkey
                if (isCancellable()) {
                    commandX = (width - font.stringWidth(WebClient.dialogLabels[1])) - 2; // cancel
                    commandY = height - lineHeight - 2;

                    g.setFont(font);
                    g.setColor(0xA2A8AE);
                    g.drawString(WebClient.dialogLabels[1], commandX, commandY, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(0xFFFFFF);

                if (imageCaching) {
                    titleImage = null;
                    subtitleImage = null; // don't cache images
                }

                // The background is not redrawn again until a show event or a size change sets
                // dirty again, unless images are not cached.
                dirty = false;
            }

            // repaint the status area.
            g.setColor(0x363E47);
            // Only the status strip is cleared on each frame, so the background drawn above
            // survives between frames.
            g.fillRect(0, textY, width, barHeight);

            // set the message for the screen state.
            String message = "";

            if (mode == MODE_DEFAULT) {
                // In default mode the message starts with a prefix that depends on whether
                // cancelling is allowed. In other modes it starts empty.
                message = cancellable ? WebClient.startupLabels[0] : WebClient.startupLabels[10];
            }

            if (cancelState == -1) {
                message = WebClient.startupLabels[7];
            } else {
                switch (state) {
                case 1:
                    message += WebClient.startupLabels[1];
                    break;
                case 2:
                    message += WebClient.startupLabels[2];
                    break;
                case 3:
                    message += WebClient.startupLabels[3];
                    break;

                case 20:
                case 21:
                case 22:
                case 23:
                    // States 20 to 23 show a counter from 1 to 4.
                    message += WebClient.startupLabels[8] + "[" + (state - 19) + "]";
                    break;

                case 50:
                    message += WebClient.startupLabels[4];
                    break;

                case 51:
                    message += WebClient.startupLabels[5];
                    break;
                case 99:
                    message += (mode == MODE_OFFLINE) ? WebClient.startupLabels[11] : WebClient.startupLabels[6];
                    break;
                }
            }

            g.setFont(font);

            g.setColor(0xA2A8AE);
            g.drawString(message, (width - font.stringWidth(message)) >> 1, textY, Graphics.TOP | Graphics.LEFT);

            // repaint the spinner at bottom
            if (spinnerImages == null) {
                spinnerImages = new Image[2];
                spinnerImages[0] = StringUtil.loadImage("50");
                spinnerImages[1] = StringUtil.loadImage("51");
            }

            // render five squares, 15 pixels apart, centered
            int left = (width - 70) >> 1;

            for (int i = 0; i < 5; i++) {
                if (i == spinnerFrame) {
                    g.drawImage(spinnerImages[1], left + (i * 15), spinnerY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(spinnerImages[0], left + (i * 15), spinnerY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // increment the frame to be shown next time.
            spinnerFrame = (++spinnerFrame) % 5;
        } catch (Throwable t) {
        }

    }

    /**
     * This is synchronized so that each state change repaints completely before the caller
     * continues.
     */
    public final synchronized void setState(int state) {
        this.state = state;
        refreshScreen();
        // force all GUI events to be serviced before allowing some more work is
        // done.
        serviceRepaints();
    }

    // execute the progress screen inside a background thread
    public final void run() {
        long delay = 300;

        if (mode == MODE_FLASH) {
            delay = 1000;
        }

        try {
            for (;;) {
                // The tick is 300 ms normally and 1000 ms in flash mode.
                Thread.sleep(delay);

                // leave once the final state is reached
                if (state == 99) {
                    refreshScreen();
                    Thread.sleep(delay);

                    // switch back only if this screen is still shown
                    if (equals(display.getCurrent())) {
                        display.setCurrent(WebClient.browserCore);
                    }
                    return;
                }

                refreshScreen();
            }
        } catch (Throwable t) {
            try {
                if (WebClient.browserCore != null) {
                    display.setCurrent(WebClient.browserCore);
                    return;
                }

                // give time for a screen to become available
                Thread.sleep(10000);
                display.setCurrent(WebClient.browserCore);
            } catch (Exception e) {
            }
        } finally { // release the screen as needed
            // This cleanup runs on every exit path, including a normal return from state 99.
            client.restoreScreen = true;
            releaseResources();
            WebClient.loader.responseStream = null;
        }
    }

    // 设置下载进度的变化
    public final void addProgress(int value) {

        // Below 60, values add up. From 60 on, a value replaces percent only if it is not smaller,
        // and drawContent then takes over the creep.
        if (percent + value < 60)  {
            percent += value;
        } else if (percent <= value) {
            percent =  value;
        }
        
        repaint();
        serviceRepaints();
    }

    // repaint the whole screen; drawContent redraws the background only when needed
    private void refreshScreen() {
        repaint();
    }

    // indicates if this screen can be cancelled.
    private boolean isCancellable() {
        // Offline mode is always cancellable, whatever the cancellable flag says.
        return cancellable | (mode == MODE_OFFLINE);
    }

    // releases resources associated with drawing this progress screen
    private void releaseResources() {
        // After this the screen cannot be painted or cancelled again, because drawContent's catch
        // will hide the failures.
        font = null;
        cancelCommand = null;
        spinnerImages = null;
        titleImage = null;
        subtitleImage = null; // release images and fonts
    }
}
