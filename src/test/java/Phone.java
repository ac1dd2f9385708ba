import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet under MicroEmulator's headless device in this JVM, presses keys
 * on the browser screen and paints it off-screen.
 */
final class Phone {
    /** Raw key codes of MicroEmulator's device. */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static Screen screen;

    /**
     * Starts WebClient (240x320, JSR-75 file system under home) and waits for the browser screen.
     */
    static Screen start(File home) throws Exception {
        // When a home is given, the JSR-75 root "E" is created under it and user.home points
        // there; with null, user.home is left as it is.
        if (home != null) {
            new File(home, ".microemulator/filesystem/E").mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
        }
        // The system class loader loads WebClient, so the static fields polled below are the ones
        // the MIDlet itself sets.
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--impl", "org.microemu.cldc.file.FileSystem", "WebClient"});
        // Polls every 50 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Screen s = WebClient.browserCore;
            // Ready only when the browser screen is the current displayable and already has an
            // active page.
            if (s != null && WebClient.instance.display != null && WebClient.instance.display.getCurrent() == s && s.activePage() != null) {
                screen = s;
                return s;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the browser screen did not come");
    }

    /**
     * Each key is a press and a release, followed by a 30 ms pause.
     */
    static void key(int code) throws Exception {
        screen.keyPressed(code);
        screen.keyReleased(code);
        Thread.sleep(30);
    }

    static void keys(String chars) throws Exception {
        for (int i = 0; i < chars.length(); i++) {
            // A char is sent as its own code, so '5' sends 53, the MIDP code of the number key 5.
            key(chars.charAt(i));
        }
    }

    /**
     * Waits until the window in view has nothing loading.
     */
    static void idle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The first sleep comes before any check, so a load that a key has only just started is
        // not mistaken for idle.
        Thread.sleep(50);
        while (System.currentTimeMillis() < end) {
            BrowserPage p = screen.activePage();
            // Both the page and its images must have finished; another 50 ms passes before
            // returning.
            if (!p.isLoading() && !p.isLoadingImages()) {
                Thread.sleep(50);
                return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("still loading");
    }

    /**
     * Paints the screen into an image.
     */
    static Image paint() throws Exception {
        final Image img = Image.createImage(screen.getWidth(), screen.getHeight());
        final boolean[] done = new boolean[1];
        // on the event thread, so no repaint of the emulator's shares the painter meanwhile
        display().callSerially(new Runnable() {
            public void run() {
                screen.paint(img.getGraphics());
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                // Rechecks every 5 s until the painter has run; there is no overall time limit.
                done.wait(5000);
            }
        }
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Saves a PNG of the screen (for looking at it by hand).
     */
    static void shot(String file) throws Exception {
        Image img = paint();
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        // The scan length is the width, so rows land one after another; TYPE_INT_RGB ignores
        // alpha.
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, rgb, 0, w);
        javax.imageio.ImageIO.write(b, "png", new File(file));
    }

    /** The labels of the list rows (-120 bookmarks, -121 files) of the page on top. */
    static String rows(int type) {
        // Each matching row's label comes from the item at its parent id; labels are joined by
        // commas, and the result is empty when no row matches.
        PageTable t = screen.currentPage().currentTable();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t.capacity; i++) {
            if (t.typeCodes[i] == type) {
                sb.append(sb.length() > 0 ? "," : "").append(((PageItem) t.items.elementAt(t.parentIds[i])).label);
            }
        }
        return sb.toString();
    }

    static byte[] resource(String name) throws Exception {
        java.io.InputStream in = Phone.class.getResourceAsStream(name);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int b;
        // The resource must exist: a missing one gives a null stream here.
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static Display display() {
        return WebClient.instance.display;
    }
}
