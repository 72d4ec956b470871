/*
 * Sets hand-written markup on the main canvas directly and checks the words the canvas keeps. It
 * covers a one-letter last word and no-break text placed near the right edge.
 */
package obvaza.aed.midp;

import org.junit.Test;

public class RichTextTest {
    @Test
    public void aPageMayEndWithAOneLetterWord() {
        Phone.start();
        SearchCanvas main = Phone.main();
        main.setText("<f1> vitamin A <me>");
        Phone.shows(main, "vitamin A");
    }

    @Test
    public void noBreakTextTooCloseToTheRightMarginIsCutToDots() {
        Phone.start();
        SearchCanvas main = Phone.main();
        int width = (Integer) Phone.field(RichTextCanvas.class, "width", main);
        main.setText("<f1> <hs> " + (width - 2) + " <nb> Go Back </nb> <me>");
        Phone.shows(main, "...");
    }
}
