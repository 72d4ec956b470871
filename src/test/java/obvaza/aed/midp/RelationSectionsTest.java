/*
 * Opens and closes relation sections on the random-search result by clicking their _FT_ headers.
 * It then follows a relation link and a Search all link, and checks that each result names the
 * page and link type it came from.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RelationSectionsTest {
    @Test
    public void sectionsOpenAndCloseAndTheirLinksShowTheRelatedSynsets() throws Exception {
        Phone.randomResult();
        SearchCanvas main = Phone.main();
        String toWax = "_ID_151188611b"; // pisang wax: More General: wax
        assertNull(Phone.link(main, toWax));
        // Each click on _FT_1 toggles the section, so the wax link appears, disappears, then
        // appears again, looked for on page 0 only.
        Phone.click(main, 0, "_FT_1");
        Phone.waitFor("the section open", () -> Phone.link(main, 0, toWax) != null);
        Phone.click(main, 0, "_FT_1");
        Phone.waitFor("the section closed", () -> Phone.link(main, 0, toWax) == null);
        Phone.click(main, 0, "_FT_1");
        Phone.waitFor("the section open again", () -> Phone.link(main, 0, toWax) != null);
        Phone.click(main, toWax);
        Phone.shows(main, "any of various substances of either mineral origin");
        assertTrue(Phone.text(main).contains("This result has been linked from: pisang wax Link type: More General"));

        Phone.press(main, "Go back");
        Phone.shows(main, Phone.PISANG_WAX);
        int rise = Phone.link(main, "mount").page; // wax, mount, climb, rise: More Specific: jump, advance
        // The rise sense is found through the page its mount link is on, and its second section is
        // opened there.
        Phone.click(main, rise, "_FT_2");
        Phone.waitFor("Search all", () -> Phone.link(main, rise, "_SA_4341852c") != null);
        Phone.click(main, rise, "_SA_4341852c");
        Phone.shows(main, "increase suddenly and significantly");
        String page = Phone.text(main);
        assertTrue(page, page.contains("rise in rate or price"));
        assertTrue(page, page.contains("linked from: wax mount climb rise Link type: More Specific"));
    }
}
