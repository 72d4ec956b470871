/*
 * Groups the parameters of one lookup request. Every field except kind is final, so only the kind
 * can change after construction.
 */
package obvaza.aed.midp;

/** A lookup that has started: what LookupService was asked. */ 
public class WordRecord
{
    /**
     * Not final, so code holding the record can reassign the lookup kind.
     */
    public byte kind;
    public final String query;
    public final int id;
    public final char relationType;
    public final String words[];
    public final char filter;
    
    public WordRecord( byte kind, String query, int id, char relationType, String words[], char filter )
    {
        this.kind = kind;
        this.query = query;
        this.id = id;
        this.relationType = relationType;
        this.words = words;
        this.filter = filter;
    }
}
