/*
 * Switches the UI language to Linguists' English and backs out three screens to the main canvas.
 * It then checks that the next search result uses that language's relation label.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theNextResultCarriesTheOtherLanguagesLabels() throws Exception {
        Phone.startWithServer();
        MainMenuScreen menu = Phone.menu();
        Phone.pickLanguage(1);
        for (int i = 0; i < 3; i++) Phone.press(menu, "Back");
        Phone.shows(Phone.main(), "Please register!");

        Phone.search("dog");
        Phone.shows(Phone.main(), "Hypernym");
        assertFalse(Phone.text(Phone.main()).contains("More General"));
    }
}
