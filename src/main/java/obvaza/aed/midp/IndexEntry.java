package obvaza.aed.midp;

/** One relation of a word entry: its letter, and the id and words of the entry it links to. */ 
public class IndexEntry
{
    public char relation;
    public int id;
    public String words[];
}
