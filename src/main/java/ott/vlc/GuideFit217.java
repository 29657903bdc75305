/*
 * Keeps a guide grid pinned at the top of a vertical container and shrinks its controls instead of
 * letting them scroll. Scroll forces programmatic scrolls to the origin, reports touches it
 * receives as unconsumed and refuses requests to bring a child on screen. While measuring, it runs
 * fit on a lone LinearLayout child and measures again. compact rescales padding, fixed heights,
 * vertical margins and text from snapshots kept in Original, so repeated calls with new factors
 * never compound.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.WeakHashMap;

/** Keeps the guide grid in place and scales existing controls instead of panning. */
public final class GuideFit217 {

    /** Non-scrolling root that holds the guide grid. */
    public static final class Scroll extends ScrollView {
        /**
         * Snapshots keyed by view; weak keys let discarded views be collected without clearing the
         * map.
         */
        final WeakHashMap<View, Original> originals = new WeakHashMap<>();
        /**
         * Set while onMeasure is fitting, so a nested measure pass does not start fitting again.
         */
        boolean fitting;

        public Scroll(Context context) {
            super(context);
            setFillViewport(true);
            setVerticalScrollBarEnabled(false);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        @Override
        public void scrollTo(int x, int y) {
            // Every scroll request ends at the origin, so the grid never shifts.
            super.scrollTo(0, 0);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Reporting the event unconsumed keeps drag gestures from scrolling the container.
            return false;
        }

        @Override
        public boolean canScrollVertically(int direction) {
            return super.canScrollVertically(direction);
        }

        @Override
        public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
            // Refusing here stops focus moves from panning the container to reveal a child.
            return false;
        }

        /**
         * Returns the first snapshot taken for the view and never refreshes it, so it reflects the
         * view before any compaction.
         */
        Original original(View view) {
            Original value = originals.get(view);
            if (value == null) {
                value = new Original(view);
                originals.put(view, value);
            }
            return value;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            if (fitting || getChildCount() != 1 || !(getChildAt(0) instanceof LinearLayout)) return;
            fitting = true;
            int available;
            try {
                LinearLayout grid = (LinearLayout) getChildAt(0);
                // Height left inside the padding; nothing is fitted when it or the width is zero
                // or less.
                available = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                if (available > 0 && getMeasuredWidth() > 0) {
                    fit(grid, available);
                    // Measures again so the container picks up any size changes fit made.
                    super.onMeasure(widthSpec, heightSpec);
                }
            } finally {
                fitting = false;
            }
            super.scrollTo(0, 0);
        }

        /** No-op: the grid keeps the size it was measured with. */
        void fit(LinearLayout grid, int available) {
        }

        /**
         * Only LinearLayout children of the hero frame are compacted; the text scale is passed as
         * compact's minimum text factor.
         */
        void compactHeroChildren(FrameLayout hero, float scale, float textScale) {
            for (int index = 0; index < hero.getChildCount(); index++) {
                View child = hero.getChildAt(index);
                if (child instanceof LinearLayout) compact(child, scale, textScale);
            }
        }

        void compact(View view, float scale, float reductionMinimum) {
            Original original = original(view);
            // Horizontal padding is restored while vertical padding scales, so only height
            // shrinks.
            view.setPadding(original.left, Math.round(original.top * scale), original.right,
                    Math.round(original.bottom * scale));
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // Only fixed pixel heights scale; MATCH_PARENT and WRAP_CONTENT are negative and
                // stay as they are. A scaled height never drops below 1 px.
                if (original.height > 0) params.height = Math.max(1, Math.round(original.height * scale));
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    margins.topMargin = Math.round(original.marginTop * scale);
                    margins.bottomMargin = Math.round(original.marginBottom * scale);
                }
                view.setLayoutParams(params);
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Text is floored at 12 px times the minimum factor: original 30 px, scale 0.3 and
                // factor 1 give max(12, 9) = 12 px.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(12f * reductionMinimum,
                        original.textSize * scale));
                // Non-button text is capped at two lines with an end ellipsis so shrunken labels
                // cannot grow taller; buttons keep their line settings.
                if (!(view instanceof Button)) {
                    text.setMaxLines(2);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    compact(group.getChildAt(index), scale, reductionMinimum);
                }
            }
        }
    }

    static final class Original {
        int top, bottom, left, right, height, marginTop, marginBottom;
        float textSize;

        Original(View view) {
            top = view.getPaddingTop();
            bottom = view.getPaddingBottom();
            left = view.getPaddingLeft();
            right = view.getPaddingRight();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A view without layout params records WRAP_CONTENT, which compact leaves unscaled.
            height = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                marginTop = margins.topMargin;
                marginBottom = margins.bottomMargin;
            }
            // getTextSize is in pixels, matching the pixel unit compact uses when setting it back.
            if (view instanceof TextView) textSize = ((TextView) view).getTextSize();
        }
    }
}
