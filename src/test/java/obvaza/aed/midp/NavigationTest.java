/*
 * Follows two links from a random-search result, then walks back and forward through the three
 * pages. It does so with the Go back and Go forward commands, the LEFT and RIGHT keys, and the
 * on-page _BACK and _FORW links.
 */
package obvaza.aed.midp;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NavigationTest {
    @Test
    public void goBackAndForwardThroughTheResultsSeen() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        String wax = "any of various substances of either mineral origin";
        String mount = "a lightweight horse kept for riding only";
        Phone.click(main, 1, "wax");
        Phone.shows(main, wax);
        Phone.click(main, "mount");
        Phone.shows(main, mount);

        Phone.press(main, "Go back");
        Phone.shows(main, wax);
        // LEFT and RIGHT take the same steps as the Go back and Go forward commands.
        Phone.key(main, Canvas.LEFT);
        Phone.shows(main, Phone.PISANG_WAX);
        Phone.press(main, "Go forward");
        Phone.shows(main, wax);
        Phone.key(main, Canvas.RIGHT);
        Phone.shows(main, mount);
        Phone.click(main, "_BACK");
        Phone.shows(main, wax);
        Phone.click(main, "_FORW");
        Phone.shows(main, mount);
    }
}
