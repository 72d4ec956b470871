/*
 * Receives each completed lookup as a LookupEvent.
 */
package obvaza.aed.midp;

public interface LookupListener
{
    public void onLookup(LookupEvent event);
}
