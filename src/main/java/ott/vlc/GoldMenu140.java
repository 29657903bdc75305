/*
 * Paints top-bar menu TextViews with a gold gradient when they are active and a dark one
 * otherwise. A view is active when it matches the tag of the modal that watch() registered for its
 * activity while that dialog is showing; otherwise TopNav43.isActive decides. painted remembers
 * each view's last state, so the background is replaced only when the state changes or something
 * else has replaced it. background() sizes corners and strokes by screen width.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

/** Dark text with a soft-gold focus state for top-bar menu items. */
public final class GoldMenu140 {
    static final int WHITE = 0xFFF4F2ED;
    static final int DARK = 0xFF0B0D0E;
    static final int GOLD = 0xFFE7BD69;
    /**
     * Both maps hold weak keys, so views and activities are not kept alive by them.
     */
    static final WeakHashMap<View, Boolean> painted = new WeakHashMap<View, Boolean>();
    static final WeakHashMap<Activity, Modal> modals = new WeakHashMap<Activity, Modal>();
    static final class Modal { final WeakReference<Dialog> dialog; final String tag; Modal(Dialog d, String t) { dialog = new WeakReference<Dialog>(d); tag = t; } }

    static GradientDrawable background(boolean active, boolean focused, boolean pressed) {
        // Scale is screen width over 1920, never below 0.25. For example, 1280 px gives 0.667, a
        // corner radius of about 9.3 and a focused stroke of round(2.0) = 2 px; the stroke is
        // never thinner than 1.
        float scale = Math.max(0.25f, Resources.getSystem().getDisplayMetrics().widthPixels / 1920f);
        boolean bright = active || pressed;
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            bright ? 0xFFF2D085 : 0xFF222425, bright ? 0xFFB58A45 : 0xFF121415});
        d.setCornerRadius(14f * scale);
        d.setStroke(Math.max(1, Math.round((focused ? 3f : 1f) * scale)), focused ? 0xFFFFDF91 : bright ? GOLD : 0xFF555654);
        return d;
    }
    /**
     * State order matters, because StateListDrawable uses the first matching entry; the empty
     * state set is the default and must come last.
     */
    static void fill(StateListDrawable d, boolean active) {
        d.addState(new int[] {android.R.attr.state_pressed}, background(active, true, true));
        d.addState(new int[] {android.R.attr.state_focused}, background(active, true, false));
        d.addState(new int[0], background(active, false, false));
    }

    /**
     * Looks only at fields declared on the runtime class itself, not its superclasses; returns
     * null on any failure.
     */
    static Object field(Object o, String name) {
        try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o); }
        catch (Exception e) { return null; }
    }
    /** Registers the owner's dialog as the modal for its activity and repaints the top bar. */
    public static void watch(Object owner, String active) {
        // Falls back to the fields "context" and "d" when "activity" or "dialog" is absent;
        // nothing happens unless both an Activity and a Dialog are found.
        Object contextObject = field(owner, "activity"); if (contextObject == null) contextObject = field(owner, "context");
        Object dialogObject = field(owner, "dialog"); if (dialogObject == null) dialogObject = field(owner, "d");
        if (!(contextObject instanceof Activity) || !(dialogObject instanceof Dialog)) return;
        Activity a = (Activity) contextObject;
        modals.put(a, new Modal((Dialog) dialogObject, active));
        ViewGroup row = TopNav43.bar(a); if (row == null) return;
        for (int i = 0; i < row.getChildCount(); i++) refresh(row.getChildAt(i));
    }
    /**
     * A cleared or dismissed modal dialog is dropped, and the decision falls back to
     * TopNav43.isActive.
     */
    static boolean active(Activity a, View v) {
        Modal modal = modals.get(a);
        if (modal != null) {
            Dialog dialog = modal.dialog.get();
            if (dialog != null && dialog.isShowing()) return modal.tag.equals(v.getTag());
            modals.remove(a);
        }
        return TopNav43.isActive(a, v);
    }
    /** Apply the gold highlight to a top-bar menu child. */
    public static void refresh(View v) {
        // Skips non-focusable views, views that are not direct children of the bar, and the view
        // tagged "ott43_search".
        if (!(v instanceof TextView) || !v.isFocusable()) return;
        Activity a = Home43.activity(v.getContext());
        if (a == null || v.getParent() != TopNav43.bar(a) || "ott43_search".equals(v.getTag())) return;
        boolean active = active(a, v);
        Boolean old = painted.get(v);
        // Also repaints when the background is no longer a Nav139, and cancels any animation and
        // resets alpha before doing so.
        if (old == null || old != active || !(v.getBackground() instanceof Nav139)) {
            v.animate().cancel(); v.setAlpha(1f); v.setBackground(new Nav139(active)); painted.put(v, active);
        }
        ((TextView) v).setTextColor(new ColorStateList(new int[][] {
            new int[] {android.R.attr.state_pressed},
            new int[] {android.R.attr.state_focused},
            new int[0]
        }, new int[] {DARK, active ? DARK : WHITE, active ? DARK : WHITE}));
    }
}
