/*
 * Carries the language index, font size index and registration code as final fields, set once in
 * the constructor.
 */
package obvaza.aed.midp;

/**
 * Event object delivered to SettingsListener callbacks.
 */
public class SelectionEvent
{
    public final int language;
    public final int fontSize;
    public final String regCode;
    
    public SelectionEvent( int language, int fontSize, String regCode )
    {
        this.language = language;
        this.fontSize = fontSize;
        this.regCode = regCode;
    }
}
