package obvaza.aed.midp;

/** Container class for dictionary records. */ 
public class WordRecord
{
    public byte kind;
    public final String word;
    public final int id;
    public final char initial;
    public final String definitions[];
    public final char suffix;
    
    public WordRecord( byte kind, String word, int id, char initial, String definitions[], char suffix )
    {
        this.kind = kind;
        this.word = word;
        this.id = id;
        this.initial = initial;
        this.definitions = definitions;
        this.suffix = suffix;
    }
}
