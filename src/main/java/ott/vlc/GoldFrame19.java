/*
 * Drawable that outlines its bounds as a rounded rectangle with radius 14, inset 2 px. Whether it
 * is focused is fixed at construction: focused draws three stacked gold strokes 14, 8 and then 4
 * px wide for a glow, and unfocused draws one 1.5 px line.
 */
package ott.vlc;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Drawn gold focus frame with rounded corners. */
final class GoldFrame19 extends Drawable {
    private final boolean focused;
    private final Paint paint;

    GoldFrame19(boolean focused) {
        this.focused = focused;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds draw nothing.
        if (bounds.isEmpty()) return;
        RectF r = new RectF(bounds);
        float radius = 14f;
        r.inset(2f, 2f);
        if (focused) {
            paint.setColor(0x55FFCE3D);
            paint.setStrokeWidth(14f);
            // The widest, faintest stroke goes first so narrower, more opaque strokes paint over
            // it; the last one is drawn after the branch.
            canvas.drawRoundRect(r, radius, radius, paint);
            paint.setColor(0x99FFCE3D);
            paint.setStrokeWidth(8f);
            canvas.drawRoundRect(r, radius, radius, paint);
            paint.setColor(0xFFFFD440);
            paint.setStrokeWidth(4f);
        } else {
            paint.setColor(0xFFBFA66F);
            paint.setStrokeWidth(1.5f);
        }
        canvas.drawRoundRect(r, radius, radius, paint);
    }

    @Override public void setAlpha(int alpha) { invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
