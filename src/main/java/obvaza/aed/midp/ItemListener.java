/*
 * Callback notified when a lookup for a WordRecord starts.
 */
package obvaza.aed.midp;

public interface ItemListener {
    public void onLookupStarted(WordRecord lookup);
}
