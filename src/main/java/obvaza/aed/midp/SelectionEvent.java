package obvaza.aed.midp;

/**
 * Event object delivered to SettingsListener callbacks.
 */
public class SelectionEvent
{
    public final int index;
    public final int total;
    public final String text;
    
    public SelectionEvent( int index, int total, String text )
    {
        this.index = index;
        this.total = total;
        this.text = text;
    }
}
