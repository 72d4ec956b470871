package obvaza.aed.midp;

/** Container class for index implementation. */ 
public class IndexEntry
{
    public char letter;
    public int count;
    public String entries[];
}
