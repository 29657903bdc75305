/*
 * Spins an arc over a full faint ring, redrawing about every 32 ms only while attached and
 * visible. The attach, detach and visibility callbacks all go through update(), which starts the
 * self-reposting run() loop once and stops it by clearing running and removing the queued
 * callback. onDraw takes the arc angle from the uptime clock, so the spin speed doesn't depend on
 * frame timing.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class LoadingRing176 extends View implements Runnable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean attached, running;

    public LoadingRing176(Context c) {
        super(c);
        setFocusable(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void update() {
        boolean shown = attached && isShown() && getWindowVisibility() == VISIBLE;
        // The running check stops repeated visibility callbacks from posting a second loop.
        if (shown && !running) {
            running = true;
            post(this);
        } else if (!shown) {
            running = false;
            removeCallbacks(this);
        }
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; update(); }
    @Override protected void onDetachedFromWindow() { attached = false; running = false; removeCallbacks(this); super.onDetachedFromWindow(); }
    @Override protected void onVisibilityChanged(View changed, int visibility) { super.onVisibilityChanged(changed, visibility); update(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); update(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, at least 2 px: a 48 px view gets 4 px,
        // inset by 4.8 px so the round caps stay inside.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
        float pad = stroke * 1.2f;
        paint.setStrokeWidth(stroke);
        oval.set(pad, pad, getWidth() - pad, getHeight() - pad);
        paint.setColor(0x35E7BD69);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFFE7BD69);
        // One turn per second, starting at the top: 250 ms past the second gives 250 * 0.36 - 90 =
        // 0, the three o'clock position.
        float angle = (SystemClock.uptimeMillis() % 1000L) * 0.36f - 90f;
        canvas.drawArc(oval, angle, 255, false, paint);
    }

    @Override public void run() {
        if (!running) return;
        invalidate();
        postDelayed(this, 32);
    }
}
