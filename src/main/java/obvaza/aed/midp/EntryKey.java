package obvaza.aed.midp;

public class EntryKey {
    public String[] tags = null;
    public WordEntry[] entries;
    public boolean flagged = false;
    public char marker = '\uffff';

    public EntryKey(WordEntry[] entries) {
        this.entries = entries;
    }

    public final boolean equals(Object o) {
        if (o == null || !(o instanceof EntryKey) || entries.length != ((EntryKey)o).entries.length) {
            return false;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].count != ((EntryKey)o).entries[i].count) {
                return false;
            }
        }
        return (tags == ((EntryKey)o).tags) &&
           (marker == ((EntryKey)o).marker);
    }
}
