/*
 * Opens the main menu and checks its items and that the cursor starts on New search. It then moves
 * the cursor, leaves and reopens the menu, and checks that the cursor is kept.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    @Test
    public void menuListsItsItemsAndKeepsItsCursorAfterBack() {
        Phone.start();
        Phone.press(Phone.main(), "Menu");
        MainMenuScreen menu = Phone.menu();
        Phone.shows(menu, "_NS New search _FS New fuzzy search _REG Register _SET Settings _ABOUT About _EXIT Exit");
        Phone.waitFor("the cursor on New search", () -> menu.getSelected() != null && menu.getSelected().key.equals("_NS"));

        // Two DOWN keys move from _NS past _FS to _REG, the third item.
        Phone.key(menu, Canvas.DOWN);
        Phone.key(menu, Canvas.DOWN);
        Phone.waitFor("the cursor on Register", () -> menu.getSelected().key.equals("_REG"));
        Phone.press(menu, "Back");
        Phone.shows(Phone.main(), "Please register!");

        Phone.openMenu();
        // The menu reference taken before Back is the one checked, so the cursor is read from the
        // same screen object that was left.
        Phone.waitFor("the cursor kept on Register", () -> menu.getSelected() != null && menu.getSelected().key.equals("_REG"));
        assertEquals("_REG", menu.getSelected().key);
    }
}
