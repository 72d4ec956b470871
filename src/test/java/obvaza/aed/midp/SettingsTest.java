/*
 * Drives the menu through the Phone helpers, switching the language and then the font size, and
 * after each switch checks where the check mark sits, what the relation label says and which font
 * objects the main and menu themes hold.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SettingsTest {
    /** How many links stand before the check mark on the menu's page. */
    static int markedItem(MainMenuScreen menu) {
        // Counts the bytes equal to 102 in the first byte array of the menu's private commands
        // field, and returns that count minus one at the first 76. For 102, 102, 76 it gives 1. A
        // 76 before any 102 gives -1, and so does a page with no 76.
        byte[] page = ((byte[][]) Phone.field(RichTextCanvas.class, "commands", menu))[0];
        int links = 0;
        for (byte command : page) {
            if (command == 76) return links - 1; // the mark drawn after the chosen link
            if (command == 102) links++;
        }
        return -1;
    }

    static Theme theme(Class<?> type, String name, Object canvas) {
        return (Theme) Phone.field(type, name, canvas);
    }

    @Test
    public void languageAndFontSizeSwitchAndAreReadBackAtTheNextStart() throws Exception {
        Phone.start();
        MainMenuScreen menu = Phone.menu();
        Phone.pickLanguage(0);
        Phone.waitFor("the mark on English", () -> markedItem(menu) == 0);
        assertEquals("More General", RelationLabels.hypernym);
        Phone.click(menu, "_LANG1");
        Phone.waitFor("the mark on Linguists' English", () -> markedItem(menu) == 1);
        assertEquals("Hypernym", RelationLabels.hypernym);
        assertEquals("_LANG1", menu.getSelected().key);

        Phone.press(menu, "Back");
        Phone.shows(menu, "UI Language");
        Phone.click(menu, "_FS");
        Phone.shows(menu, "_FONT0 Small _FONT1 Medium");
        assertEquals(1, markedItem(menu));
        assertSame(AppController.mediumFont, theme(SearchCanvas.class, "mainStyle", Phone.main()).font1);
        Phone.click(menu, "_FONT0");
        Phone.waitFor("the mark on Small", () -> markedItem(menu) == 0);
        assertSame(AppController.smallFont, theme(SearchCanvas.class, "mainStyle", Phone.main()).font1);
        assertSame(AppController.smallFont, theme(MainMenuScreen.class, "style", menu).font1);

        // Sets the private static field instance to null by reflection before calling getInstance.
        // The object that call returns must then report language 1 and font size 0, the choices
        // made above.
        java.lang.reflect.Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Settings next = Settings.getInstance();
        assertEquals(1, next.getLanguage());
        assertEquals(0, next.getFontSize());
    }
}
