/*
 * Checks Tokenizer with whitespace and with custom delimiter sets, with delimiters returned as
 * tokens, and with the delimiters changed partway through a string.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TokenizerTest {
    static List<String> tokens(Tokenizer t) {
        List<String> all = new ArrayList<>();
        while (t.hasMoreTokens()) all.add(t.nextToken());
        return all;
    }

    @Test
    public void splitsOnRunsOfDelimitersOrReturnsThem() {
        assertEquals(List.of("<f2>", "hot", "dog"), tokens(new Tokenizer("  <f2>\thot \n dog  ")));
        // Runs of commas give no empty token, and '|' is not in the set, so dog|hound stays whole.
        assertEquals(List.of("1", "a", "dog|hound"), tokens(new Tokenizer("1,a,,dog|hound,", ",")));
        assertEquals(List.of("a", "|", "|", "b"), tokens(new Tokenizer("a||b", "|", true)));
        assertFalse(new Tokenizer("   ").hasMoreTokens());
    }

    @Test
    public void switchesDelimitersMidwayAsLinksAreRead() {
        Tokenizer t = new Tokenizer("<a href=\"_ID_12b\"> big dog </a>");
        assertEquals("<a", t.nextToken());
        // Switches the delimiter to the quote and drops the token returned, " href=". The next
        // call still splits on the quote and gives _ID_12b. Later the space set makes "> the
        // dropped token.
        t.nextToken("\"");
        assertEquals("_ID_12b", t.nextToken());
        t.nextToken(" ");
        assertEquals("big", t.nextToken());
        assertTrue(t.hasMoreTokens());
        assertEquals("dog", t.nextToken());
        assertEquals("</a>", t.nextToken());
        assertFalse(t.hasMoreTokens());
    }
}
