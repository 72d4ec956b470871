package obvaza.aed.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ResponseParserTest {
    static final String ENTRY = "20867231\n4\ndog|domestic dog\na member of the genus Canis\n";

    @Test
    public void nothingFoundIsNull() throws Exception {
        assertNull(ResponseParser.parseResponse("wnserver 1.0 response code: 0\n"));
        assertNull(ResponseParser.parseResponse("wnserver 1.0 response code: 10\n"));
    }

    @Test
    public void senseEntriesWithTheirLinks() throws Exception {
        EntryKey key = (EntryKey) ResponseParser.parseResponse("wnserver 1.0 response code: 10\n" + ENTRY
                + "20859981,b,canine|canid,13250951,c,puppy\n-\n99274831\n2\nchap\na man\n-\n");
        assertEquals(2, key.entries.length);
        WordEntry dog = key.entries[0];
        assertEquals(20867231, dog.count);
        assertEquals('4', dog.initial);
        assertArrayEquals(new String[] {"dog", "domestic dog"}, dog.translations);
        assertEquals("a member of the genus Canis", dog.word);
        assertEquals(2, dog.parts.length);
        assertEquals(20859981, dog.parts[0].count);
        assertEquals('b', dog.parts[0].letter);
        assertArrayEquals(new String[] {"canine", "canid"}, dog.parts[0].entries);
        assertEquals('c', dog.parts[1].letter);
        assertNull(key.entries[1].parts);
        assertEquals('2', key.entries[1].initial);
    }

    @Test
    public void theLastEntryMayEndWithoutASeparator() throws Exception {
        EntryKey key = (EntryKey) ResponseParser.parseResponse("wnserver 1.0 response code: 10\n" + ENTRY);
        assertEquals(1, key.entries.length);
        assertEquals("a member of the genus Canis", key.entries[0].word);
    }

    @Test
    public void senseEntriesWithRelationLettersOnASmallPhone() throws Exception {
        java.lang.reflect.Field tier = AEDWireless.class.getDeclaredField("memoryTier");
        tier.setAccessible(true);
        Object before = tier.get(null);
        tier.set(null, 1);
        try {
            EntryKey key = (EntryKey) ResponseParser.parseResponse("wnserver 1.0 response code: 20\n" + ENTRY + "bcdi\n-\n");
            assertArrayEquals("bcdi".toCharArray(), key.entries[0].chars);
            assertNull(key.entries[0].parts);
        } finally {
            tier.set(null, before);
        }
    }

    @Test
    public void fuzzyScoresAndWordLists() throws Exception {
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
