/*
 * Draws a stroked magnifier icon, a circle toward the upper left and a round-capped handle toward
 * the lower right, sized from the drawable's bounds. The stroke colour is worked out in draw from
 * the owner view's current focus and pressed state: dark when either is set, light otherwise. The
 * owner is held through a weak reference, so the drawable does not keep the view alive, and with
 * no view left the light colour is used.
 */
package ott.vlc;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/** Search icon: magnifier circle and handle, tinted by the owner view's focus / pressed state. */
public final class SearchIcon190 extends Drawable {
    final WeakReference<View> owner;
    final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    SearchIcon190(View owner) { this.owner = new WeakReference<>(owner); }
    @Override public boolean isStateful() { return true; }
    /**
     * The state array is ignored; redrawing is enough because draw reads focus and pressed state
     * straight from the owner view.
     */
    @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
    @Override public void draw(Canvas canvas) {
        View v = owner.get();
        boolean active = v != null && (v.isFocused() || v.isPressed());
        // setColor also overwrites alpha with the colour's opaque alpha, so the value from
        // setAlpha is saved here and put back after.
        int alpha = pen.getAlpha();
        pen.setColor(active ? 0xFF0B0D0E : 0xFFF4F2ED);
        pen.setAlpha(alpha);
        pen.setStyle(Paint.Style.STROKE);
        float w = getBounds().width(), h = getBounds().height();
        // For example, 36 px wide gives a 2.7 px stroke; below about 27 px wide the 2 px floor
        // applies.
        pen.setStrokeWidth(Math.max(2f, w * 0.075f)); pen.setStrokeCap(Paint.Cap.ROUND);
        // For 36x36 bounds at the origin: cx = 15.48, cy = 14.76, r = 9.
        float cx = getBounds().left + w * 0.43f, cy = getBounds().top + h * 0.41f, r = Math.min(w, h) * 0.25f;
        canvas.drawCircle(cx, cy, r, pen);
        // The handle starts where the lower-right diagonal meets the circle's edge and ends at 83%
        // of the width and 82% of the height.
        canvas.drawLine(cx+r*.7f, cy+r*.7f, getBounds().left+w*.83f, getBounds().top+h*.82f, pen);
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { pen.setColorFilter(colorFilter); }
}
