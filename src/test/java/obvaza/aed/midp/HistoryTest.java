/*
 * Checks that History keeps only eight entries and that a repeated or null push adds no step. It
 * also checks that a push after going back drops the forward entries.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryTest {
    @Test
    public void keepsTheLastEightAndDropsForwardAfterANewPush() {
        assertFalse(History.hasBack());
        for (int i = 1; i <= 10; i++) History.push("page" + i);
        History.push("page10"); // the same page again is no new step
        History.push(null);
        assertFalse(History.hasForward());
        // Of ten pages pushed, eight are kept (page3 to page10), so back from page10 gives page9
        // down to page3, which is seven steps.
        for (int i = 9; i >= 3; i--) assertEquals("page" + i, History.back());
        assertFalse(History.hasBack());
        assertNull(History.back());

        assertEquals("page4", History.forward());
        assertEquals("page5", History.forward());
        assertTrue(History.hasForward());
        History.push("other");
        assertFalse(History.hasForward());
        assertNull(History.forward());
        assertEquals("page5", History.back());
    }
}
