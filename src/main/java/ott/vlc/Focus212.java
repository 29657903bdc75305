/*
 * Gives TV tiles a focus effect and makes their rows leave room for it. apply() puts a Glow on a
 * FrameLayout's foreground, animates the tile to SCALE, lifts it, scrolls an enlarged area into
 * view and tells a parent Row which child is selected. Row draws that child last, over a halo, so
 * the enlarged tile covers its neighbours. finish() walks a view tree, sets up each Row once by
 * padding it and fixing heights, and routes each focusable FrameLayout's focus changes to apply().
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Focus effect for TV tiles: a focused tile scales up with a glow, and rows pad themselves so the scaled tile fits. */
public final class Focus212 {
    /**
     * A scale of 1.2 pushes each edge out by 10% of the tile's size; the 0.13 factors below cover
     * that growth plus room for the glow.
     */
    public static final float SCALE = 1.2f;
    static float dp(Context c, float v){ return v * c.getResources().getDisplayMetrics().density; }

    public static final class Glow extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rr = new RectF();
        boolean focused;
        final float d;

        public Glow(Context c){ d = c.getResources().getDisplayMetrics().density; }

        @Override public void draw(Canvas c){
            if (!focused) return;
            Rect b = getBounds();
            float inset = d * 2.8f; rr.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            p.setStyle(Paint.Style.STROKE); p.setShader(null);
            int[] widths = {22, 16, 11, 7}; int[] colors = {0x15FFD45B, 0x28FFC84A, 0x4AFFCA4B,
                    0x91FFD970};
            // Wide, faint strokes go down first and narrower ones over them, giving a soft edge
            // before the solid ring on the next line.
            for (int i = 0; i < widths.length; i++) { p.setColor(colors[i]); p.setStrokeWidth(widths[i] * d); c.drawRoundRect(rr, d * 10f, d * 10f, p); }
            p.setColor(0xFFFFD35E); p.setStrokeWidth(d * 3.3f); c.drawRoundRect(rr, d * 10f, d * 10f, p);
            rr.inset(d * 2f, d * 2f); p.setColor(0xFFFFF1C2); p.setStrokeWidth(d * .9f); c.drawRoundRect(rr, d * 8f, d * 8f, p);
        }
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){} @Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Can be called repeatedly: a Glow is added only when the foreground isn't one already, and
     * FILL gravity stretches it over the whole tile.
     */
    public static void prepare(FrameLayout t){
        if (!(t.getForeground() instanceof Glow)) { t.setForeground(new Glow(t.getContext())); t.setForegroundGravity(Gravity.FILL); }
        if (Build.VERSION.SDK_INT >= 21) t.setClipToOutline(true);
        t.setClipChildren(false); t.setClipToPadding(false);
    }

    public static final class Row extends LinearLayout {
        final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF hr = new RectF();
        View selected; boolean prepared;
        /**
         * The custom drawing order lets the selected tile be painted last, and clipping is off so
         * scaled tiles and halos can spill into the padding.
         */
        public Row(Context c){ super(c); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); setClipChildren(false); setClipToPadding(false); setChildrenDrawingOrderEnabled(true); }

        @Override protected int getChildDrawingOrder(int count, int i){
            int s = selected == null ? -1 : indexOfChild(selected);
            // Moves the selected index to the last slot and shifts later children back by one;
            // with count 4 and s 1, slots 0 to 3 draw children 0, 2, 3, 1. Without a valid
            // selection the order is unchanged.
            if (s < 0 || s >= count) return i; if (i == count - 1) return s; return i >= s ? i + 1 : i;
        }

        @Override protected boolean drawChild(Canvas c, View child, long time){
            if (child == selected) {
                // The halo is drawn in the child's centred, scaled space and before the child
                // itself, so it follows the running scale animation and lies under the tile.
                int save = c.save(); c.translate(child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f); c.scale(child.getScaleX(), child.getScaleY());
                hr.set(-child.getWidth() / 2f, -child.getHeight() / 2f, child.getWidth() / 2f, child.getHeight() / 2f);
                halo.setStyle(Paint.Style.STROKE); float d = getResources().getDisplayMetrics().density;
                int[] widths = {26, 18, 10}; int[] colors = {0x15FFCB4B, 0x2CFFCD54, 0x65FFDA71};
                for (int i = 0; i < widths.length; i++) { halo.setStrokeWidth(widths[i] * d); halo.setColor(colors[i]); c.drawRoundRect(hr, 10f * d, 10f * d, halo); }
                c.restoreToCount(save);
            }
            return super.drawChild(c, child, time);
        }
        /**
         * An unfocus clears the selection only if that view is still selected, so a late unfocus
         * cannot undo a newer selection.
         */
        void selected(View v, boolean on){ if (on) selected = v; else if (selected == v) selected = null; invalidate(); }
    }

    @SuppressWarnings("deprecation")
    public static void apply(FrameLayout t, boolean focused){
        prepare(t);
        Glow g = (Glow)t.getForeground(); g.focused = focused; g.invalidateSelf();
        if (t.getParent() instanceof Row) ((Row)t.getParent()).selected(t, focused);
        // Cancelling first means the new animation starts from the tile's current scale.
        t.animate().cancel();
        if (Build.VERSION.SDK_INT >= 21) t.setTranslationZ(focused ? dp(t.getContext(),12f) : 0f);
        t.animate().scaleX(focused ? SCALE : 1f).scaleY(focused ? SCALE : 1f)
                .setDuration(focused ? 190 : 150).setInterpolator(focused ? new OvershootInterpolator(.65f) : new DecelerateInterpolator()).start();
        if (focused) {
            // The requested area is the tile plus the same margin finish gives rows, so the grown
            // tile and its glow are scrolled into view; here the int cast truncates, where finish
            // rounds up.
            int px = (int)(t.getWidth() * 0.13f + dp(t.getContext(),18f));
            int py = (int)(t.getHeight() * 0.13f + dp(t.getContext(),18f));
            t.requestRectangleOnScreen(new Rect(-px, -py, t.getWidth() + px, t.getHeight() + py), false);
        }
    }

    @SuppressWarnings("deprecation")
    public static void finish(final ViewGroup group){
        if (group instanceof Row) {
            // The prepared flag limits this to one pass per Row; an empty row returns unmarked, so
            // a later call can still set it up.
            final Row y = (Row)group; if (y.prepared || y.getChildCount() == 0) return; y.prepared = true;
            View first = y.getChildAt(0); int w = first.getLayoutParams() != null && first.getLayoutParams().width > 0 ? first.getLayoutParams().width : first.getWidth();
            final ViewGroup host = y.getParent() instanceof ViewGroup ? (ViewGroup)y.getParent() : null; ViewGroup.LayoutParams hp = host == null ? null : host.getLayoutParams();
            // Height comes from the first child's fixed height, then the host's fixed height, then
            // the measured height.
            int h = first.getLayoutParams() != null && first.getLayoutParams().height > 0 ? first.getLayoutParams().height : (hp != null && hp.height > 0 ? hp.height : first.getHeight());
            int px = (int)Math.ceil(w * 0.13f + dp(group.getContext(),18f));
            // With h 150 at density 2, py is ceil(19.5 + 36) = 56.
            int py = (int)Math.ceil(h * 0.13f + dp(group.getContext(),18f));
            y.setPadding(px, py, px, py);
            // Children whose height is MATCH_PARENT or WRAP_CONTENT take h. The new listener calls
            // any existing one before apply, and a tile that already holds focus gets its effect
            // at once.
            for (int i = 0; i < y.getChildCount(); i++) { final View v = y.getChildAt(i); ViewGroup.LayoutParams lp = v.getLayoutParams(); if (lp.height < 0 && h > 0) { lp.height = h; v.setLayoutParams(lp); } if (v instanceof FrameLayout && v.isFocusable()) { final View.OnFocusChangeListener old = v.getOnFocusChangeListener(); v.setOnFocusChangeListener(new View.OnFocusChangeListener(){ @Override public void onFocusChange(View n, boolean on){ if (old != null) old.onFocusChange(n, on); apply((FrameLayout)n, on); } }); if (v.hasFocus()) apply((FrameLayout)v, true); } }
            if (host != null) {
                host.setClipChildren(false); host.setClipToPadding(false); ViewGroup.LayoutParams mp = y.getLayoutParams();
                // A MATCH_PARENT row becomes WRAP_CONTENT so its padded content sets its size; a
                // fixed-height host grows to h + 2 * py, 262 in the example above.
                if (mp != null && mp.height == ViewGroup.LayoutParams.MATCH_PARENT) { mp.height = ViewGroup.LayoutParams.WRAP_CONTENT; y.setLayoutParams(mp); }
                if (hp != null && hp.height > 0 && h > 0) { hp.height = h + py * 2; host.setLayoutParams(hp); }
            }
            return;
        }
        // Only non-Row groups are searched further; the walk never descends into a Row's children.
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i) instanceof ViewGroup) finish((ViewGroup)group.getChildAt(i));
    }
}
