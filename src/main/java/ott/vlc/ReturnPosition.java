package ott.vlc;

import android.app.Activity;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Keeps the live list position (a Cursor: folder, rows, selected channel) across trips to the
 * player and puts it back when the host's menu returns. A held position wins over BrowseState's
 * own snapshot. State per host activity:
 * away while the host is left for the player (depart until arrived); pending from the return
 * until the held position is restored or the return is over; restoring while the position is
 * being put back, during which folder selections the restore causes are ignored (ignoreGroup)
 * and queued channel changes wait (QueuedTune).
 */
public final class ReturnPosition {
    /** Weak keys, so a closed activity drops out. */
    static final WeakHashMap<Activity, State> states = new WeakHashMap<>();

    static final class State {
        boolean pending, restoring, away;
        Cursor cursor;
    }

    static State state(Activity activity) {
        State state = states.get(activity);
        if (state == null) states.put(activity, state = new State());
        return state;
    }

    /** Holds the list position; a hidden or empty list keeps the position held before. */
    public static void capture(Activity activity, Object channel) {
        if (activity == null) return;
        Cursor cursor = Cursor.capture(activity, channel);
        if (cursor != null) state(activity).cursor = cursor;
    }

    /** The host is left for the player: the list as it is now is the position to come back to. */
    public static void depart(Activity activity) {
        if (activity == null) return;
        capture(activity, null);
        state(activity).away = true;
    }

    /**
     * Back from the player. A held position is pending until the menu restores it; if nothing
     * restores it during the return, it stays held for the next restore but no longer blocks.
     */
    public static void arrived(final Activity activity) {
        if (activity == null) return;
        final State state = states.get(activity);
        if (state == null || !state.away) return;
        state.away = false;
        state.pending = state.cursor != null;
        if (state.pending) activity.getWindow().getDecorView().post(new Runnable() {
            public void run() {
                if (!state.restoring) state.pending = false;
            }
        });
    }

    /** Puts a held position back; false when none is held, so the caller applies its own. */
    public static boolean restore(Activity activity) {
        if (activity == null) return false;
        final State state = states.get(activity);
        if (state == null || state.cursor == null || state.away) return false;
        Cursor cursor = state.cursor;
        state.cursor = null;
        state.pending = false;
        state.restoring = true;
        cursor.restore(activity);
        // The selections the restore causes are delivered after the next layout pass: the first
        // post runs after that pass, the second after what the pass posted.
        final View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            public void run() {
                decor.post(new Runnable() {
                    public void run() {
                        state.restoring = false;
                    }
                });
            }
        });
        return true;
    }

    /** A closed menu gets no restore, so nothing waits for one; the held position stays. */
    public static void menuChanged(Activity activity, boolean open) {
        State state = activity == null ? null : states.get(activity);
        if (state == null || open) return;
        state.pending = false;
        state.restoring = false;
    }

    public static void destroy(Activity activity) {
        if (activity != null) states.remove(activity);
    }

    /** True while a restore puts the folder list back, so its selection does not reload channels. */
    public static boolean ignoreGroup(Object fragment) {
        Activity activity = ChannelTools.activity(fragment);
        State state = activity == null ? null : states.get(activity);
        return state != null && state.restoring;
    }
}
