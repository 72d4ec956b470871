/*
 * Callback for a lookup that failed; it receives the Placeholder involved.
 */
package obvaza.aed.midp;

public interface ResultListener
{
    public void onLookupFailed( Placeholder p );
}
