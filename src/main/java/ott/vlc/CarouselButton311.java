/*
 * Turns the carousel's cta view into its only focus and click target: the root gives up focus,
 * clicks and focus listeners, and the button traps left and right, sends up to the top navigation
 * and down to the live rail. Focusing the button bumps ticket and cancels the pending rotate
 * callback, and losing focus reschedules rotation and redisplays the current slide. shown enables
 * the button and tags it with the slide's JSON, current reads that tag back only while the button
 * is visible and enabled, and OK opens the current slide. entry gives other code the button as
 * focus entry, or the live rail while the button is hidden or disabled.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mdprime.ottgold.R;

import org.json.JSONObject;

/**
 * Makes the carousel's call-to-action button the single focus stop of the
 * home carousel. OK opens the detail of the current slide.
 */
public final class CarouselButton311 {
    /**
     * Fixed view ID given to the button so rails, filters and the button itself can name it as a
     * next-focus target.
     */
    public static final int BUTTON = 15665585;

    private CarouselButton311() {}

    /**
     * Needs root.cta, root.home and root.activity already set; the button starts disabled and
     * invisible until shown supplies a slide.
     */
    public static void install(final HomeCarouselTrial root) {
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        root.setOnClickListener(null);
        root.setClickable(false);
        root.setOnFocusChangeListener(null);

        root.cta.setId(BUTTON);
        root.cta.setFocusable(true);
        root.cta.setFocusableInTouchMode(false);
        root.cta.setClickable(true);
        root.cta.setEnabled(false);
        root.cta.setVisibility(View.INVISIBLE);
        root.cta.setNextFocusUpId(R.id.rb_home);
        root.cta.setNextFocusDownId(Home43.id(root.activity, "ott43_live"));
        // Left and right point back at the button, and the key listener consumes them as well, so
        // focus cannot leave sideways.
        root.cta.setNextFocusLeftId(BUTTON);
        root.cta.setNextFocusRightId(BUTTON);
        root.cta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { root.openCurrent(); }
        });
        root.cta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focus) {
                if (focus) {
                    // Bumping ticket and removing rotate keeps the slides from advancing while the
                    // button has focus.
                    root.ticket++;
                    root.ui.removeCallbacks(root.rotate);
                }
                v.setBackgroundDrawable(HomeCarouselTrial.round(
                    root.accent, focus ? 0xffffffff : 0x00000000, focus ? 3 : 0));
                v.setScaleX(focus ? 1.04f : 1f);
                v.setScaleY(focus ? 1.06f : 1f);
                // Focus also changes the visible action cue.
                if (!root.opening) {
                    root.cta.setText(focus ? "\u25b6  OK \u00b7 Ver ficha"
                        : "\u25b6  Ver ficha");
                }
                // On losing focus rotation is rescheduled and, unless a detail is opening, the
                // index is clamped and redisplayed, e.g. index 7 with 5 items shows item 4.
                if (!focus) {
                    root.schedule();
                    if (!root.opening && !root.items.isEmpty()) {
                        root.display(Math.max(0, Math.min(
                            root.index, root.items.size() - 1)));
                    }
                }
            }
        });
        root.cta.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true; // one terminal stop, no lateral route
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Only the first ACTION_DOWN moves focus; key-ups and auto-repeats are
                    // consumed so a held key does not run past the target.
                    if (event.getAction() != KeyEvent.ACTION_DOWN
                            || event.getRepeatCount() != 0) return true;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Returns what focusSelected reports, so when it returns false the key is
                        // not consumed here.
                        return TopNav43.focusSelected(root.activity);
                    }
                    View rail = root.home.findViewById(
                        Home43.id(root.activity, "ott43_live"));
                    return rail != null && rail.requestFocus();
                }
                return false;
            }
        });
        // Rails and filters below move focus up to the button.
        for (String id : new String[] {
            "ott43_live", "ott43_cinema", "ott43_favorites"
        }) {
            View rail = root.home.findViewById(Home43.id(root.activity, id));
            if (rail != null) rail.setNextFocusUpId(BUTTON);
        }
        for (int id : new int[] {
            HomeCards96.GUIDE, HomeCards96.RESUME
        }) {
            View filter = root.home.findViewById(id);
            if (filter != null) filter.setNextFocusUpId(BUTTON);
        }
    }

    /**
     * The button is preferred only while shown and enabled, which first holds after shown() has
     * run; the live-rail fallback may itself be null.
     */
    public static View entry(Activity activity) {
        View button = activity.findViewById(BUTTON);
        if (button != null && button.isShown() && button.isEnabled()) return button;
        return activity.findViewById(Home43.id(activity, "ott43_live"));
    }

    /**
     * The tag carries the slide for current(); optString gives an empty title when the field is
     * missing.
     */
    public static void shown(HomeCarouselTrial root, JSONObject item) {
        root.cta.setTag(item);
        root.cta.setEnabled(true);
        root.cta.setVisibility(View.VISIBLE);
        root.cta.setContentDescription(item.optString("title") + ". Ver ficha.");
    }

    /**
     * Null while the button is hidden or disabled or its tag is not a JSONObject.
     */
    public static JSONObject current(HomeCarouselTrial root) {
        Object tag = root.cta.getTag();
        return root.cta.getVisibility() == View.VISIBLE && root.cta.isEnabled()
            && tag instanceof JSONObject ? (JSONObject) tag : null;
    }

    /**
     * True while the button has focus or a detail is opening.
     */
    public static boolean hold(HomeCarouselTrial root) {
        return root.cta.hasFocus() || root.opening;
    }
}
