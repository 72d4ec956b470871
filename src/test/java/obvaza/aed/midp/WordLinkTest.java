package obvaza.aed.midp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordLinkTest {
    @Test
    public void aWordLinkLooksUpThatWordAndNothingFoundFallsBackToFuzzy() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        Phone.seen();
        Phone.click(main, 1, "wax");
        Phone.shows(main, "any of various substances of either mineral origin");
        assertTrue(Phone.seen().stream().anyMatch(page -> page.contains("Searching for wax")));

        TextItem unknown = new TextItem((short) 0, (short) 0, "dgo", "dgo", (short) 0, (short) 0,
                (short) 0, (short) 0, AppController.smallFont, 0);
        main.handleItem(new TypedResult(main, unknown));
        Phone.shows(main, "Search term was: dgo");
        assertTrue(Phone.text(main).contains("fuzzy search"));
    }
}
