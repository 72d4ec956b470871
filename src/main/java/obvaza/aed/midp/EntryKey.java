/*
 * Groups word entries under a key. Two keys are equal when their entry ids match in order, they
 * share the same tags array by reference and their markers match; the sorted flag is ignored.
 */
package obvaza.aed.midp;

public class EntryKey {
    public String[] tags = null;
    public WordEntry[] entries;
    public boolean sorted = false;
    public char marker = '\uffff';

    public EntryKey(WordEntry[] entries) {
        this.entries = entries;
    }

    public final boolean equals(Object o) {
        if (o == null || !(o instanceof EntryKey) || entries.length != ((EntryKey)o).entries.length) {
            return false;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id != ((EntryKey)o).entries[i].id) {
                return false;
            }
        }
        return (tags == ((EntryKey)o).tags) &&
           (marker == ((EntryKey)o).marker);
    }
}
