/*
 * After a random result is shown, checks that some seen page carried the unregistered
 * random-search notice. The main screen must show both parts of speech and the relation labels,
 * with links found by the text pisang wax and by the key _FT_1.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnregisteredSearchTest {
    @Test
    public void searchWhileUnregisteredIsARandomSearch() throws Exception {
        Phone.randomResult();
        assertTrue(Phone.seen().stream().anyMatch(page -> page.contains("Random search! Unregistered")));
        String page = Phone.text(Phone.main());
        for (String part : new String[] {"Noun", "pisang wax", "Verb", "cover with wax", "More General", "More Specific"})
            assertTrue(part + " in " + page, page.contains(part));
        assertNotNull(Phone.link(Phone.main(), "pisang wax"));
        assertNotNull(Phone.link(Phone.main(), "_FT_1"));
    }
}
