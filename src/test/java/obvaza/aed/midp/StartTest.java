/*
 * Starts the MIDlet through the Phone helpers and runs two checks. The first screen started must
 * paint the loading text, and the main screen must show the unregistered notice and three
 * commands. A pause and resume through MicroEmulator's MIDletAccess must keep the same controller
 * and the same current screen.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void showsLoadingThenTheUnregisteredMainScreen() throws Exception {
        Phone.start();
        Canvas loading = (Canvas) Phone.started.get(0);
        StringBuilder drawn = new StringBuilder();
        // Records only what drawString receives and ignores setFont, so the assertion below sees
        // every string the paint draws, joined in order.
        Graphics g = new Graphics() {
            public void setFont(Font font) { }
            public void drawString(String s, int x, int y, int anchor) { drawn.append(s); }
        };
        // getMethod finds only public methods, inherited ones included; setAccessible lets invoke
        // go ahead when the screen's class itself is not public.
        java.lang.reflect.Method paint = loading.getClass().getMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(loading, g);
        assertEquals("Loading...", drawn.toString());

        assertTrue(Phone.text(Phone.main()).contains("Unregistered version Please register!"));
        assertEquals(Arrays.asList("Menu", "Search", "Fuzzy search"), Phone.commands(Phone.main()));
    }

    @Test
    public void aResumeKeepsTheScreensAsTheyWere() throws Exception {
        Phone.start();
        MainMenuScreen menu = Phone.openMenu();
        AppController controller = Phone.midlet.getController();
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        access.pauseApp();
        access.startApp();
        assertSame(controller, Phone.midlet.getController());
        assertSame(menu, Phone.current());
    }
}
