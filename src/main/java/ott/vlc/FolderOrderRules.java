package ott.vlc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class FolderOrderRules {
    public static ArrayList<Integer> order(
            Collection<Integer> currentIds, String serialized) {
        // The set removes duplicates and iterates in ascending order, which gives the fallback
        // order.
        TreeSet<Integer> available = new TreeSet<Integer>(currentIds);
        ArrayList<Integer> result = new ArrayList<Integer>();
        // System folders (negative ids) are pinned above normal folders,
        // regardless of the saved order.
        for (Integer id : available) if (id < 0) result.add(id);
        // Entries that aren't numbers, negative ids, ids no longer present and repeated ids are
        // all skipped. For example, available {-2,1,2,3} with "3,x,9,3,1" gives [-2,3,1,2].
        for (String item : serialized.split(",")) {
            try {
                Integer id = Integer.valueOf(item);
                if (id >= 0 && available.contains(id) && !result.contains(id))
                    result.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        // Ids missing from the saved order follow in ascending order.
        for (Integer id : available) if (!result.contains(id)) result.add(id);
        return result;
    }

    public static String encode(List<Integer> ids) {
        StringBuilder s = new StringBuilder();
        // Negative ids are never written, since order() pins them first regardless.
        for (Integer id : ids) if (id >= 0) {
            // Produces comma-separated ids with no trailing comma. An empty list yields an empty
            // string.
            if (s.length() > 0) s.append(',');
            s.append(id.intValue());
        }
        return s.toString();
    }

    // Returns the element's new index, or the old one when the move would leave the list.
    public static int move(List<Integer> ids, int position, int offset) {
        int destination = position + offset;
        // Moving past either end leaves the list unchanged. For example, with size 3, position 2
        // and offset 1, it returns 2.
        if (position < 0 || position >= ids.size()
                || destination < 0 || destination >= ids.size()) return position;
        Collections.swap(ids, position, destination);
        return destination;
    }
}
