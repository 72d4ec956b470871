/*
 * Feeds hand-built server answers to ResponseParser.parseResponse and checks what it returns for
 * each response code. It expects an EntryKey for sense entries, a SenseKey for fuzzy scores, a
 * WordList for word lists, null when nothing is found, and an AppException otherwise.
 */
package obvaza.aed.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ResponseParserTest {
    /**
     * One sense entry as lines: id, category, words split by |, then the definition. NetworkTest
     * also serves it as a response body.
     */
    static final String ENTRY = "20867231\n4\ndog|domestic dog\na member of the genus Canis\n";

    @Test
    public void nothingFoundIsNull() throws Exception {
        assertNull(ResponseParser.parseResponse("wnserver 1.0 response code: 0\n"));
        assertNull(ResponseParser.parseResponse("wnserver 1.0 response code: 10\n"));
    }

    @Test
    public void senseEntriesWithTheirLinks() throws Exception {
        // A relation line holds id, relation letter and words, in comma-separated groups of three.
        // A - line ends each entry, and the second entry has no relation line.
        EntryKey key = (EntryKey) ResponseParser.parseResponse("wnserver 1.0 response code: 10\n" + ENTRY
                + "20859981,b,canine|canid,13250951,c,puppy\n-\n99274831\n2\nchap\na man\n-\n");
        assertEquals(2, key.entries.length);
        WordEntry dog = key.entries[0];
        assertEquals(20867231, dog.id);
        assertEquals('4', dog.category);
        assertArrayEquals(new String[] {"dog", "domestic dog"}, dog.words);
        assertEquals("a member of the genus Canis", dog.definition);
        assertEquals(2, dog.relations.length);
        assertEquals(20859981, dog.relations[0].id);
        assertEquals('b', dog.relations[0].relation);
        assertArrayEquals(new String[] {"canine", "canid"}, dog.relations[0].words);
        assertEquals('c', dog.relations[1].relation);
        assertNull(key.entries[1].relations);
        assertEquals('2', key.entries[1].category);
    }

    @Test
    public void theLastEntryMayEndWithoutASeparator() throws Exception {
        EntryKey key = (EntryKey) ResponseParser.parseResponse("wnserver 1.0 response code: 10\n" + ENTRY);
        assertEquals(1, key.entries.length);
        assertEquals("a member of the genus Canis", key.entries[0].definition);
    }

    @Test
    public void senseEntriesWithRelationLettersOnASmallPhone() throws Exception {
        java.lang.reflect.Field tier = AEDWireless.class.getDeclaredField("memoryTier");
        tier.setAccessible(true);
        Object before = tier.get(null);
        // Sets the static memory tier to 1 and restores it in finally, since other tests in the
        // same JVM see it.
        tier.set(null, 1);
        try {
            // Under code 20 with tier 1, the line after the entry is read as relation letters, one
            // char each, and no relation objects are built.
            EntryKey key = (EntryKey) ResponseParser.parseResponse("wnserver 1.0 response code: 20\n" + ENTRY + "bcdi\n-\n");
            assertArrayEquals("bcdi".toCharArray(), key.entries[0].relationLetters);
            assertNull(key.entries[0].relations);
        } finally {
            tier.set(null, before);
        }
    }

    @Test
    public void fuzzyScoresAndWordLists() throws Exception {
        // A fuzzy line alternates score and word, so 2|dog|1|ado gives two senses: dog with index
        // 2 and ado with index 1.
        SenseKey fuzzy = (SenseKey) ResponseParser.parseResponse("wnserver 1.0 response code: 40\n2|dog|1|ado\n");
        assertEquals(2, fuzzy.senses.length);
        assertEquals("dog", fuzzy.senses[0].text);
        assertEquals(2, fuzzy.senses[0].index);
        assertEquals(1, fuzzy.senses[1].index);
        WordList words = (WordList) ResponseParser.parseResponse("wnserver 1.0 response code: 50\ndoc|dog|hot dog\n");
        assertArrayEquals(new String[] {"doc", "dog", "hot dog"}, words.words);
    }

    @Test
    public void anotherServerOrAnUnknownCodeIsAnError() {
        // Each of these must throw AppException: a null answer, a header from another server, an
        // unknown code, and a non-numeric code.
        for (String answer : new String[] {null, "<html>proxy error</html>\n", "wnserver 1.0 response code: 99\n",
                "wnserver 1.0 response code: x\n"}) {
            try {
                ResponseParser.parseResponse(answer);
                fail("no AppException for " + answer);
            } catch (AppException expected) {
            }
        }
    }
}
