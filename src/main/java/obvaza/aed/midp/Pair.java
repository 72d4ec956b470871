/*
 * Immutable pairing of a text string with an integer index.
 */
package obvaza.aed.midp;

public class Pair {
    public final String text;
    public final int index;

    public Pair(String text, int index) {
        this.text = text;
        this.index = index;
    }
}
