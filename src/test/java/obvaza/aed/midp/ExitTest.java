/*
 * Checks that choosing Exit from the main menu destroys the MIDlet. The sign is that the
 * emulator's current MIDlet stops being the one that was started.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        Phone.start();
        assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.openMenu();
        Phone.click(Phone.menu(), "_EXIT");
        // Polls every 20 ms, for up to 20 seconds, until the emulator stops reporting this MIDlet
        // as current.
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
