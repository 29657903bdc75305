/*
 * Handles confirm keys (DPAD center, Enter and numpad Enter) for the live channel list. A first
 * down on the shown, focused list with a valid selection records a Press for the activity and
 * marks MiniInput103. Further downs only note a long press. The matching up fires a click or a
 * long click, but only if the list is still shown and still selects the same row. Returning true
 * consumes the event, and false leaves it to normal dispatch.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mdprime.ottgold.R;

import java.util.Iterator;
import java.util.WeakHashMap;

/** Confirm-key handling for the live channel list. */
public final class GoldInput2 {
    /**
     * Entries of finishing activities are dropped on the next key. Each activity tracks at most one pending
     * press.
     */
    static final WeakHashMap<Activity, Press> presses = new WeakHashMap<Activity, Press>();
    /**
     * Row position, down time and long-press flag of a confirm press still waiting for its up.
     */
    static final class Press { ListView list; int position; long down; boolean held; }

    /** Tracks a confirm key on the channel list and turns its release into a click or a long click. */
    public static boolean key(Activity a, KeyEvent e) {
        int code = e.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_CENTER
                && code != KeyEvent.KEYCODE_ENTER
                && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        // Drops entries of finishing activities before the lookup.
        for (Iterator<Activity> it = presses.keySet().iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) it.remove();
        }
        Press saved = presses.get(a);
        if (e.getAction() == KeyEvent.ACTION_UP && saved != null) {
            presses.remove(a);
            // A canceled up or a hidden list consumes the release without acting.
            if (e.isCanceled() || !saved.list.isShown()) return true;
            View child = saved.list.getChildAt(saved.position - saved.list.getFirstVisiblePosition());
            if (child == null || saved.list.getSelectedItemPosition() != saved.position) return true;
            // A long click when the system flagged a long press or the key was held at least 650
            // ms, e.g. down at 1000 and up at 1700 gives 700 ms, which is a long click.
            if (saved.held || e.getEventTime() - saved.down >= 650) longClick(saved.list, child, saved.position);
            else saved.list.performItemClick(child, saved.position, saved.list.getItemIdAtPosition(saved.position));
            return true;
        }
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Repeated downs during a tracked press are consumed.
        if (saved != null) {
            if (e.isLongPress()) saved.held = true;
            return true;
        }
        View current = a.findViewById(R.id.channel_listview);
        if (!(current instanceof ListView) || !current.isShown() || !current.hasFocus()) return false;
        Mini101.Session open = Mini101.session;
        // While a full-screen Mini101 session is open for this activity, the key is left to normal
        // dispatch.
        if (open != null && open.activity == a && open.flow.full) return false;
        ListView list = (ListView) current;
        int position = list.getSelectedItemPosition();
        if (position < 0 || position >= list.getCount()) return false;
        // A repeated down with no record, such as a key held from before, is consumed without
        // starting a press.
        if (e.getRepeatCount() != 0) return true;
        Press record = new Press();
        record.list = list; record.position = position; record.down = e.getDownTime();
        presses.put(a, record); MiniInput103.mark(a, e.getDownTime(), 1);
        return true;
    }

    /**
     * Does nothing when the list has no long-click listener.
     */
    static void longClick(ListView list, View child, int position) {
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        if (listener != null) listener.onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
    }

    /** Adds a full-screen entry to the channel panel. */
    public static void add(final Object panels, final Activity a, final Object c) {
        final Panels p = (Panels) panels;
        p.add("Pantalla completa", new Runnable() { @Override public void run() {
            p.dialog.dismiss();
            Mini101.Session open = Mini101.session;
            // If the open session already shows this channel id, it is expanded; otherwise the
            // channel is opened and expanded only if ChannelTools.open reports success.
            if (open != null && open.activity == a && !open.closed
                    && ChannelTools.chid(open.bean) == ChannelTools.chid(c)) {
                open.expand(true);
                return;
            }
            if (ChannelTools.open(a, c)) {
                Mini101.Session opened = Mini101.session;
                if (opened != null && opened.activity == a && !opened.closed) opened.expand(true);
            }
        }});
    }
}
