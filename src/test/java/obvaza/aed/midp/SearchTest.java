/*
 * Follows the path from Search through the Important note to the search form and checks the form's
 * Clear, Ok and Back commands. It also covers the menu's New search and New fuzzy search entries
 * and how SearchScreen cleans up a query.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SearchTest {
    static TextField field() {
        return (TextField) ((SearchScreen) Phone.current()).get(0);
    }

    @Test
    public void searchGoesThroughTheImportantNoteToTheFormAndBack() throws Exception {
        Phone.start();
        MainMenuScreen menu = Phone.menu();
        Phone.press(Phone.main(), "Search");
        Phone.shows(menu, "Important");
        assertEquals(Arrays.asList("Ok", "Back", "Register"), Phone.commands(menu));
        Phone.press(menu, "Back");
        Phone.shows(Phone.main(), "Please register!");

        Phone.press(Phone.main(), "Search");
        // Before the form, the note mentions a random search each time, while the phone is
        // unregistered.
        Phone.shows(menu, "random search");
        Phone.press(menu, "Ok");
        Phone.waitFor("the search form", () -> Phone.current() instanceof SearchScreen);
        SearchScreen form = (SearchScreen) Phone.current();
        assertEquals("Text to search", field().getLabel());

        field().setString("dog");
        Phone.press(form, "Clear");
        assertEquals("", field().getString());
        // Input of only spaces or only symbols cleans to nothing, so Ok must leave the form shown.
        // The 300 ms sleep gives a screen change time to happen if one would.
        for (String nothing : new String[] {"   ", "#!%"}) {
            field().setString(nothing);
            Phone.press(form, "Ok");
            Thread.sleep(300);
            assertSame(form, Phone.current());
        }
        Phone.press(form, "Back");
        Phone.shows(Phone.main(), "Please register!");

        Phone.openMenu();
        Phone.click(menu, "_NS");
        Phone.shows(menu, "Important");
        Phone.press(menu, "Ok");
        // The same SearchScreen object serves new searches and fuzzy searches; only its field
        // label changes.
        Phone.waitFor("the search form", () -> Phone.current() == form);
        Phone.press(form, "Back");
        Phone.shows(menu, "New fuzzy search");
        Phone.click(menu, "_FS");
        Phone.waitFor("the fuzzy search form", () -> Phone.current() == form);
        assertEquals("Text to fuzzy search", field().getLabel());
        Phone.press(form, "Back");
        Phone.shows(menu, "New search");
    }

    @Test
    public void sanitizeQueryKeepsWordsAndWildcardsOnlyWhereAllowed() {
        // Reads the controller's private search form directly; start() runs the MIDlet only the
        // first time in the JVM.
        SearchScreen form = (SearchScreen) Phone.field(AppController.class, "searchScreen", Phone.start().getController());
        TextField field = (TextField) form.get(0);
        String[][] cases = {
            {"  hot   dog  ", "hot dog", "hot dog"},
            {"d?g*", "d?g*", "dg"},
            {"rock'n'roll, A-1 +/.", "rock'n'roll, A-1 +/.", "rock'n'roll, A-1 +/."},
            {"#!%", null, null},
            {"", null, null},
        };
        // Each case is the input, the result with wildcards allowed, and the result without.
        // Spaces collapse and are trimmed, ? and * are dropped when not allowed, and input of only
        // symbols or nothing gives null.
        for (String[] c : cases) {
            field.setString(c[0]);
            assertEquals(c[0], c[1], form.sanitizeQuery(true));
            assertEquals(c[0], c[2], form.sanitizeQuery(false));
        }
        // Returns 1 when the text holds a ? or *, and 0 for plain dog.
        assertEquals(1, form.containsWildcard("do?"));
        assertEquals(1, form.containsWildcard("*og"));
        assertEquals(0, form.containsWildcard("dog"));
    }
}
