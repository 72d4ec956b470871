/*
 * Holds the words from a word search; the lookup service sets query to the search term after
 * parsing.
 */
package obvaza.aed.midp;

public class WordList
{
    public String[] words;
    public String query;
    
    public WordList(String[] words)
    {
        this.words = words;
    }
    
    /**
     * Two lists are equal when their word arrays have the same length and equal strings at each
     * index; query is not compared.
     */
    public final boolean equals(Object o)
    {
        if ((o == null) || (!(o instanceof WordList)))
            return false;
        
        int len = words.length;
        WordList list = (WordList)o;
        String[] words2 = list.words;
        if (len != words2.length)
            return false;
        
        for (int i = 0; i < len; i++)
            if (!words[i].equals(words2[i]))
                return false;
        
        return true;
    }
}
