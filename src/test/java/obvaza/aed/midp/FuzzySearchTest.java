/*
 * Runs a fuzzy search for a misspelled word against the local lookup server and follows the near
 * word's link. Before the click, it walks the main canvas's private command and argument buffers
 * to read the right offset of the bar drawn beside that word.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FuzzySearchTest {
    @Test
    public void fuzzySearchListsNearWordsWithBarsAndTheirLinksSearchAtRandom() throws Exception {
        Phone.startWithServer();
        Phone.fuzzySearch("dgo");
        Phone.shows(Phone.main(), "Search term was: dgo");
        assertTrue(Phone.text(Phone.main()).contains("fuzzy search"));
        TextItem dog = Phone.link(Phone.main(), "dog");
        assertNotNull(dog);
        // dog is one swap from dgo: distance 1; the bar's right offset is 4 + 1 * (24 / 3)
        byte[] page = ((byte[][]) Phone.field(RichTextCanvas.class, "commands", Phone.main()))[dog.page];
        short[] args = ((short[][]) Phone.field(RichTextCanvas.class, "argBuffers", Phone.main()))[dog.page];
        int arg = 0, rightOffset = -1;
        for (byte command : page) {
            if (command == 107) rightOffset = args[arg]; // <ro>
            if (command == 100) break; // <bg>: the bar
            // Keeps arg aligned with the command being walked. Commands 116 and 102 hold a count n
            // at args[arg] and take 2n+2 values (n = 3 skips 8), commands 104 to 107 take one
            // value, and others take none.
            arg += command == 116 || command == 102 ? 2 * args[arg] + 2 : command >= 104 && command <= 107 ? 1 : 0;
        }
        assertEquals(12, rightOffset);

        // Empties the record of pages seen, so the next call lists only pages shown after the
        // click.
        Phone.seen();
        Phone.click(Phone.main(), "dog");
        Phone.shows(Phone.main(), Phone.PISANG_WAX);
        // The random-search page shows only while the lookup runs, so it is looked for in the
        // recorded pages rather than on screen.
        assertTrue(Phone.seen().stream().anyMatch(page2 -> page2.contains("Random search!")));
    }
}
