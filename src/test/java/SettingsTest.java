/*
 * Changes settings through the main menu, key by key, and checks what they do: a bigger font and
 * the image setting lay the open page out again, and theme, rotation and operation mode are saved,
 * read back by StringUtil.postInit, and restored by the factory reset. The server holds a text
 * page with one PNG picture taken from the test resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    static Web web;

    @BeforeClass
    public static void startMidlet() throws Exception {
        web = new Web();
        web.put("/p", "text/html", "<p>some text</p><img src=\"i.png\" alt=\"pic\">");
        web.put("/i.png", "image/png", Phone.resource("/24.png"));
        Phone.start(null);
    }

    @AfterClass
    public static void stopServer() {
        web.stop();
    }

    /**
     * LEFT_SOFT opens the main menu, digits pick items by their number, and idle waits for any
     * reload that the setting starts.
     */
    static void menu(String keys) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys(keys);
        Phone.idle();
    }

    @Test
    public void fontSizeAndImageQualityLayThePageOutAgain() throws Exception {
        PageTable t = LoaderTest.open(web.url("/p"));
        // Keeps the text height at the starting font to compare later; 13 is the width the test
        // expects for the loaded picture.
        int small = t.heights[LayoutTest.find(t, LayoutBuilder.T_TEXT)];
        assertEquals(13, t.widths[LayoutTest.find(t, LayoutBuilder.T_IMAGE)]);
        // Pengaturan > Ukuran Font > Besar
        menu("511");
        assertEquals(2, SettingsStore.fontSize);
        t = Phone.screen.activePage().currentTable();
        int text = LayoutTest.find(t, LayoutBuilder.T_TEXT);
        assertTrue(t.heights[text] > small);
        assertEquals(StringUtil.getFontHeight(16), t.heights[text]);
        // Pengaturan > Kualitas Gambar > Tidak: images are placeholders and nothing is fetched
        int requests = web.requests.size();
        menu("521");
        assertEquals(0, SettingsStore.imageQuality);
        t = Phone.screen.activePage().currentTable();
        int img = LayoutTest.find(t, LayoutBuilder.T_IMAGE);
        assertEquals(StringUtil.getStringWidth(t.index, "pic") + 4, t.widths[img]);
        assertEquals(requests + 1, web.requests.size());
    }

    @Test
    public void themeRotationAndModeAreSavedAndFactoryResetRestoresDefaults() throws Exception {
        // Keeps the starting theme's first colour to check the reset later.
        int classic = Phone.screen.palette[0];
        menu("531");
        assertEquals(0, SettingsStore.theme);
        assertTrue(classic != Phone.screen.palette[0]);
        menu("552");
        assertEquals(1, SettingsStore.operationMode);
        menu("542");
        // This rotation turns on the buffer, and the paint height becomes 240, the width of the
        // 240x320 device.
        assertTrue(Phone.screen.useBuffer);
        assertEquals(1, SettingsStore.rotation);
        assertEquals(Phone.screen.getPaintHeight(), 240);
        menu("541");
        assertFalse(Phone.screen.useBuffer);
        // a new start reads the settings back from store "A"
        SettingsStore.theme = 2;
        SettingsStore.operationMode = 0;
        StringUtil.postInit();
        assertEquals(0, SettingsStore.theme);
        assertEquals(1, SettingsStore.operationMode);
        // Kembali ke set awal, after the question
        menu("56");
        assertEquals(0, SettingsStore.theme);
        // FIRE answers the question; after that theme and mode are back at 2 and 0, the status
        // shows settingLabels[25], and the colours are the starting ones.
        Phone.key(Phone.FIRE);
        assertEquals(2, SettingsStore.theme);
        assertEquals(0, SettingsStore.operationMode);
        assertEquals(WebClient.settingLabels[25], Screen.statusText);
        assertEquals(classic, Phone.screen.palette[0]);
        // The store now holds the defaults too, so postInit turns theme 1 back into 2.
        SettingsStore.theme = 1;
        StringUtil.postInit();
        assertEquals(2, SettingsStore.theme);
    }
}
