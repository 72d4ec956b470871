/*
 * Clicks the word links mount and saddle horse on a random result and expects each word's own
 * definition, with the first replaced by the second. Then it hands handleItem a typed item for dgo
 * and expects a fuzzy-search answer.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordLinkTest {
    @Test
    public void aWordLinkLooksUpThatWordAndNothingFoundFallsBackToFuzzy() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        Phone.seen();
        Phone.click(main, "mount");
        Phone.shows(main, "a land mass that projects well above its surroundings");
        assertTrue(Phone.seen().stream().anyMatch(page -> page.contains("Searching for mount")));
        Phone.click(main, "saddle horse");
        Phone.shows(main, "put a saddle on");
        assertFalse(Phone.text(main).contains("a land mass"));

        // Built by hand and passed straight to handleItem in place of a click.
        TextItem unknown = new TextItem((short) 0, (short) 0, "dgo", "dgo", (short) 0, (short) 0,
                (short) 0, (short) 0, AppController.smallFont, 0);
        main.handleItem(new TypedResult(main, unknown));
        Phone.shows(main, "Search term was: dgo");
        assertTrue(Phone.text(main).contains("fuzzy search"));
    }
}
