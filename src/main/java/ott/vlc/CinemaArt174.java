/*
 * ImageView that paints a dark base colour, then a 12×12 downscale of its drawable stretched to
 * the whole view as a soft tint, and then the image itself, fitted to the centre. The hero variant
 * uses a different base colour and a stronger tint. The tint is built when a drawable is set or
 * the view is attached, and dropped on detach or when the drawable is replaced.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class CinemaArt174 extends ImageView {
    private final boolean hero;

    private Bitmap wash;

    private final Paint washPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private final RectF area = new RectF();

    public CinemaArt174(final Context context, final boolean hero) {
        super(context);
        this.hero = hero;
        setScaleType(ScaleType.FIT_CENTER);
        washPaint.setAlpha(hero ? 180 : 115);
    }

    @Override
    public void setImageDrawable(Drawable nextDrawable) {
        clearWash();
        super.setImageDrawable(nextDrawable);
        // washPaint is null only while this runs from the superclass constructor, before field
        // initializers; the tint is then built in onAttachedToWindow.
        if (washPaint != null) {
            prepareWash();
        }
    }

    private void clearWash() {
        wash = null;
    }

    private void prepareWash() {
        final Drawable graphic = getDrawable();

        // Drawables without an intrinsic size, which report -1, cannot be scaled down, so they get
        // no tint.
        if (graphic == null || wash != null
            || graphic.getIntrinsicWidth() <= 0
            || graphic.getIntrinsicHeight() <= 0) {
            return;
        }

        // Drawing at 12×12 changes the bounds ImageView set for display, so the old bounds are
        // restored on every path.
        final Rect saved = new Rect(graphic.getBounds());

        Bitmap small = null;
        try {
            small = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
            
            final Canvas canvas = new Canvas(small);
            
            // Opaque base colour, so transparent areas of the drawable do not leave holes in the
            // tint.
            canvas.drawColor(0xff15191d);

            graphic.setBounds(0, 0, 12, 12);
            graphic.draw(canvas);
            wash = small;
        } catch (final RuntimeException measurementFailure) {
            
            // A drawing failure simply leaves the view without a tint.
            graphic.setBounds(saved);
            if (small != null) small.recycle();
            return;
        } catch (final Throwable failure) {
            // Other throwables, such as OutOfMemoryError, are rethrown once the bounds are
            // restored.
            graphic.setBounds(saved);
            if (small != null) small.recycle();
            throw failure;
        }
        graphic.setBounds(saved);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        canvas.drawColor(hero ? 0xff131a20 : 0xff14181c);

        if (wash != null && !wash.isRecycled()) {
            area.set(0f, 0f, getWidth(), getHeight());
            // The filtering paint smooths the 12 px bitmap as it is stretched, so it appears as a
            // blur behind the image.
            canvas.drawBitmap(wash, null, area, washPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        prepareWash();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearWash();
        super.onDetachedFromWindow();
    }
}
