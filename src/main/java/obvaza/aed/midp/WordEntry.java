/*
 * Plain data holder for one word entry and its related entries.
 */
package obvaza.aed.midp;

public class WordEntry {
   public String words[];
   public int id;
   public char category;
   public char[] relationLetters;
   public String definition;
   public IndexEntry[] relations;
}
