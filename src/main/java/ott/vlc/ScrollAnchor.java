/*
 * Chooses a scroll index after list data changes: the old id's new index if found, else the
 * clamped old position, or -1 when empty.
 */
package ott.vlc;

final class ScrollAnchor {
    static int resolve(int oldPosition, int oldId, int[] newIds) {
        if (newIds.length == 0) return -1;
        if (oldId > 0) {
            for (int index = 0; index < newIds.length; index++) {
                if (newIds[index] == oldId) return index;
            }
        }
        return Math.max(0, Math.min(oldPosition, newIds.length - 1));
    }
}
