/*
 * Filters guide events by category and picks the index of the entry to feature. select makes one
 * pass keeping two candidates, the best live or soon-starting entry ordered by better and the
 * earliest other upcoming entry, and prefers the first.
 */
package ott.vlc;

import java.util.List;

/** Shared event order and featured-card choice. */
public final class GuideFlow192 {
    /**
     * Ten minutes in milliseconds; an entry starting within this lead counts as about to start.
     */
    static final long LEAD = 600_000L;

    public static boolean visible(String category, String wanted) {
        // Asking for finished events shows only that category; any other request shows every
        // category that is not excluded.
        if ("Finalizado".equals(wanted)) return "Finalizado".equals(category);
        return !EventTiming177.excluded(category);
    }
    /**
     * Higher preference rank wins first, then upcoming beats started, then the earlier of two
     * upcoming starts, then higher importance, and last the later start.
     */
    static boolean better(Featured148.Entry candidate, Featured148.Entry current, long now) {
        int cp = EventPreferences192.rank(candidate);
        int co = EventPreferences192.rank(current);
        if (cp != co) return cp > co;
        boolean upcoming = candidate.start > now;
        if (upcoming != current.start > now) return upcoming;
        if (upcoming && candidate.start != current.start) return candidate.start < current.start;
        if (candidate.importance != current.importance) return candidate.importance > current.importance;
        return candidate.start > current.start;
    }
    /** Prefers live or soon-starting entries; otherwise the earliest upcoming one. */
    public static int select(List<Featured148.Entry> visible, long now) {
        int best = -1;
        int near = -1;
        for (int index = 0; index < visible.size(); index++) {
            Featured148.Entry candidate = visible.get(index);
            if (!Featured148.eligible(candidate, now)) continue;
            if (EventPreferences192.rank(candidate) == 0) continue;
            // With now at 1,000,000, a start at 1,500,000 is 500,000 ahead and counts as close;
            // 1,700,000 does not.
            boolean close = candidate.start > now && candidate.start - now <= LEAD;
            // A negative start means no known start, so such an entry is never treated as live.
            boolean live = candidate.start >= 0 && Featured148.active(candidate, now);
            if (live || close) {
                if (best < 0 || better(candidate, visible.get(best), now)) best = index;
            } else if (candidate.start > now && (near < 0 || candidate.start < visible.get(near).start
                    || (candidate.start == visible.get(near).start
                    && better(candidate, visible.get(near), now)))) {
                near = index;
            }
        }
        // Returns -1 when no entry qualified.
        return best >= 0 ? best : near;
    }
}
