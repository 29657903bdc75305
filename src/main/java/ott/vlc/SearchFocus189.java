/*
 * Drives D-pad focus for a channel search field on a TV menu screen while the rb_menu radio button
 * is checked. open() replaces any earlier per-activity State, calls TopNav43.go, and polls for the
 * search EditText. Once found, it focuses the field and links it to the clear button; if the field
 * never appears, focus goes back to the header. route() sees each key event, keeps only keys it
 * owns, arms them on ACTION_DOWN, and on the matching ACTION_UP runs act(). act() moves focus
 * among the field, clear button, result list and header, and shows or hides the keyboard.
 * submitted() and mayFocus() let the menu fragment mark a finished search and ask whether it may
 * move focus.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class SearchFocus189 {
    static final int TV = R.id.rb_menu;
    static final int EDIT = R.id.group_ch_search;
    static final int CLEAR = R.id.tv_clear_search;
    static final int LIST = R.id.channel_listview;
    /**
     * At most one State per activity, weakly keyed. open() deactivates the previous State before
     * replacing it.
     */
    static final WeakHashMap<Activity, State> states = new WeakHashMap<>();

    /**
     * account is captured from Resume.scope() when the State is created; a later mismatch ends the
     * session. query stays empty until the poll finds the field. editing records that ime() opened
     * input, and armed is -1 when no key is pending. pressed is the view that had focus on that
     * key's ACTION_DOWN.
     */
    static final class State {
        final WeakReference<Activity> owner;
        final String account;
        WeakReference<View> query = new WeakReference<>(null);
        boolean active = true;
        boolean editing;
        boolean wantsResults;
        int armed = -1;
        WeakReference<View> pressed = new WeakReference<>(null);

        State(Activity activity) {
            owner = new WeakReference<>(activity);
            account = Resume.scope();
        }
    }

    /**
     * Null-safe equality, in which two nulls count as equal.
     */
    static boolean same(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * A session only counts while it is active and the activity is alive and still in the same
     * account scope. rb_menu must also be a checked RadioButton, the found field shown, and
     * News112 not visible.
     */
    static boolean valid(Activity activity, State state) {
        if (activity == null || state == null || !state.active || activity.isFinishing()
                || activity.isDestroyed() || !same(state.account, Resume.scope())) {
            return false;
        }
        View radio = activity.findViewById(TV);
        View query = state.query.get();
        return radio instanceof RadioButton && ((RadioButton) radio).isChecked()
                && query != null && query.isShown() && !News112.visible(activity);
    }

    public static void open(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Deactivating the old State makes its pending poll stop, since each run checks both the
        // map entry and active.
        State old = states.get(activity);
        if (old != null) {
            old.active = false;
            old.armed = -1;
        }
        final State state = new State(activity);
        states.put(activity, state);
        TopNav43.go(activity, TV);
        // The same Runnable is reposted, so tries counts across runs. There are 8 runs in total,
        // the first posted at once and 7 more 75 ms apart, before giving up.
        activity.getWindow().getDecorView().post(new Runnable() {
            int tries;

            @Override
            public void run() {
                Activity current = state.owner.get();
                if (current == null || current.isFinishing() || current.isDestroyed()
                        || states.get(current) != state || !state.active) return;
                View radio = current.findViewById(TV);
                // A changed account, a visible News112, or an unchecked radio ends the session
                // quietly, without moving focus.
                if (!same(state.account, Resume.scope()) || News112.visible(current)
                        || !(radio instanceof RadioButton)
                        || !((RadioButton) radio).isChecked()) {
                    state.active = false;
                    return;
                }
                View query = current.findViewById(EDIT);
                if (query instanceof EditText && query.isShown()) {
                    state.query = new WeakReference<>(query);
                    query.setFocusable(true);
                    query.setFocusableInTouchMode(true);
                    query.requestFocus();
                    View clear = current.findViewById(CLEAR);
                    if (clear != null) {
                        query.setNextFocusRightId(CLEAR);
                        clear.setNextFocusLeftId(EDIT);
                    }
                    return;
                }
                if (++tries < 8) {
                    current.getWindow().getDecorView().postDelayed(this, 75);
                } else {
                    state.active = false;
                    header(current, state);
                }
            }
        });
    }

    static boolean inside(View view, View parent) {
        while (view != null) {
            if (view == parent) return true;
            view = view.getParent() instanceof View
                    ? (View) view.getParent()
                    : null;
        }
        return false;
    }

    /**
     * Reads the activity's public menuFragment field and returns null on any failure.
     */
    static Object fragment(Activity activity) {
        try {
            return activity.getClass().getField("menuFragment").get(activity);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sets a public boolean field on the menu fragment, and silently does nothing if either the
     * fragment or the field is missing.
     */
    static void flag(Activity activity, String name, boolean value) {
        try {
            Object fragment = fragment(activity);
            if (fragment != null) fragment.getClass().getField(name).setBoolean(fragment, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Trusts the fragment's searchKeyboardShown when that is true, otherwise falls back on this
     * State's own editing flag.
     */
    static boolean keyboard(Activity activity, State state) {
        try {
            Object fragment = fragment(activity);
            if (fragment != null
                    && fragment.getClass().getField("searchKeyboardShown")
                    .getBoolean(fragment)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return state.editing;
    }

    /**
     * Clears both keyboard flags, hides input through the field's window token, and also sets the
     * window's soft input state to hidden.
     */
    static void hide(Activity activity, State state) {
        state.editing = false;
        flag(activity, "searchKeyboardShown", false);
        View query = state.query.get();
        try {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (manager != null && query != null) {
                manager.hideSoftInputFromWindow(query.getWindowToken(), 0);
            }
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves the search for the header by focusing the view tagged ott43_search if it is shown and
     * enabled, otherwise the rb_menu radio. It does not clear active; callers that end the session
     * do that.
     */
    static void header(Activity activity, State state) {
        hide(activity, state);
        state.wantsResults = false;
        flag(activity, "focusAfterSearch", false);
        View target = activity.getWindow().getDecorView()
                .findViewWithTag("ott43_search");
        if (target == null || !target.isShown() || !target.isEnabled()) {
            target = activity.findViewById(TV);
        }
        if (target != null && target.isShown()) target.requestFocus();
    }

    /**
     * Succeeds only for a shown, enabled ListView with at least one item. If nothing is selected
     * yet, row 0 is selected.
     */
    static boolean results(Activity activity) {
        View list = activity.findViewById(LIST);
        if (!(list instanceof ListView) || !list.isShown() || !list.isEnabled()
                || ((ListView) list).getCount() <= 0) {
            return false;
        }
        list.requestFocus();
        ListView view = (ListView) list;
        if (view.getSelectedItemPosition() < 0) view.setSelection(0);
        return true;
    }

    /**
     * wantsResults is set before finishChannelSearch runs, so mayFocus() already allows focus
     * during that call. Focus then goes to the list, or else the clear button, or else the field.
     */
    static void finish(Activity activity, State state) {
        state.wantsResults = true;
        try {
            Object fragment = fragment(activity);
            if (fragment != null) fragment.getClass().getMethod("finishChannelSearch").invoke(fragment);
        } catch (Exception ignored) {
        }
        hide(activity, state);
        if (!results(activity)) {
            View target = activity.findViewById(CLEAR);
            if (target == null || !target.isShown() || !target.isEnabled()) {
                target = state.query.get();
            }
            if (target != null) target.requestFocus();
        }
    }

    /**
     * Prefers the activity's own showChannelKeyboard(View). If that method is missing or throws,
     * it falls back to InputMethodManager.showSoftInput.
     */
    static void ime(Activity activity, State state) {
        final View query = state.query.get();
        if (query == null) return;
        state.editing = true;
        state.wantsResults = false;
        query.requestFocus();
        try {
            activity.getClass().getMethod("showChannelKeyboard", View.class).invoke(activity, query);
        } catch (Exception ignored) {
            try {
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (manager != null) manager.showSoftInput(query, 0);
            } catch (Exception ignoredAgain) {
            }
        }
    }

    /**
     * Decides which keys route() consumes. Back is always consumed, and on the field or clear
     * button every arrow and Enter key is. In the list, left is always consumed, up only at the
     * top (position 0 or none selected), and down only on the last row. With 5 items, down is
     * taken at position 4 but passes through at 2, so the ListView moves its own selection.
     */
    static boolean handled(View focus, View query, View clear, View list, int key) {
        if (key == KeyEvent.KEYCODE_BACK) return true;
        if (focus == query) {
            return key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        }
        if (focus == clear) {
            return key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        }
        if (inside(focus, list)) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) return true;
            if (list instanceof ListView) {
                ListView current = (ListView) list;
                int position = current.getSelectedItemPosition();
                return (key == KeyEvent.KEYCODE_DPAD_UP && position <= 0)
                        || (key == KeyEvent.KEYCODE_DPAD_DOWN
                        && position >= current.getCount() - 1);
            }
        }
        return false;
    }

    /**
     * Returns 1 when the event is consumed and -1 when it is not. An ACTION_UP for the armed key
     * always consumes it and clears the arming. act() only runs if the event was not canceled and
     * focus is still on the view pressed at ACTION_DOWN.
     */
    public static int route(Activity activity, KeyEvent event) {
        State state = states.get(activity);
        if (!valid(activity, state)) return -1;
        if (!activity.getWindow().getDecorView().hasWindowFocus()) return -1;
        View query = state.query.get();
        View clear = activity.findViewById(CLEAR);
        View list = activity.findViewById(LIST);
        View focus = activity.getCurrentFocus();
        int key = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP && state.armed == key) {
            View pressed = state.pressed.get();
            state.armed = -1;
            state.pressed.clear();
            if (!event.isCanceled() && pressed == focus) {
                act(activity, state, focus, query, clear, list, key);
            }
            return 1;
        }
        // With nothing focused, a navigation or back key just puts focus on the field. Focus
        // anywhere else outside the search views clears wantsResults, so a later fragment request
        // will not pull focus back.
        if (focus == null || (focus != query && focus != clear && !inside(focus, list))) {
            if (focus == null && (key == KeyEvent.KEYCODE_DPAD_UP
                    || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT
                    || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || key == KeyEvent.KEYCODE_BACK)) {
                query.requestFocus();
                return 1;
            }
            if (focus != null) state.wantsResults = false;
            return -1;
        }
        if (!handled(focus, query, clear, list, key)) return -1;
        // Only the first ACTION_DOWN arms the key. Repeats are consumed without re-arming, so each
        // press acts once, on release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                state.armed = key;
                state.pressed = new WeakReference<>(focus);
            }
            return 1;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) return 1;
        return -1;
    }

    /**
     * Runs the action for a key that route() armed and then released on the same view.
     */
    static void act(Activity activity, State state, View focus, View query,
                    View clear, View list, int key) {
        // Back first closes an open keyboard and keeps focus on the field. Only with no keyboard
        // showing does it return to the header and end the session.
        if (key == KeyEvent.KEYCODE_BACK) {
            if (keyboard(activity, state)) {
                hide(activity, state);
                query.requestFocus();
            } else {
                header(activity, state);
                state.active = false;
            }
            return;
        }
        if (focus == query) {
            // Center opens input, while Enter or down submits through finish(); left and up return
            // to the header.
            if (key == KeyEvent.KEYCODE_DPAD_CENTER) {
                ime(activity, state);
            } else if (key == KeyEvent.KEYCODE_DPAD_LEFT
                    || key == KeyEvent.KEYCODE_DPAD_UP) {
                header(activity, state);
            } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                hide(activity, state);
                if (clear != null && clear.isShown()) clear.requestFocus();
            } else if (key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                finish(activity, state);
            }
        } else if (focus == clear) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                query.requestFocus();
            } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                header(activity, state);
            } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                hide(activity, state);
                results(activity);
            } else if (key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                clear.performClick();
            }
        } else if (inside(focus, list)
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_LEFT)) {
            hide(activity, state);
            state.wantsResults = false;
            flag(activity, "focusAfterSearch", false);
            query.requestFocus();
        }
    }

    /**
     * Marks every still-valid State whose activity holds this fragment. The search is then counted
     * as submitted and editing as ended.
     */
    public static void submitted(Object fragment) {
        for (State state : states.values()) {
            Activity activity = state.owner.get();
            if (activity != null && fragment(activity) == fragment && valid(activity, state)) {
                state.wantsResults = true;
                state.editing = false;
            }
        }
    }

    /**
     * The first State whose activity holds this fragment decides the answer. Focus is allowed
     * while nothing is focused or focus rests on the field, the clear button, group_listview, or
     * inside the result list. It returns true when no State matches.
     */
    public static boolean mayFocus(Object fragment) {
        for (State state : states.values()) {
            Activity activity = state.owner.get();
            if (activity == null || fragment(activity) != fragment) continue;
            if (!valid(activity, state) || !state.wantsResults) return false;
            View focus = activity.getCurrentFocus();
            return focus == null
                    || focus == state.query.get()
                    || focus == activity.findViewById(CLEAR)
                    || focus == activity.findViewById(R.id.group_listview)
                    || inside(focus, activity.findViewById(LIST));
        }
        return true;
    }
}
