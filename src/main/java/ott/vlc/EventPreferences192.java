package ott.vlc;

/** How strongly an event is wanted for the featured slot. */
public final class EventPreferences192 {
    private EventPreferences192() {}

    /**
     * 0 never features the entry: youth and junior events, which Featured148 caps at 15. Major
     * events (importance 75 or more, the legacy tier line) rank 2, the rest 1.
     */
    public static int rank(Featured148.Entry entry) {
        if (entry == null || entry.importance <= 15) return 0;
        return entry.importance >= 75 ? 2 : 1;
    }
}
