/*
 * Drives D-pad and remote keys for a page object whose root, body, tabs, opener, activity and
 * dialog are read through Sports144. opened and ready prepare focus: content views get sequential
 * IDs, and each tab's down-focus points at the first of them. navigation then takes arrow, accept
 * and back keys, moving focus between the global bar, the tabs and a grid of content rows whose
 * flat index comes from NewsOrder152. Per-activity weak maps pair each key's press with its
 * release, so a click, dismissal or swallowed arrow only follows a press this class saw begin.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;

public final class NewsNav152 {
    /**
     * Arrow code whose ACTION_DOWN was handled for an activity, so its matching ACTION_UP can be
     * swallowed.
     */
    static final WeakHashMap<Activity, Integer> directions = new WeakHashMap<>();
    /**
     * Pending accept or back press per activity, checked on release before clicking or dismissing.
     */
    static final WeakHashMap<Activity, Press> presses = new WeakHashMap<>();

    public static void opened(final Object pageObject) {
        View root = (View) Sports144.get(pageObject, "root");
        // Posting defers setup to a later pass of the main thread; the page may no longer be
        // current by then, hence the recheck.
        root.post(new Runnable() {
            public void run() {
                if (!current(pageObject)) {
                    return;
                }
                ready(pageObject);
                Activity activity = (Activity) Sports144.get(pageObject, "activity");
                View focused = activity.getCurrentFocus();
                Object opener = Sports144.get(pageObject, "opener");
                // Focus moves into the page only if nothing has focus or the opener still holds
                // it, so focus the user already moved elsewhere is left alone.
                if (focused == null || focused == opener) {
                    focusContent(pageObject);
                }
            }
        });
    }

    /**
     * Walks up the parent chain; a null view is never inside anything.
     */
    static boolean inside(View view, View owner) {
        while (view != null) {
            if (view == owner) {
                return true;
            }
            Object parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * The tab strip is taken to be the root's second child, and only when it is a ViewGroup;
     * anything else yields null, which callers treat as a page without tabs.
     */
    static ViewGroup tabs(Object pageObject) {
        ViewGroup root = (ViewGroup) Sports144.get(pageObject, "root");
        return root != null && root.getChildCount() > 1
                && root.getChildAt(1) instanceof ViewGroup
                ? (ViewGroup) root.getChildAt(1) : null;
    }

    static View preferred(Object pageObject) {
        ViewGroup tabHost = tabs(pageObject);
        if (tabHost == null || tabHost.getChildCount() == 0) {
            return null;
        }
        // Series pages start on the second tab, others on the first; if that index is past the
        // last tab, getChildAt returns null and focus does nothing.
        int index = "series".equals(Sports144.get(pageObject, "kind")) ? 1 : 0;
        return tabHost.getChildAt(index);
    }

    static boolean current(Object pageObject) {
        return Boolean.TRUE.equals(Sports144.call(pageObject, "current"));
    }

    /**
     * Depth-first in child order: hidden subtrees are skipped, and the first focusable enabled
     * view on each path is collected without looking inside it.
     */
    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ScrollView is made unfocusable and lets its descendants take focus first, so the walk
        // continues into its children instead of stopping at the scroller.
        if (view instanceof ScrollView) {
            view.setFocusable(false);
            ((ViewGroup) view).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        if (view.isFocusable() && view.isEnabled()) {
            out.add(view);
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            collect(group.getChildAt(i), out);
        }
    }

    /**
     * Groups collected views by their direct parent, keeping first-seen order, so each row is a
     * set of siblings; e.g. two cards in one strip and three in another give rows of sizes 2 and
     * 3.
     */
    static List<List<View>> rows(Object pageObject) {
        ArrayList<View> views = new ArrayList<>();
        View body = (View) Sports144.get(pageObject, "body");
        if (body != null) {
            collect(body, views);
        }
        LinkedHashMap<Object, List<View>> grouped = new LinkedHashMap<>();
        for (View view : views) {
            Object parent = view.getParent();
            List<View> row = grouped.get(parent);
            if (row == null) {
                row = new ArrayList<>();
                grouped.put(parent, row);
            }
            row.add(view);
        }
        return new ArrayList<>(grouped.values());
    }

    static void focus(View view) {
        if (view == null) {
            return;
        }
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    public static void focusContent(Object pageObject) {
        if (pageObject == null || !current(pageObject)) {
            return;
        }
        focus(preferred(pageObject));
    }

    public static void ready(Object pageObject) {
        if (!current(pageObject)) {
            return;
        }
        ViewGroup root = (ViewGroup) Sports144.get(pageObject, "root");
        // FOCUS_AFTER_DESCENDANTS lets tabs and items take focus before the root itself can.
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ViewGroup tabHost = tabs(pageObject);
        if (tabHost == null) {
            return;
        }
        // IDs are handed out in traversal order starting one above this constant, giving each
        // content view a distinct ID that the tabs can name as their down target.
        int serial = 15815168;
        View firstContent = null;
        for (List<View> row : rows(pageObject)) {
            for (View view : row) {
                serial++;
                view.setId(serial);
                view.setFocusableInTouchMode(true);
                if (firstContent == null) {
                    firstContent = view;
                }
            }
        }
        for (int i = 0; i < tabHost.getChildCount(); i++) {
            View tab = tabHost.getChildAt(i);
            tab.setFocusable(true);
            tab.setFocusableInTouchMode(true);
            // With no content views, tabs keep their default down-focus search.
            if (firstContent != null) {
                tab.setNextFocusDownId(firstContent.getId());
            }
        }
        Activity activity = (Activity) Sports144.get(pageObject, "activity");
        View focused = activity.getCurrentFocus();
        // Focus is restored only when none exists or it sits on a detached view, e.g. content
        // removed by a rebuild.
        if (focused == null || !focused.isAttachedToWindow()) {
            focus(preferred(pageObject));
        }
    }

    public static boolean navigation(Activity activity, KeyEvent event,
                                     Object pageObject) {
        // Keys are ignored unless the page belongs to this activity and is current; returning
        // false leaves them to normal handling.
        if (pageObject == null
                || Sports144.get(pageObject, "activity") != activity
                || !current(pageObject)) {
            return false;
        }
        int code = event.getKeyCode();
        // Relies on the four D-pad direction codes being consecutive, from UP through RIGHT.
        boolean arrow = code >= KeyEvent.KEYCODE_DPAD_UP
                && code <= KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean accept = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean back = code == KeyEvent.KEYCODE_BACK;
        if (!arrow && !accept && !back) {
            return false;
        }
        if (!activity.hasWindowFocus()) {
            return false;
        }
        // An arrow release is swallowed at once only when its press was handled here; other
        // releases fall through to the checks below.
        if (arrow && event.getAction() == KeyEvent.ACTION_UP) {
            Integer armed = directions.remove(activity);
            if (armed != null && armed == code) {
                return true;
            }
        }
        View focused = activity.getCurrentFocus();
        ViewGroup root = (ViewGroup) Sports144.get(pageObject, "root");
        ViewGroup tabHost = tabs(pageObject);
        if (tabHost == null) {
            return false;
        }
        // global means focus is in the activity's top bar and lost means no attached focus; keys
        // from anywhere else outside the page root are left alone.
        boolean global = inside(focused, TopNav43.bar(activity));
        boolean lost = focused == null || !focused.isAttachedToWindow();
        boolean tabFocus = inside(focused, tabHost);
        if (!global && !lost && !inside(focused, root)) {
            return false;
        }
        // From the top bar only back and DOWN are claimed; DOWN then drops focus into the
        // preferred tab.
        if (global && !back && code != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        // Back is always consumed; the dialog is dismissed only on a release whose uncancelled,
        // non-repeat press was recorded against this same root.
        if (back) {
            directions.remove(activity);
            if (event.isCanceled()) {
                presses.remove(activity);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    presses.put(activity, new Press(code, root));
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                Press press = presses.remove(activity);
                if (press != null && press.key == code
                        && press.target.get() == root) {
                    Dialog dialog = (Dialog) Sports144.get(pageObject, "d");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
            return true;
        }
        if (accept) {
            directions.remove(activity);
            // With focus lost, accept only restores focus on the press and drops any pending
            // press, so the release cannot click.
            if (lost) {
                presses.remove(activity);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    focus(preferred(pageObject));
                }
                return true;
            }
            // Climbs from the focused view to its nearest clickable ancestor inside the root, so
            // accept on a label inside a card clicks the card.
            View target = focused;
            while (target != null && inside(target, root)
                    && !target.isClickable()) {
                Object parent = target.getParent();
                target = parent instanceof View ? (View) parent : null;
            }
            // An accept that reaches no enabled clickable view is still consumed and does nothing.
            if (target == null || !inside(target, root)
                    || !target.isEnabled()) {
                return true;
            }
            if (event.isCanceled()) {
                presses.remove(activity);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    presses.put(activity, new Press(code, target));
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                Press press = presses.remove(activity);
                // The click fires on release only if the press used the same key on the same
                // target and the target is still shown; e.g. ENTER pressed and then CENTER
                // released does not click.
                if (press != null && press.key == code
                        && press.target.get() == target && target.isShown()) {
                    target.performClick();
                }
            }
            return true;
        }
        // For arrows, any pending accept or back press is dropped; only key-down events move
        // focus, auto-repeats included, while releases and cancelled events are just consumed.
        presses.remove(activity);
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.isCanceled()) {
            return true;
        }
        // Recording the code lets the matching release be swallowed at the top of this method.
        directions.put(activity, code);
        if (global || lost) {
            focus(preferred(pageObject));
            return true;
        }
        if (tabFocus) {
            // index ends as the last tab containing focus, or 0 if none does.
            int index = 0;
            for (int i = 0; i < tabHost.getChildCount(); i++) {
                if (inside(focused, tabHost.getChildAt(i))) {
                    index = i;
                }
            }
            View next;
            // Within the tabs, UP returns to the opener, LEFT and RIGHT step one tab and clamp at
            // the ends, and DOWN enters the first content view.
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                next = (View) Sports144.get(pageObject, "opener");
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int desired = index + (code == KeyEvent.KEYCODE_DPAD_LEFT
                        ? -1 : 1);
                desired = Math.max(0, Math.min(tabHost.getChildCount() - 1,
                        desired));
                next = tabHost.getChildAt(desired);
            } else {
                List<List<View>> grouped = rows(pageObject);
                if (grouped.isEmpty()) {
                    return true;
                }
                next = grouped.get(0).get(0);
            }
            focus(next);
            return true;
        }
        // Finds the focused item's row and column, keeping the last match, and records each row's
        // size for NewsOrder152.
        List<List<View>> grouped = rows(pageObject);
        int[] counts = new int[grouped.size()];
        int row = -1;
        int column = 0;
        for (int i = 0; i < grouped.size(); i++) {
            counts[i] = grouped.get(i).size();
            for (int j = 0; j < counts[i]; j++) {
                if (inside(focused, grouped.get(i).get(j))) {
                    row = i;
                    column = j;
                }
            }
        }
        // Focus inside the root but in no row, such as on the root itself, goes back to the
        // preferred tab.
        if (row < 0) {
            focus(preferred(pageObject));
            return true;
        }
        int target = NewsOrder152.target(counts, row, column, code);
        // A negative result, as for UP from the first row, sends focus back to the preferred tab.
        if (target < 0) {
            focus(preferred(pageObject));
            return true;
        }
        // Turns the flat index back into a row and column by subtracting row sizes; e.g. sizes {3,
        // 2} and index 4 skip the first row, leaving 1, the second item of the second row.
        for (List<View> gridRow : grouped) {
            if (target < gridRow.size()) {
                focus(gridRow.get(target));
                break;
            }
            target -= gridRow.size();
        }
        return true;
    }

    /**
     * Records which key started a press and the view it was aimed at; the weak reference lets a
     * pending press outlive its view without keeping the view in memory.
     */
    static final class Press {
        final int key;
        final WeakReference<View> target;

        Press(int key, View target) {
            this.key = key;
            this.target = new WeakReference<>(target);
        }
    }
}
