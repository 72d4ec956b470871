package obvaza.aed.midp;

public class WordEntry {
   public String translations[];
   public int count;
   public char initial;
   public char[] chars;
   public String word;
   public IndexEntry[] parts;
}
