package ott.vlc;

public final class FocusOrder117 {
    /** Moves an index by delta, clamped to the range [0, count - 1]; returns -1 when there are no items. */
    public static int step(int current, int delta, int count) {
        if (count <= 0) return -1;
        // For example, current 3, delta 5 and count 5 give 4.
        return Math.max(0, Math.min(count - 1, current + delta));
    }
}
