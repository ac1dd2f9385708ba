/*
 * Starts the MIDlet once without a file-system home and checks the start state, pause and resume,
 * and a theme picked with the main menu's digit keys and then read back from the store. All tests
 * share the one running Screen, so the theme set in the last test stays for the rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start(null);
    }

    @Test
    public void startAppReachesTheBrowserScreenOnTheBookmarkList() throws Exception {
        assertSame(Phone.screen, Phone.display().getCurrent());
        // The start page is the bookmark list with two slots, the first of them a -120 bookmark
        // row.
        PageTable home = Phone.screen.activePage().currentTable();
        assertEquals("ext:bmk", home.name);
        assertEquals(2, home.capacity);
        assertEquals(-120, home.typeCodes[0]);
        assertTrue(WebClient.instance.restoreScreen);
        assertNotNull(WebClient.loader);
    }

    @Test
    public void pauseAndResumeBringBackTheBrowserScreen() throws Exception {
        // Resuming must show the same Screen object again; the sleep gives the display time to
        // switch.
        WebClient.instance.pauseApp();
        WebClient.instance.startApp();
        Thread.sleep(300);
        assertSame(Phone.screen, Phone.display().getCurrent());
    }

    @Test
    public void leftSoftKeyOpensTheMainMenuAndDigitsPickItems() throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        Menu menu = (Menu) privateField(Phone.screen, "mainMenu");
        assertEquals(1, menu.active);
        // "Pengaturan" > "Tema": the theme in use (Klasik) is the disabled item
        Phone.keys("533");
        assertEquals(1, menu.active);
        assertEquals(2, SettingsStore.theme);
        // '4' picks another theme, 3, and closes the menu, so active drops to 0.
        Phone.key('4');
        assertEquals(0, menu.active);
        assertEquals(3, SettingsStore.theme);
        int dark = Phone.screen.palette[0];
        // the setting is in store "A": the next start reads it back
        SettingsStore.resetSettings();
        assertEquals(2, SettingsStore.theme);
        StringUtil.postInit();
        assertEquals(3, SettingsStore.theme);
        Phone.screen.applySettings();
        assertEquals(dark, Phone.screen.palette[0]);
    }

    /**
     * Looks the field up on the exact runtime class of o, so it finds fields declared there and
     * not in superclasses.
     */
    static Object privateField(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
