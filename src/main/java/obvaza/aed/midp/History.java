/*
 * Keeps a static back/forward list of at most eight visited objects, with position marking the
 * current one. Pushing after going back drops the forward entries, and pushing past eight drops
 * the oldest.
 */
package obvaza.aed.midp;

public class History {
    private static Object[] items = new Object[8];
    private static int position = -1;

    public static void push(Object o) {
        if (o == null) {
            return;
        }
        // Pushing an object equal to the current one replaces it in place without advancing.
        if (position > -1 && items[position].equals(o)) {
            items[position] = o;
            return;
        } else {
            position++;
        }
        // KEEP ONLY THE LAST 8 VISITED ENTRIES
        if (position >= 8) {
            // Shifts entries down one slot, so with eight stored a ninth push discards slot 0 and
            // lands in slot 7.
            position = 7;
            Object[] a = new Object[8];
            for (int i = 1; i < 8; i++) {
                a[i-1] = items[i];
            }
            items = a;
        }
        items[position] = o;

        // MAKE LIST SHORTER IF WE WENT BACK BEFORE
        if (position < 7 && items[position + 1] != null) {
            // Example: after going back from 6 to 3, a push lands in 4 and clears slots 5 to 7.
            for (int i = position + 1; i < 8; i++) {
                items[i] = null;
            }
        }
    }

    public static boolean hasForward() {
        if (position < 7 && items[position + 1] != null) {
            return true;
        }
        return false;
    }

    public static boolean hasBack() {
        if (position > 0) {
            return true;
        }
        return false;
    }

    public static Object back() {
        if (hasBack()) {
            position--;
            return items[position];
        } else {
            return null;
        }
    }

    public static Object forward() {
        if (hasForward()) {
            position++;
            return items[position];
        } else {
            return null;
        }
    }
}
