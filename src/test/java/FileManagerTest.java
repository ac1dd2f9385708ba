/*
 * Exercises the phone's file manager end to end on a real folder tree. Class setup writes
 * docs/a.txt with five bytes of text and an empty dest folder under E, starts the phone and opens
 * the file browser with command 3. The single test walks the menus by key presses and checks the
 * listed rows and the files on disk after properties, copy and paste, rename, delete and leaving.
 * Each step depends on the folder and focus the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileManagerTest {
    static File root;

    @BeforeClass
    public static void startMidlet() throws Exception {
        File home = new File("target/fm-home-" + System.currentTimeMillis());
        root = new File(home, ".microemulator/filesystem/E");
        new File(root, "docs").mkdirs();
        new File(root, "dest").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(root, "docs/a.txt"));
        out.write("hello".getBytes("UTF-8"));
        out.close();
        Phone.start(home);
        Phone.screen.runCommand((byte) 3);
    }

    /**
     * Returns the row labels as one comma-joined string, with .. first for the parent entry, as
     * the assertions show.
     */
    static String rows() {
        return Phone.rows(-121);
    }

    static void open(String row) throws Exception {
        PageTest.focus(row);
        Phone.key(Phone.FIRE);
    }

    /**
     * Polls up to 100 times at 50 ms without failing on timeout, so the assertions that follow
     * catch a file that never changed; the extra 100 ms runs before the next step acts on the
     * list.
     */
    static void waitFor(File f, boolean exists) throws Exception {
        for (int i = 0; i < 100 && f.exists() != exists; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    /**
     * Reads the file in one call and decodes it as UTF-8 for comparison with the text written in
     * setup.
     */
    static String read(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        byte[] b = new byte[(int) f.length()];
        in.read(b);
        in.close();
        return new String(b, "UTF-8");
    }

    @Test
    public void browseCopyPasteRenameDeleteAndProperties() throws Exception {
        assertTrue(Phone.screen.currentPage().controller instanceof FileBrowser);
        open("E");
        assertEquals("..,dest,docs", rows());
        open("docs");
        assertEquals("..,a.txt", rows());
        // properties: the size
        PageTest.focus("a.txt");
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("14");
        PageTable props = Phone.screen.currentPage().currentTable();
        assertEquals("ext:fls-attribute", props.name);
        assertTrue(props.extras.contains(StringUtil.formatSize(5)));
        Phone.key(Phone.RIGHT_SOFT);
        // copy, then paste into the other folder
        PageTest.focus("a.txt");
        // Menu 1 then 2 copies the file; inside dest, menu item 2 pastes it, and the copy must
        // hold the same text.
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("12");
        open("..");
        open("dest");
        Phone.key(Phone.LEFT_SOFT);
        Phone.key('2');
        File copy = new File(root, "dest/a.txt");
        waitFor(copy, true);
        assertEquals("hello", read(copy));
        assertEquals("..,a.txt", rows());
        // rename through the rename form
        PageTest.focus("a.txt");
        // Menu 1 then 3 opens the rename form. Typing b.txt and confirming with the left soft key
        // must move the file, so the old name no longer exists.
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys("13");
        assertEquals("ext:fls-rename", Phone.screen.currentPage().currentTable().name);
        BookmarkTest.type("b.txt");
        Phone.key(Phone.LEFT_SOFT);
        File renamed = new File(root, "dest/b.txt");
        waitFor(renamed, true);
        assertFalse(copy.exists());
        assertEquals("hello", read(renamed));
        // delete after the question
        Phone.idle();
        PageTest.focus("b.txt");
        Phone.key(Phone.LEFT_SOFT);
        // Menu 1 then 1 only asks a question; the file must still exist until FIRE answers it,
        // after which only the parent row is left.
        Phone.keys("11");
        assertTrue(renamed.exists());
        Phone.key(Phone.FIRE);
        waitFor(renamed, false);
        assertFalse(renamed.exists());
        assertEquals("..", rows());
        // leaving comes back to the last folder
        Phone.key(Phone.LEFT_SOFT);
        Phone.key('3');
        Phone.screen.runCommand((byte) 3);
        assertEquals("..", rows());
    }
}
