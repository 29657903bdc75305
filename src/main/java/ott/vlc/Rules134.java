package ott.vlc;

/**
 * Plain rules behind the next-episode offer and the account-scoped catalogue requests.
 */
public final class Rules134 {
    /**
     * Null-safe: two missing scopes are the same, a missing and a present one are not.
     */
    static boolean sameScope(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Index of the source after the one whose id is subId, or -1 when subId is not listed or is
     * the last. Sources right after it with the same non-empty name are copies of that episode
     * (another quality or language) and are passed over.
     */
    static int next(String[] ids, String[] names, String subId) {
        if (ids == null || subId == null) return -1;
        int at = -1;
        for (int i = 0; i < ids.length; i++) if (subId.equals(ids[i])) { at = i; break; }
        if (at < 0) return -1;
        String name = names != null && at < names.length ? named(names[at]) : "";
        for (int i = at + 1; i < ids.length; i++) {
            if (subId.equals(ids[i])) continue;
            if (!name.isEmpty() && i < names.length && name.equalsIgnoreCase(named(names[i]))) continue;
            return i;
        }
        return -1;
    }

    static String named(String name) {
        return name == null || name.equals("null") ? "" : name.trim();
    }

    /**
     * The early offer: while playing (not paused, not ended) in the last 5 % of a known duration.
     * Only the ratio counts, so position and duration need only share a unit; for a 2,700,000 ms
     * episode the offer opens at 2,565,000 ms.
     */
    static boolean shouldOffer(boolean paused, long position, long duration) {
        return !paused && duration > 0 && position > 0 && position >= duration - duration / 20;
    }
}
