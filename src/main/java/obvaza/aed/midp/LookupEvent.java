/*
 * Carries a finished lookup's parsed result together with the request parameters that produced it,
 * so a listener can tell which query the result answers.
 */
package obvaza.aed.midp;

public class LookupEvent
{
    /**
     * Null when the server had no data for the query.
     */
    public Object result;
    public byte kind;
    
    public final String query;
    public final int id;
    public final char relationType;
    public final String[] words;
    public final char filter;
    
    public LookupEvent(Object result, byte kind,
        String query, int id, char relationType, String[] words, char filter)
    {
        this.result = result;
        this.kind = kind;
        this.query = query;
        this.id = id;
        this.relationType = relationType;
        this.words = words;
        this.filter = filter;
    }
}
