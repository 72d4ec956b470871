/*
 * Searches do? with a server running and expects the term echoed with a wildcard-search note.
 * Clicking dog must then show the PISANG_WAX text, and some seen page must say Random search!
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardSearchTest {
    @Test
    public void wildcardSearchListsMatchingWordsAndTheirLinksSearchAtRandom() throws Exception {
        Phone.startWithServer();
        Phone.search("do?");
        Phone.shows(Phone.main(), "Search term was: do?");
        assertTrue(Phone.text(Phone.main()).contains("wildcard search"));
        Phone.seen();
        Phone.click(Phone.main(), "dog");
        Phone.shows(Phone.main(), Phone.PISANG_WAX);
        assertTrue(Phone.seen().stream().anyMatch(page -> page.contains("Random search!")));
    }
}
