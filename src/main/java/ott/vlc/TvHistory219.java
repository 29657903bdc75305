/*
 * Keeps the last two distinct positions played in one scope. Every call switches scope first, and
 * a change of scope (null counts as empty) resets both positions to -1.
 */
package ott.vlc;

/** Remembers the current and previous position played within one scope. */
public final class TvHistory219 {
    String scope = "";
    int current = -1;
    int previous = -1;

    public void scope(String value) {
        String next = value == null ? "" : value;
        if (!scope.equals(next)) {
            scope = next;
            current = -1;
            previous = -1;
        }
    }

    public void played(String scope, int position) {
        scope(scope);
        // Only positive positions that differ from current shift it into previous, so replaying
        // the same position keeps previous intact.
        if (position > 0 && position != current) {
            previous = current;
            current = position;
        }
    }

    public int previous(String scope) {
        scope(scope);
        return previous;
    }
}
