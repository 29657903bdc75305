/*
 * Draws a rounded outline around whichever view holds focus in a window, from a full-size overlay
 * added to the decor view. install() adds the overlay once per window and registers it for global
 * focus and scroll changes, and each of these only triggers a redraw. onDraw then finds the
 * focused view and outlines its visible rectangle. The listeners are removed when the overlay
 * leaves the window.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

public final class FocusHalo extends View implements ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnScrollChangedListener {
    final ViewGroup root;
    final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Rect bounds = new Rect();
    final int[] origin = new int[2];

    FocusHalo(Context c, ViewGroup r){
        // The tag lets install find an existing overlay, and the overlay stays out of focus and
        // accessibility so it never becomes the view it outlines.
        super(c); root = r; setTag("ott99_focus_halo"); setFocusable(false); setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        pen.setColor(0xFFE7BD69); pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(c.getResources().getDisplayMetrics().density * 3f);
    }

    @Override public void onGlobalFocusChanged(View oldView, View newView){ invalidate(); }
    @Override public void onScrollChanged(){ invalidate(); }

    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas); if (!hasWindowFocus()) return;
        // Nothing is drawn without window focus, in touch mode, or when focus rests on the root,
        // on this overlay or on a view with no visible area.
        View f = root.findFocus(); if (f == null || f == root || f == this || f.isInTouchMode() || !f.getGlobalVisibleRect(bounds)) return;
        // The 12 corner radius is in raw pixels, while the stroke width is scaled by density.
        getLocationInWindow(origin); float r = 12f;
        // Window coordinates are turned into this view's coordinates, then shrunk by 2px on each
        // side.
        RectF b = new RectF(bounds.left - origin[0] + 2, bounds.top - origin[1] + 2, bounds.right - origin[0] - 2, bounds.bottom - origin[1] - 2);
        canvas.drawRoundRect(b, r, r, pen);
    }

    /**
     * Removal is skipped once the root's observer is no longer alive.
     */
    @Override protected void onDetachedFromWindow(){ ViewTreeObserver observer = root.getViewTreeObserver(); if (observer.isAlive()) { observer.removeOnGlobalFocusChangeListener(this); observer.removeOnScrollChangedListener(this); } super.onDetachedFromWindow(); }

    /** Lays one halo over the window's views; a window that has one already keeps it. */
    public static void install(Window w){
        if (w == null || !(w.getDecorView() instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) w.getDecorView();
        if (root.findViewWithTag("ott99_focus_halo") != null) return;
        FocusHalo halo = new FocusHalo(w.getContext(), root);
        root.addView(halo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(halo);
        root.getViewTreeObserver().addOnScrollChangedListener(halo);
    }
}
