/*
 * Turns a text reply from the lookup server into a result object. The reply must start with
 * wnserver in any letter case and contain a numeric response code. The code selects how the lines
 * after the header are read: codes 10, 20 and 30 give an EntryKey of sense entries, 40 a SenseKey
 * of frequency and key pairs, 50 a WordList, and 0 null. Sense entries are split into blocks at
 * lines that start with a dash, and each block goes to parseSense; a malformed piece is skipped
 * rather than failing the whole reply.
 */
package obvaza.aed.midp;

import java.util.Vector;

public class ResponseParser
{
    /// Parses Wordnet servlet response and returns the result object
    /**
    @param response Data received from Wordnet servlet
    @return Parse result. If there is no information available for the given
            query returns null. Can be either SenseKey, EntryKey,
            WordList or null depending on the query.
    @throws AppException
    */
    public static Object parseResponse(String response) throws AppException
    {
        // A null reply, or one without the prefix, is rejected as a whole.
        if ((response == null) ||
            (!response.toLowerCase().startsWith("wnserver")))
            throw new AppException();

        int code = 0;
        // Detect response code
        String key = "response code: ";
        // Example: a header containing response code: 40 starts reading at the 4 and stops at the
        // first non-digit, giving code 40.
        int start = response.indexOf(key) + key.length();

        try
        {
            int end = start;
            while (end < response.length())
            {
                if ((response.charAt(end) < '0') ||
                        (response.charAt(end) > '9'))
                    break;

                end++;
            }
            // With no digits the substring is empty, which parseInt rejects, so the reply fails
            // with AppException.
            code = Integer.parseInt(response.substring(start, end));
        }
        catch (Exception e)
        {
            throw new AppException();
        }

        // Replies are line-based; the first line is always the header and is consumed here.
        Tokenizer tk = new Tokenizer(response, "\n");
        String line = tk.nextToken(); // header line
        boolean lastLine = !tk.hasMoreTokens();

        if ((code == 10) || (code == 20) || (code == 30)) // sense entries
        {
            Vector validEntries = new Vector();
            Vector lineStorage = new Vector();

            if (tk.hasMoreTokens()) // Any query results?
            {
                line = tk.nextToken(); // actual result of search begins
                lastLine = !tk.hasMoreTokens();
            }
            else
                lastLine = true;

            // Collects lines until a dash line or the last line, then parses them as one entry.
            // When the reply has only the header, the header itself becomes a one-line entry,
            // which parseSense rejects, so null is returned.
            while (true)
            {
                if ((line.charAt(0) == '-') || lastLine)
                {
                    if (line.charAt(0) != '-')
                        lineStorage.addElement(line); // the last entry may end without a separator
                    // separator or last line reached, process collected lines
                    try
                    {
                        int lineCount = lineStorage.size();
                        String[] lines = new String[lineCount];
                        for (int i = 0; i < lineCount; i++)
                            lines[i] = (String)lineStorage.elementAt(i);

                        // Cleared before parsing so the next entry starts empty even if this one
                        // throws.
                        lineStorage.removeAllElements(); // clear
                        WordEntry item = parseSense(lines);

                        if (item != null)
                        	validEntries.addElement(item); // data is parsed
                    }
                    catch (Exception e)
                    {
                        // A bad entry is skipped; the remaining entries still parse.
                        lineStorage.removeAllElements(); // clear
                        e.printStackTrace();
                    }
                }
                else
                {
                    // collect lines
                    lineStorage.addElement(line);
                }

                if (lastLine)
                    break; // end of lines

                line = tk.nextToken();
                lastLine = !tk.hasMoreTokens();
            }

            WordEntry[] array = null;

            int size = validEntries.size();
            // No valid entry at all gives null, the same as the no-information case.
            if (size > 0)
            {
                array = new WordEntry[size];
                for (int i = 0; i < size; i++)
                    array[i] = (WordEntry)validEntries.elementAt(i);
            }
            else
                return null;

            return new EntryKey(array);
        }
        else if (code == 40) // frequency and key pairs
        {
            // Only the line after the header is read; any later lines are ignored.
            if (!lastLine)
            {
                line = tk.nextToken(); // search results
                lastLine = !tk.hasMoreTokens();
            }
            else
                return null;

            // Example: 12|a|3|b gives Pair(a, 12) and Pair(b, 3).
            tk = new Tokenizer(line, "|"); // process tokens retrieved from server
            Vector senseKeys = new Vector();

            while (tk.hasMoreTokens())
            {
                try
                {
                    // A token that is not a number is dropped after its trace is printed, and the
                    // following token is then read as a frequency.
                    int frequency = Integer.parseInt(tk.nextToken());
                    String key2 = tk.nextToken();
                    senseKeys.addElement(new Pair(key2, frequency));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            Pair[] pairArray = null;
            int size = senseKeys.size();

            if (size > 0)
            {
                pairArray = new Pair[size];
                for (int i = 0; i < size; i++)
                    pairArray[i] = (Pair)senseKeys.elementAt(i);
            }
            else
                return null;

            return new SenseKey(pairArray);
        }
        else if (code == 50) // word list
        {
            if (!lastLine)
            {
                line = tk.nextToken(); // search results
                lastLine = !tk.hasMoreTokens();
            }
            else
                return null;

            // Each pipe-separated token becomes one word, in order and without checks.
            tk = new Tokenizer(line, "|"); // process tokens retrieved from server
            Vector words = new Vector();

            while (tk.hasMoreTokens())
                words.addElement(tk.nextToken());

            String[] array = null;
            int size = words.size();

            if (size > 0)
            {
                array = new String[size];
                for (int i = 0; i < size; i++)
                    array[i] = (String)words.elementAt(i);
            }
            else
                return null;

            return new WordList(array);
        }
        else if (code == 0)
            return null; // no information available
        else
            throw new AppException(); // invalid response code
    }

    // Converts the lines of one server response entry to a WordEntry object
    private static WordEntry parseSense(String[] lines)
    {
        int length = lines.length;
        // An entry needs at least an id, category, word and definition line; shorter blocks give
        // null.
        if (length < 4)
            return null;

        // read id and part-of-speech code
        int lineIndex = 0;

        // A non-numeric id throws, and the caller skips the entry.
        int id = Integer.parseInt(lines[lineIndex++]);

        // The category line must be exactly one character that parses as a digit.
        if (lines[lineIndex].length() != 1)
            return null;

        // must be a single digit
        Integer.parseInt(lines[lineIndex++]);

        // The digit is kept as its character, so a 2 is stored as '2'.
        char category = lines[lineIndex - 1].charAt(0);

        // read the entry's words
        String wordLine = lines[lineIndex++];

        // Words are pipe-separated; a line that yields no tokens rejects the entry.
        Tokenizer wordTokenizer = new Tokenizer(wordLine, "|");
        Vector v0 = new Vector();

        while (wordTokenizer.hasMoreTokens())
            v0.addElement(wordTokenizer.nextElement());

        String[] words = null;
        int size = v0.size();

        if (size > 0)
        {
            words = new String[size];
            for (int i = 0; i < size; i++)
                words[i] = (String)v0.elementAt(i);
        }
        else
            return null;

        v0 = null;

        // read definition
        String definition = lines[lineIndex++];
        // An empty definition rejects the entry.
        if (definition.length() < 1)
            return null;

        // read other form list
        IndexEntry[] indices = null;
        char[] indexChars = null;

        // Lines after the definition describe related entries.
        if (lineIndex < length) // if there is any other form
        {
            // On memory tier 1 the related entries are not parsed: only the first remaining line
            // is kept as raw characters in relationLetters. Other tiers build IndexEntry objects
            // and leave relationLetters null.
            if (AEDWireless.detectMemoryTier() != 1)
            {
                Vector indexStorage = new Vector();

                String[] strArray = new String[3];
                Tokenizer tk = null;
                Vector entries = new Vector();

                // Comma-separated tokens from all remaining lines are gathered into triples of id,
                // relation character and pipe-separated words. p is not reset per line, so a
                // triple may span lines, and one or two leftover tokens at the end are dropped.
                // Example: 5,h,dog|cat gives id 5, relation h and the words dog and cat.
                for (int k = lineIndex, p = 0; k < length; k++)
                {
                    tk = new Tokenizer(lines[k], ",");
                    while (tk.hasMoreTokens())
                    {
                        strArray[p++] = tk.nextToken();
                        if (p > 2)
                        {
                            // if all three parts found, try to parse them
                            p = 0;
                            Tokenizer entryTokenizer = new Tokenizer(strArray[2], "|");
                            entries.removeAllElements();
                            String[] indexOthers = null;

                            while (entryTokenizer.hasMoreTokens())
                                entries.addElement(entryTokenizer.nextToken());

                            int list_size = entries.size();
                            if (list_size > 0)
                            {
                                indexOthers = new String[list_size];
                                for (int i = 0; i < list_size; i++)
                                    indexOthers[i] = (String)entries.elementAt(i);
                            }

                            // try to create indexentry
                            try
                            {
                                IndexEntry indexEntry = new IndexEntry();
                                indexEntry.id = Integer.parseInt(strArray[0]);
                                indexEntry.relation = strArray[1].charAt(0);
                                // A triple with no words is not stored.
                                if (indexOthers == null)
                                    continue; // remote data is corrupted
                                indexEntry.words = indexOthers;

                                indexStorage.addElement(indexEntry);
                            }
                            catch (Exception e)
                            {
                                // A bad id or an empty relation field drops only this triple.
                                e.printStackTrace();
                            }

                            // clear array
                            for (int i = 0; i < strArray.length; i++)
                                strArray[i] = null;
                        }
                    }
                }

                v0 = null;
                int size2 = indexStorage.size();
                // With no valid triples, relations stay null.
                if (size2 > 0)
                {
                    indices = new IndexEntry[size2];
                    for (int i = 0; i < size2; i++)
                        indices[i] = (IndexEntry)indexStorage.elementAt(i);
                }
            }
            else
                indexChars = lines[lineIndex].toCharArray();
        }

        // create wordentry instance
        WordEntry wordEntry = new WordEntry();

        wordEntry.id = id;
        wordEntry.category = category;
        wordEntry.words = words;
        wordEntry.definition = definition;
        wordEntry.relations = indices;
        wordEntry.relationLetters = indexChars;
        
        return wordEntry;
    }
}
