package ott.vlc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/** Rules for user-hidden folder categories. */
public final class FolderChoice {
    /** Returns the sorted ids that are not hidden; negative ids always stay. If every non-negative id is hidden, the smallest one is kept. */
    public static ArrayList<Integer> visible(Collection<Integer> scopes, Set<String> hidden) {
        ArrayList<Integer> sorted = new ArrayList<>(scopes);
        Collections.sort(sorted);
        ArrayList<Integer> result = new ArrayList<>();
        Integer safe = null;
        boolean focusable = false;
        for (Integer scope : sorted) {
            // Because the list is sorted, safe ends up as the smallest non-negative id.
            if (scope >= 0 && safe == null) safe = scope;
            // Hidden ids are stored as strings.
            if (scope < 0 || !hidden.contains(scope.toString())) {
                result.add(scope);
                if (scope >= 0) focusable = true;
            }
        }
        // The fallback id is appended last, so the result is sorted again. For example, ids {-1,
        // 2, 5} with "2" and "5" hidden give [-1, 2].
        if (!focusable && safe != null) { result.add(safe); Collections.sort(result); }
        return result;
    }

    /** True if the hidden set leaves at least one non-negative id visible, or if there are no non-negative ids at all. */
    public static boolean keepsOne(Collection<Integer> available, Set<String> hidden) {
        boolean concrete = false;
        for (Integer scope : available) if (scope >= 0) { concrete = true; if (!hidden.contains(scope.toString())) return true; }
        // Reaching this line with non-negative ids means they are all hidden.
        return !concrete;
    }
}
