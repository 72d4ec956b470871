/*
 * Opens About from the main menu, checks the unregistered version line, and checks that Back
 * returns to the menu's item list.
 */
package obvaza.aed.midp;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutShowsTheVersionAndThatItIsUnregistered() {
        Phone.start();
        MainMenuScreen menu = Phone.menu();
        Phone.openMenu();
        Phone.click(menu, "_ABOUT");
        Phone.shows(menu, "version 1.4 Unregistered");
        Phone.press(menu, "Back");
        Phone.shows(menu, "_NS New search");
    }
}
