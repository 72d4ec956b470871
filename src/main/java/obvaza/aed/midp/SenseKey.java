/*
 * Wraps an array of Pair senses so that two wrappers compare equal when their senses have the same
 * texts in the same order; the key string plays no part in the comparison.
 */
package obvaza.aed.midp;

public class SenseKey {

    public Pair[] senses;
    public String key;

    public SenseKey(Pair[] senses) {
        this.senses = senses;
    }

    public final boolean equals(Object o) {

        if (o == null || o instanceof SenseKey == false) {
            return false;
        }

        SenseKey other = (SenseKey) o;
        int len = senses.length;

        Pair[] other2 = other.senses;

        if (len != other2.length) {
            return false;
        }

        for (int count = 0; count < len; count++) {
            if (senses[count].text.equals(other2[count].text) == false) {
                return false;
            }
        }

        return true;

    }

}
