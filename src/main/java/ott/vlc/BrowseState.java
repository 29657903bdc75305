/*
 * Saves where the user was in the browse menu's channel list, and in its group list when there is
 * one, and puts the lists back there when the menu reopens. All list and field access goes through
 * reflection on the activity's public "menuFragment" and "g0" fields, and the saved state is kept
 * per activity in a weakly keyed map. capture stores a Snapshot, and restore first lets
 * ReturnPosition handle it, then re-applies the snapshot only to the same list. menuChanged and
 * key are the entry points from menu toggling and BACK, and destroy drops an activity's state.
 */
package ott.vlc;

import android.app.Activity;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Saves and restores the group and channel list positions of the browse screen. */
public final class BrowseState {
    /**
     * Looks up a public field by name at runtime; any missing field or access error propagates as
     * an exception, which every caller turns into a fallback value.
     */
    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    /**
     * Returns null whenever the lookup or the cast fails, so callers must null-check before
     * touching the list.
     */
    static ListView list(Activity a, String name) {
        try {
            return (ListView) field(field(a, "menuFragment"), name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Falls back to Integer.MAX_VALUE when the adapter has no readable "sortMode" field.
     */
    static int group(ListView lv) {
        try {
            return ((Number) field(lv.getAdapter(), "sortMode")).intValue();
        } catch (Exception ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Gives an empty string on any failure, so a snapshot taken without a readable search box
     * still compares equal to a later lookup that also fails.
     */
    static String query(Activity a) {
        try {
            return ((EditText) field(field(a, "menuFragment"), "channelSearchInput")).getText().toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Positions outside 0..count-1 give -1, e.g. pos 5 in a 5-row list, so callers can compare IDs
     * without range checks of their own.
     */
    static int idAt(ListView lv, int pos) {
        return pos >= 0 && pos < lv.getCount()
                ? ChannelTools.chid(lv.getItemAtPosition(pos)) : -1;
    }

    public static void capture(Activity a) {
        capture(a, null);
    }

    /**
     * ReturnPosition is always given the capture; a new snapshot is stored only when the channel
     * list exists and has rows, so an empty list leaves any earlier snapshot in place rather than
     * clearing it.
     */
    static void capture(Activity a, Object c) {
        ReturnPosition.capture(a, c);
        ListView ch = list(a, "channelListView");
        if (ch == null || ch.getAdapter() == null || ch.getCount() == 0) return;
        saved.put(a, new Snapshot(a, list(a, "groupListView"), ch, c));
    }

    public static void destroy(Activity a) {
        ReturnPosition.destroy(a);
        NativePreview.hide(a);
        saved.remove(a);
    }

    public static void background(Activity a) {
        NativePreview.hide(a);
    }

    /**
     * Saves the position before calling the activity's e0(false) by reflection; a failure of that
     * call is ignored.
     */
    public static void fullscreen(Activity a) {
        capture(a);
        try {
            a.getClass().getMethod("e0", boolean.class).invoke(a, false);
        } catch (Exception ignored) {}
    }

    /**
     * Gets the hosting activity through a runtime getActivity call, so any fragment type exposing
     * that method works; a null activity skips the capture.
     */
    public static void captureFragment(Object listFrag, Object c) {
        try {
            Activity a = (Activity) listFrag.getClass().getMethod("getActivity").invoke(listFrag);
            if (a != null) capture(a, c);
        } catch (Exception ignored) {}
    }

    /**
     * The activity counts as live only when g0.type is the enum constant CHANNEL. Any reflection
     * failure counts as not live.
     */
    static boolean live(Activity a) {
        try {
            return "CHANNEL".equals(((Enum<?>) field(field(a, "g0"), "type")).name());
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean hasSnapshot(Activity a) {
        return live(a) && saved.containsKey(a);
    }

    public static boolean keepNative(Activity a) {
        return live(a);
    }

    /**
     * An empty or missing list never matches; otherwise it is the same list if it still has the
     * captured adapter object, or, after the adapter was replaced, if its sortMode and the search
     * text both equal the snapshot's.
     */
    static boolean same(Activity a, ListView ch, Snapshot s) {
        return ch != null && ch.getCount() > 0
                && (ch.getAdapter() == s.adapter.get()
                || group(ch) == s.group && s.query.equals(query(a)));
    }

    /**
     * If ReturnPosition restored, the snapshot is discarded so it cannot be applied again later;
     * otherwise it is used only while the channel list is shown and the menu radio button is
     * checked.
     */
    public static void restore(Activity a) {
        if (ReturnPosition.restore(a)) {
            saved.remove(a);
            return;
        }
        Snapshot s = saved.get(a);
        if (s == null) return;
        ListView ch = list(a, "channelListView");
        ListView cats = list(a, "groupListView");
        if (!same(a, ch, s) || !ch.isShown()) return;
        View menu = a.findViewById(R.id.rb_menu);
        if (!(menu instanceof RadioButton) || !((RadioButton) menu).isChecked()) return;
        Bridge.quietInput(a, false);

        // The group list is reset only when its first visible or selected row has drifted from the
        // saved values.
        if (cats != null && s.groups != null && (cats.getFirstVisiblePosition() != s.groups.first
                || cats.getSelectedItemPosition() != s.groups.selected)) {
            s.groups.restore(cats);
        }

        ch.requestFocus();
        int first = s.channels.first;
        int selected = s.channels.selected;
        // If the adapter or its rows changed, re-anchor the positions by channel ID.
        if (ch.getAdapter() != s.adapter.get()
                || idAt(ch, s.channels.first) != s.channels.firstId
                || idAt(ch, s.channels.selected) != s.channels.selectedId) {
            // Builds the ID of every current row so ScrollAnchor.resolve can look up the saved
            // channel IDs alongside the saved indexes.
            int[] ids = new int[ch.getCount()];
            for (int i = 0; i < ids.length; i++) ids[i] = idAt(ch, i);
            first = ScrollAnchor.resolve(s.channels.first, s.channels.firstId, ids);
            selected = ScrollAnchor.resolve(s.channels.selected, s.channels.selectedId, ids);
        }
        // Clamps into 0..count-1, e.g. a saved first row of 40 in a list now of 30 rows becomes
        // 29; same() already ensured count is above zero.
        first = Math.max(0, Math.min(ch.getCount() - 1, first));
        selected = Math.max(0, Math.min(ch.getCount() - 1, selected));
        // Saved view state is replayed only onto the captured adapter, since it describes that
        // adapter's rows.
        if (ch.getAdapter() == s.adapter.get() && s.channels.state != null) {
            ch.onRestoreInstanceState(s.channels.state);
        }
        // Scrolls so the first row sits at its saved offset; the selected row is applied in the
        // posted step once layout has run.
        ch.setSelectionFromTop(first, s.channels.top);
        // Select the saved row after layout, only while the same list is still shown.
        final int focusRow = selected;
        ch.post(new Runnable() {
            public void run() {
                // Checks again on the next frame because the activity may be finishing, the pager
                // hidden or the list changed in between.
                View p = a.findViewById(R.id.main_vp);
                if (a.isFinishing() || p == null || !p.isShown()
                        || !same(a, ch, s)
                        || focusRow < 0 || focusRow >= ch.getCount()) {
                    return;
                }
                ch.setSelectionFromTop(focusRow, s.channels.selectedTop);
            }
        });
    }

    /**
     * Closing only hides the preview; opening on a live activity while Bridge.active is false
     * posts the restore and preview show, and the posted step checks again that the pager is shown
     * and the activity still live.
     */
    public static void menuChanged(Activity a, boolean open) {
        ReturnPosition.menuChanged(a, open);
        if (!open) {
            NativePreview.hide(a);
            return;
        }
        if (Bridge.active) return;
        if (!live(a)) return;
        View p = a.findViewById(R.id.main_vp);
        if (p != null) p.post(new Runnable() {
            public void run() {
                View v = a.findViewById(R.id.main_vp);
                if (v == null || !v.isShown() || !live(a)) return;
                restore(a);
                NativePreview.show(a);
            }
        });
    }

    /**
     * While an EditText has focus the key is consumed on both down and up, but only ACTION_UP asks
     * the menu fragment to finish the channel search.
     */
    public static boolean finishInput(Activity a, KeyEvent e) {
        if (!(a.getCurrentFocus() instanceof EditText)) return false;
        if (e.getAction() == KeyEvent.ACTION_UP) {
            try {
                Object il = field(a, "menuFragment");
                il.getClass().getMethod("finishChannelSearch").invoke(il);
            } catch (Exception ignored) {
                // Fall back to quieting the input directly.
                Bridge.quietInput(a, false);
            }
        }
        return true;
    }

    /**
     * Consumes BACK only for a live activity with the menu radio button checked; on an uncanceled
     * ACTION_UP it captures first if the pager is shown, then calls e0 with the opposite of that
     * visibility, so BACK toggles it.
     */
    public static boolean key(Activity a, KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.KEYCODE_BACK || !live(a) || Bridge.active) return false;
        View p = a.findViewById(R.id.main_vp);
        if (p == null) return false;
        View menu = a.findViewById(R.id.rb_menu);
        if (!(menu instanceof RadioButton) || !((RadioButton) menu).isChecked()) return false;
        if (finishInput(a, e)) return true;
        if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
            try {
                boolean open = p.isShown();
                if (open) capture(a);
                a.getClass().getMethod("e0", boolean.class).invoke(a, !open);
            } catch (Exception ignored) {}
        }
        return true;
    }

    /**
     * One list's scroll and selection, kept both as indexes and as channel IDs so restore can
     * re-anchor them when rows move.
     */
    static final class Position {
        final Parcelable state;
        final int first;
        final int top;
        final int selected;
        final int selectedTop;
        final int firstId;
        final int selectedId;

        /**
         * A given selectedItem overrides the list's own selection by matching channel ID; with no
         * match and no list selection the first visible row is used, e.g. first 12 and selection
         * -1 give selected 12.
         */
        Position(ListView lv, Object selectedItem) {
            state = lv.onSaveInstanceState();
            first = lv.getFirstVisiblePosition();
            View c = lv.getChildAt(0);
            top = c == null ? 0 : c.getTop();
            int target = lv.getSelectedItemPosition();
            if (selectedItem != null) {
                for (int i = 0; i < lv.getCount(); i++) {
                    if (idAt(lv, i) == ChannelTools.chid(selectedItem)) {
                        target = i;
                        break;
                    }
                }
            }
            selected = target < 0 ? first : target;
            // Child indexes count from the first visible row, so a selected row that is off screen
            // gives null here and a top of 0.
            c = lv.getChildAt(selected - first);
            selectedTop = c == null ? 0 : c.getTop();
            firstId = idAt(lv, first);
            selectedId = idAt(lv, selected);
        }

        /**
         * Restores only the first visible row and its offset, not the selection; an empty or null
         * list is left alone.
         */
        void restore(ListView lv) {
            if (lv == null || lv.getCount() == 0) return;
            if (state != null) lv.onRestoreInstanceState(state);
            lv.setSelectionFromTop(Math.max(0, Math.min(first, lv.getCount() - 1)), top);
        }
    }

    /**
     * The adapter is held weakly so a snapshot never keeps it alive; group and query are what
     * same() compares once the adapter has been replaced.
     */
    static final class Snapshot {
        final Position groups;
        final Position channels;
        final WeakReference<Object> adapter;
        final int group;
        final String query;

        Snapshot(Activity a, ListView cats, ListView ch, Object selectedChannel) {
            groups = cats == null ? null : new Position(cats, null);
            channels = new Position(ch, selectedChannel);
            adapter = new WeakReference<Object>(ch.getAdapter());
            group = BrowseState.group(ch);
            query = BrowseState.query(a);
        }
    }

    /**
     * Weak keys let a snapshot go once its activity is no longer referenced elsewhere.
     */
    static final WeakHashMap<Activity, Snapshot> saved = new WeakHashMap<>();
}
