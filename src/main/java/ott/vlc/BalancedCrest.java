/*
 * An ImageView that crops a bitmap to its visible pixels (alpha above 16) and draws that region at
 * the size and offset CrestGeometry.fit computes from the cropped size and an alpha-weighted area.
 * The pixel scan is cached per bitmap instance; non-bitmap drawables use the default drawing.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class BalancedCrest extends ImageView {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Bitmap measured;
    private Rect visible;
    private float area;
    public BalancedCrest(Context context) {
        super(context);
    }
    @Override protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable(); if (!(drawable instanceof BitmapDrawable)) { super.onDraw(canvas); return; }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap(); if (bitmap == null) return;
        // Measure the opaque bounds and weighted alpha area once per bitmap.
        if (bitmap != measured) { measured = bitmap; int width = bitmap.getWidth(), height = bitmap.getHeight(); int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height); int left = width, top = height, right = -1, bottom = -1; area = 0f;
            // The top byte is alpha; alpha 255 adds 1 to area and alpha 128 about 0.5.
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) { int alpha = pixels[y * width + x] >>> 24; if (alpha > 16) { left = Math.min(left, x); top = Math.min(top, y); right = Math.max(right, x); bottom = Math.max(bottom, y); area += alpha / 255f; } }
            // With no pixel above the threshold right stays -1, below left, so nothing is drawn;
            // otherwise the edges are exclusive, e.g. columns 3 to 10 give width 8.
            visible = right < left ? null : new Rect(left, top, right + 1, bottom + 1); }
        if (visible == null) return;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight(), contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float[] box = CrestGeometry.fit(visible.width(), visible.height(), area, contentWidth, contentHeight);
        float left = getPaddingLeft() + box[0], top = getPaddingTop() + box[1];
        // box holds x, y, width and height inside the padded area, and the source rect drops the
        // transparent margin.
        canvas.drawBitmap(bitmap, visible, new RectF(left, top, left + box[2], top + box[3]), paint);
    }
}
