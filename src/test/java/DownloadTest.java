/*
 * Drives the emulated phone through downloading linked files from a local test web server into the
 * emulator's E folder, then checks the saved bytes. Class setup makes a fresh home directory with
 * the E filesystem root and starts the phone on it. Each test serves random bytes and calls save,
 * which serves a one-link page, follows the link, accepts the download dialog and picks E in the
 * file browser. The test then finds the DownloadTask by name, polls its status with waitState and
 * compares the file with the bytes served.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {
    static Web web;
    static File root;

    @BeforeClass
    public static void startMidlet() throws Exception {
        web = new Web();
        // The millisecond timestamp gives each run its own home folder, so files saved by an
        // earlier run cannot affect the comparisons.
        File home = new File("target/dl-home-" + System.currentTimeMillis());
        // The E folder must exist before the phone starts so the file browser can list it; save
        // relies on choosing it there.
        root = new File(home, ".microemulator/filesystem/E");
        root.mkdirs();
        Phone.start(home);
    }

    @AfterClass
    public static void stopServer() {
        web.stop();
    }

    /**
     * Loops because one read call may return fewer bytes than asked for. The buffer size comes
     * from the file length when this is called, so the file must be complete first.
     */
    static byte[] read(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        byte[] b = new byte[(int) f.length()];
        int n = 0;
        while (n < b.length) {
            n += in.read(b, n, b.length - n);
        }
        in.close();
        return b;
    }

    /**
     * Searches the shared download list in order and returns the first task with the name, or null
     * if none has it.
     */
    static DownloadTask task(String name) {
        for (int i = 0; i < DownloadManager.tasks.size(); i++) {
            DownloadTask t = (DownloadTask) DownloadManager.tasks.elementAt(i);
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts, so a timeout fails and
     * reports the actual status.
     */
    static void waitState(DownloadTask t, int state) throws Exception {
        for (int i = 0; i < 200 && t.status != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, t.status);
        // the list in view is laid out again once the task moved on
        Thread.sleep(300);
    }

    /** Follows a link to a file and saves it from the download dialog into the folder E. */
    static void save(String link, String name) throws Exception {
        // Rewrites the same /links page on every call, so the single link is the entry that FIRE
        // follows.
        web.put("/links", "text/html", "<p><a href=\"" + link + "\">get</a></p>");
        LoaderTest.open(web.url("/links"));
        Phone.key(Phone.FIRE);
        Phone.idle();
        // Waits up to 2.5 seconds for the downloads page to appear before reading the dialog from
        // the current page.
        for (int i = 0; i < 50 && Phone.screen.downloadsPage == null; i++) {
            Thread.sleep(50);
        }
        PageTable dialog = Phone.screen.currentPage().currentTable();
        assertEquals("ext:down", dialog.name);
        // Field n of the dialog holds the file name proposed from the link.
        assertEquals(name, StringUtil.formValues(dialog).get("n"));
        // Opens the file browser from the row labelled with the last folder used; when that folder
        // is not yet E, the browser must still enter E.
        PageTest.focus(DownloadManager.lastFolder);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.screen.currentPage().controller instanceof FileBrowser);
        if (!"/E/".equals(DownloadManager.lastFolder)) {
            FileManagerTest.open("E");
        }
        // Left soft key then 1 picks the current folder, which the assertion shows sets
        // lastFolder; the last left soft key acts on the dialog, after which the task is in the
        // list.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key('1');
        assertEquals("/E/", DownloadManager.lastFolder);
        Phone.key(Phone.LEFT_SOFT);
    }

    @Test
    public void linkedFileDownloadsIntoTheChosenFolder() throws Exception {
        // A seeded Random produces the same content on every run, so a mismatch can be reproduced.
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        web.put("/pack.zip", "application/zip", data);
        save("pack.zip", "pack.zip");
        DownloadTask t = task("pack.zip");
        waitState(t, 3);
        assertArrayEquals(data, read(new File(root, "pack.zip")));
        assertEquals(WebClient.fileLabels[38], Screen.statusText);
    }

    @Test
    public void stoppedTaskResumesAndTheFileIsWhole() throws Exception {
        byte[] data = new byte[160000];
        new Random(2).nextBytes(data);
        web.put("/big.bin", "application/octet-stream", data);
        // The delay keyed by the path plus #chunk slows the served body, so the 160000-byte
        // download is still running when it is stopped.
        web.delays.put("/big.bin#chunk", new Integer(40));
        save("big.bin", "big.bin");
        DownloadTask t = task("big.bin");
        // Waits for status 1, then a little longer so some bytes reach the file before the stop.
        waitState(t, 1);
        Thread.sleep(300);
        // Command 5 brings up the downloads list, as the table name asserted next shows.
        Phone.screen.runCommand((byte) 5);
        assertEquals("ext:dl", Phone.screen.currentPage().currentTable().name);
        PageTest.focus("big.bin");
        // The manager reports the focused task's state, which must match the task's own status of
        // 1.
        assertEquals(1, ((DownloadManager) Phone.screen.downloadsPage.controller).getState());
        Phone.key(Phone.LEFT_SOFT);
        // Menu item 2 takes the task to status 0; the partial file must then be non-empty and
        // shorter than the data.
        Phone.key('2');
        waitState(t, 0);
        long part = new File(root, "big.bin").length();
        assertTrue(part > 0 && part < data.length);
        PageTest.focus("big.bin");
        Phone.key(Phone.LEFT_SOFT);
        // Menu item 1 resumes the task from the same list entry.
        Phone.key('1');
        waitState(t, 3);
        assertTrue(((String) web.last()[0]).endsWith("/big.bin"));
        // The resumed request must ask for a Range starting at the partial length, so the file is
        // continued rather than restarted; the whole file must then equal the data.
        assertTrue(((com.sun.net.httpserver.Headers) web.last()[1]).getFirst("Range").startsWith("bytes=" + part));
        assertArrayEquals(data, read(new File(root, "big.bin")));
        // Right soft key leaves the downloads list, which must clear downloadsPage.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.screen.downloadsPage == null);
    }
}
