/*
 * Rearranges a TV search screen so a channel grid sits beside an on-screen keyboard panel, and
 * routes D-pad keys between the search field, that panel, the navigation lists and the grid.
 * layout() reads the fragment's grid and keyboard through public fields, builds a State once and
 * stores it as a tag on the grid. The State moves the grid into a clipping FrameLayout host and
 * re-runs update() on every root layout change. update() positions the host from bounds(), narrows
 * the column count while the keyboard is open, and saves or restores the group shown before
 * searching. key() finds that same tag, picks a focus target per key, and records a moved key in
 * armed so its repeats and ACTION_UP are consumed too.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mdprime.ottgold.R;

import java.util.WeakHashMap;

public final class Search124 {
    // View tag key under which the grid keeps its State
    static final int TAG = 2131693941;
    static final int GRID = R.id.channel_rview;
    static final int PANEL = R.id.keyboard_layout;
    static final int EDIT = R.id.searchET;
    static final int DELETE = R.id.delete_btn;
    static final int BACKSPACE = R.id.backspace_btn;
    static final int SEARCH = R.id.searchBtn_v;
    /**
     * Per-activity key code that key() last used to move focus on ACTION_DOWN, weakly keyed so a
     * finished activity can be collected. Repeats of that key return true, and its ACTION_UP
     * removes the entry and returns true, so the rest of that keystroke is swallowed as well.
     */
    static final WeakHashMap<Activity, Integer> armed = new WeakHashMap<>();

    /**
     * One per grid, reachable through the grid tag TAG. cols is the span count set by the last
     * update() (-1 before the first one), searching is the keyboard visibility seen last time, and
     * savedGroup keeps Integer.MIN_VALUE until a group has been saved.
     */
    static final class State implements View.OnLayoutChangeListener {
        final Object fragment;
        final View grid;
        final View keyboard;
        final ViewGroup root;
        final FrameLayout host;
        final EditText edit;
        int cols = -1;
        boolean searching;
        int savedGroup = Integer.MIN_VALUE;
        String savedUrl = "";

        /**
         * Requires the grid's parent and grandparent to be ViewGroups. The grandparent must accept
         * RelativeLayout.LayoutParams, because the host is added with them and update() casts them
         * back. The host starts at 1x1 px until update() sets its margins and size.
         */
        State(Object fragment, View grid, View keyboard) throws Exception {
            this.fragment = fragment;
            this.grid = grid;
            this.keyboard = keyboard;
            edit = (EditText) field(fragment, "searchEditText");
            ViewGroup old = (ViewGroup) grid.getParent();
            root = (ViewGroup) old.getParent();
            host = new FrameLayout(grid.getContext());
            host.setClipChildren(true);
            host.setClipToPadding(true);
            host.setFocusable(false);
            host.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // The grid must leave its old parent first, since addView throws IllegalStateException
            // for a child that still has a parent.
            old.removeView(grid);
            host.addView(grid, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(host, new RelativeLayout.LayoutParams(1, 1));
            // Listening on root makes update() run after every layout pass of root, so the host
            // follows keyboard moves and visibility changes.
            root.addOnLayoutChangeListener(this);
            // The tag lets later layout() and key() calls reuse this State instead of wrapping the
            // grid in a second host.
            grid.setTag(TAG, this);
            edit.setFocusable(true);
            edit.setFocusableInTouchMode(true);
            edit.setCursorVisible(true);
            // Invoked through reflection so a missing method is simply ignored. Passing false
            // stops the system soft keyboard from opening when the field takes focus.
            try {
                EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class)
                        .invoke(edit, false);
            } catch (Exception ignored) {
            }
            keyboard.setFocusable(false);
            ((ViewGroup) keyboard).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        /**
         * Falls back to the keyboard's layout params when it has not been measured yet, and does
         * nothing while either width is still unknown. Example: root 1920 wide, keyboard left 40,
         * width 504, top 100, open, gives a gap of 20 and a host at left 564, width 1336, top 100.
         * When closed, the host sits at left 60 with width 1840.
         */
        void update() {
            try {
                boolean open = keyboard.getVisibility() == View.VISIBLE;
                ViewGroup.MarginLayoutParams keysLp =
                        (ViewGroup.MarginLayoutParams) keyboard.getLayoutParams();
                int kw = keyboard.getWidth() > 0 ? keyboard.getWidth() : keysLp.width;
                if (kw <= 0 || root.getWidth() <= 0) return;
                int kl = keyboard.getWidth() > 0 ? keyboard.getLeft() : keysLp.leftMargin;
                int kt = keyboard.getHeight() > 0 ? keyboard.getTop() : keysLp.topMargin;
                int[] r = bounds(root.getWidth(), kl, kw, kt, open);
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) host.getLayoutParams();
                // The height runs from the keyboard top to the root bottom, less the keyboard's
                // bottom margin, and is kept at least 1.
                int hh = Math.max(1, root.getHeight() - r[2] - Math.max(0, keysLp.bottomMargin));
                // Params are only set when they differ, because setLayoutParams requests a new
                // layout, which calls this method again through onLayoutChange.
                if (lp.leftMargin != r[0] || lp.topMargin != r[2]
                        || lp.width != r[1] || lp.height != hh) {
                    lp.leftMargin = r[0];
                    lp.topMargin = r[2];
                    lp.width = r[1];
                    lp.height = hh;
                    host.setLayoutParams(lp);
                }
                ViewGroup.MarginLayoutParams gLp =
                        (ViewGroup.MarginLayoutParams) grid.getLayoutParams();
                // The host already supplies the horizontal offset, so any left margin on the grid
                // itself is cleared.
                if (gLp.leftMargin != 0) {
                    gLp.leftMargin = 0;
                    grid.setLayoutParams(gLp);
                }
                // The normal column count is a public static int named gridColumns on a config
                // class loaded by name. While the keyboard is open the grid shows at most 2
                // columns, and never fewer than 1: a normal count of 5 gives 2 open and 5 closed.
                Class<?> d = Class.forName("org.welbenix.android.AppConfig");
                int normal = d.getField("gridColumns").getInt(null);
                int next = Math.max(1, open ? Math.min(2, normal) : normal);
                // Despite the local name, this is the fragment's gridLayoutManager. cols records
                // the count so firstColumn() can work out row starts.
                Object adapter = field(fragment, "gridLayoutManager");
                adapter.getClass().getMethod("setSpanCount", int.class).invoke(adapter, next);
                cols = next;
                // On opening, the current group id and its URL (VodLoad.url with an empty third
                // argument) are saved, and focus goes to the field after this pass, only if the
                // keyboard is still shown. If posting throws, the method returns before searching
                // is updated.
                boolean was = searching;
                if (open && !was) {
                    try {
                        savedGroup = ((Number) field(fragment, "currentGroupId")).intValue();
                        Class<?> load = Class.forName("ott.vlc.VodLoad");
                        savedUrl = (String) load.getMethod(
                                        "url", Object.class, int.class, String.class)
                                .invoke(null, fragment, savedGroup, "");
                    } catch (Exception ignored) {
                    }
                    try {
                        edit.post(new Runnable() {
                            @Override
                            public void run() {
                                if (keyboard.isShown()) edit.requestFocus();
                            }
                        });
                    } catch (Exception ignored) {
                        return;
                    }
                }
                searching = open;
                // On closing, the saved group is reloaded with its saved URL only when the
                // fragment now shows group -20, a group was saved, and that group was not -20
                // itself.
                if (!open && was) {
                    try {
                        int current = ((Number) field(fragment, "currentGroupId")).intValue();
                        if (current == -20 && savedGroup != Integer.MIN_VALUE
                                && savedGroup != -20) {
                            fragment.getClass()
                                    .getMethod("loadChannels", int.class, String.class)
                                    .invoke(fragment, savedGroup, savedUrl);
                        }
                    } catch (Exception ignored) {
                    }
                    // If focus was left inside the now-hidden keyboard, it moves to the visible
                    // search button, trying searchBtn_v before searchBtn.
                    if (grid.getContext() instanceof Activity) {
                        Activity a = (Activity) grid.getContext();
                        if (inside(a.getCurrentFocus(), keyboard)) {
                            View s = visible(a, SEARCH, R.id.searchBtn);
                            if (s != null) s.requestFocus();
                        }
                    }
                }
                // The focus chain is reapplied on every update. The delete and backspace buttons
                // are null-checked, because root may not contain them.
                View del = root.findViewById(DELETE);
                View bs = root.findViewById(BACKSPACE);
                if (del != null) del.setNextFocusUpId(EDIT);
                if (bs != null) bs.setNextFocusUpId(EDIT);
                grid.setNextFocusLeftId(EDIT);
                edit.setNextFocusDownId(DELETE);
                edit.setNextFocusRightId(GRID);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onLayoutChange(View view, int l, int t, int r, int b,
                                   int ol, int ot, int or, int ob) {
            update();
        }
    }

    /**
     * Returns {host left, host width, host top}. The gap scales at 20 px per 504 px of keyboard
     * width, with at least 8: a width of 100 gives round(3.97) = 4, which is raised to 8. A closed
     * keyboard contributes only its left edge plus the gap.
     */
    public static int[] bounds(int root, int keyboardLeft, int keyboardWidth,
                               int keyboardTop, boolean open) {
        int gap = Math.max(8, Math.round(keyboardWidth * 20f / 504f));
        int width = (open ? keyboardWidth : 0) + keyboardLeft + gap;
        return new int[] {
                Math.max(0, width),
                Math.max(1, root - Math.max(0, width) - gap),
                Math.max(0, keyboardTop)
        };
    }

    /**
     * Only public fields, including inherited ones, are found. Anything else throws
     * NoSuchFieldException, which every caller catches.
     */
    static Object field(Object object, String name) throws Exception {
        return object.getClass().getField(name).get(object);
    }

    /**
     * Does nothing if the fragment's channelView or keyboardLayout is null, and reuses the State
     * already tagged on the grid. All failures are swallowed.
     */
    public static void layout(Object fragment) {
        try {
            View grid = (View) field(fragment, "channelView");
            View keyboard = (View) field(fragment, "keyboardLayout");
            if (grid == null || keyboard == null) return;
            Object tag = grid.getTag(TAG);
            State state = tag instanceof State
                    ? (State) tag
                    : new State(fragment, grid, keyboard);
            state.update();
        } catch (Exception ignored) {
        }
    }

    /**
     * The fragment's own public updateLayout() runs first, with failure ignored, so the sizing
     * here works from its result.
     */
    public static void toggle(Object fragment) {
        try {
            fragment.getClass().getMethod("updateLayout").invoke(fragment);
        } catch (Exception ignored) {
        }
        layout(fragment);
    }

    /**
     * Returns the view for the first id if it is shown, otherwise the view for the second id if
     * that is shown, otherwise null.
     */
    static View visible(Activity activity, int first, int second) {
        View view = activity.findViewById(first);
        if (view != null && view.isShown()) return view;
        view = activity.findViewById(second);
        return view != null && view.isShown() ? view : null;
    }

    /**
     * Walks up the parent chain. It counts the view itself as inside, and a null view or a null
     * parent gives false.
     */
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
     * Depth-first search that tries the children in index order before the view itself. It skips
     * any subtree that is hidden or disabled.
     */
    static boolean focusFirst(View view) {
        if (view == null || !view.isShown() || !view.isEnabled()) return false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (focusFirst(group.getChildAt(i))) return true;
            }
        }
        return view.isFocusable() && view.requestFocus();
    }

    /**
     * Climbs to the grid's direct child that holds the view. A view outside the grid counts as
     * first column. Example: with cols 3, positions 0, 3 and 6 are first column. Before any
     * update, cols is -1, is treated as 1, and every position counts. A reflection failure returns
     * false.
     */
    static boolean firstColumn(View view, State state) {
        View child = view;
        while (child != null && child.getParent() != state.grid) {
            child = child.getParent() instanceof View
                    ? (View) child.getParent()
                    : null;
        }
        if (child == null) return true;
        try {
            int pos = ((Number) state.grid.getClass()
                    .getMethod("getChildAdapterPosition", View.class)
                    .invoke(state.grid, child)).intValue();
            return pos >= 0 && pos % Math.max(1, state.cols) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true when the event is consumed. A fresh ACTION_DOWN is only handled when the grid
     * and panel are both shown, something has focus, the grid carries a State, and focus is inside
     * root or on a search button.
     */
    public static boolean key(Activity activity, KeyEvent event) {
        int key = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            Integer value = armed.remove(activity);
            return value != null && value == key;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (event.getRepeatCount() > 0) {
            Integer value = armed.get(activity);
            return value != null && value == key;
        }
        View grid = activity.findViewById(GRID);
        View keyboard = activity.findViewById(PANEL);
        View focus = activity.getCurrentFocus();
        if (grid == null || keyboard == null || !grid.isShown()
                || !keyboard.isShown() || focus == null) {
            return false;
        }
        Object tag = grid.getTag(TAG);
        if (!(tag instanceof State)) return false;
        State state = (State) tag;
        if (!inside(focus, state.root) && focus.getId() != SEARCH
                && focus.getId() != R.id.searchBtn) return false;
        int id = focus.getId();
        View targetView = null;
        boolean targetFocus = false;
        // Each lookup prefers the first id and is null when neither view is shown.
        View resultNav = visible(activity, R.id.groupL1_rview, R.id.groupL1_rview_v);
        View categoryNav = visible(activity, R.id.group_rview, R.id.group_rview_v);
        View menuSearch = visible(activity, R.id.searchBtn_v, R.id.searchBtn);
        // The first matching rule wins. The menu search button (down or right), the result list
        // (down), the category list (right), the l1menu_v menu (right), delete or backspace (up),
        // and left from the first grid column all lead to the search field.
        if ((id == SEARCH || id == R.id.searchBtn) && (key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            targetView = state.edit;
        } else if (inside(focus, resultNav) && key == KeyEvent.KEYCODE_DPAD_DOWN) {
            targetView = state.edit;
        } else if (inside(focus, categoryNav) && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            targetView = state.edit;
        } else if (inside(focus, activity.findViewById(R.id.l1menu_v))
                && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            targetView = state.edit;
        } else if ((id == DELETE || id == BACKSPACE) && key == KeyEvent.KEYCODE_DPAD_UP) {
            targetView = state.edit;
        } else if (inside(focus, grid) && key == KeyEvent.KEYCODE_DPAD_LEFT
                && firstColumn(focus, state)) {
            targetView = state.edit;
        } else if (focus == state.edit) {
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                targetView = state.root.findViewById(DELETE);
            } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                targetFocus = focusFirst(resultNav == null ? menuSearch : resultNav);
            } else if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                targetFocus = focusFirst(categoryNav == null ? menuSearch : categoryNav);
            } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                targetFocus = focusFirst(grid);
            } else if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER) {
                targetFocus = focusFirst(state.root.findViewById(R.id.keyboardView));
            }
        }
        // A key is only armed when focus actually moved, so keys with no target pass on to normal
        // handling.
        boolean moved = targetView == null ? targetFocus : targetView.requestFocus();
        if (moved) armed.put(activity, key);
        return moved;
    }
}
