/*
 * Draws a self-animated loading indicator: a gold arc spinning above two lines of text, redrawn
 * every frame. `news` adds it to an empty news page body once, tagged so it is not added twice.
 * `failed` records a load failure, hides the given view and warns the user only if that view was
 * visible.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public final class LoadingNotice133 extends ProgressBar {
  private Paint ink;
  private RectF ring;
  public LoadingNotice133(Context context) { this(context, null); }
  public LoadingNotice133(Context context, AttributeSet attributes) {
    super(context, attributes);
    ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    ink.setTextAlign(Paint.Align.CENTER);
    ring = new RectF();
    setFocusable(false);
    setClickable(false);
    setContentDescription("Cargando contenido. Espera un momento.");
  }
  /**
   * The event is recorded even when the view is null. The toast appears only if the view was on
   * screen before it was hidden.
   */
  public static void failed(View view) { Diagnostics134.event("VOD_LOAD_FAIL"); if (view == null) return; boolean wasVisible = view.isShown(); view.setVisibility(View.GONE); if (wasVisible) Toast.makeText(view.getContext(), "No se pudo cargar el contenido. Vuelve a elegir la carpeta para reintentarlo.", Toast.LENGTH_LONG).show(); }
  public static void news(News112.Page page) {
    LinearLayout body = page.body;
    // The indicator is added only to an empty body that does not already contain one.
    if (body.findViewWithTag("ott133_loading") != null || body.getChildCount() != 0) return;
    Context context = page.activity;
    LoadingNotice133 indicator = new LoadingNotice133(context);
    indicator.setTag("ott133_loading");
    indicator.setIndeterminate(true);
    int size = (int)(140f * context.getResources().getDisplayMetrics().density);
    body.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
  }
  @Override protected void onDraw(Canvas canvas) {
    // Drawing is skipped if it runs before the constructor has created the paint.
    Paint p = ink; if (p == null) return;
    float x = getWidth() * 0.5f, h = getHeight();
    float cy = h * 0.25f, r = h * 0.12f;
    ring.set(x - r, cy - r, x + r, cy + r);
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(h * 0.025f); p.setColor(0xFFE7BD69);
    // At 0.3 degrees per millisecond over a 1200 ms cycle, the arc's start angle turns a full 360
    // degrees per cycle.
    canvas.drawArc(ring, (SystemClock.uptimeMillis() % 1200L) * 0.3f, 270f, false, p);
    p.setStyle(Paint.Style.FILL); p.setColor(0xFFF3F0E9);
    p.setTextSize(h * 0.14f); canvas.drawText("Cargando contenido…", x, h * 0.72f, p);
    p.setTextSize(h * 0.11f); canvas.drawText("Espera un momento", x, h * 0.92f, p);
    // Asks for another frame on every draw, which keeps the arc moving without a timer.
    postInvalidateOnAnimation();
  }
}
