/*
 * Builds new favourite collections and leaves the inputs unchanged. toggle flips a channel id's
 * presence in a copied string set. update drops each list item whose getChid equals the id and can
 * append a replacement at the end.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FavoriteChange {
    public static Set<String> toggle(Set<String> before, int chid) {
        Set<String> after = new HashSet<>(before);
        String key = String.valueOf(chid);
        // remove returns false when the key is absent, and only then is it added. So one call
        // either adds or removes, never both.
        if (!after.remove(key)) {
            after.add(key);
        }
        return after;
    }

    public static List<Object> update(List<?> previous, Object replacement, int chid, boolean keep) {
        List<Object> updated = new ArrayList<>();
        for (Object item : previous) {
            // Null items are dropped as well. Items without a readable numeric getChid are kept,
            // because their key is Integer.MIN_VALUE.
            if (item != null && key(item) != chid) {
                updated.add(item);
            }
        }
        if (keep) {
            // The replacement is appended even when it is null.
            updated.add(replacement);
        }
        return updated;
    }

    // Reads the channel id reflectively; unknown items never match.
    private static int key(Object item) {
        try {
            Object value = item.getClass().getMethod("getChid").invoke(item);
            return ((Number) value).intValue();
        } catch (Exception ignore) {
            return Integer.MIN_VALUE;
        }
    }
}
