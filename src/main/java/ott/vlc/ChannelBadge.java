/*
 * Draws a placeholder channel card on a 240 by 160 design grid, scaled to whatever bounds it is
 * given: a dark rounded card, a colored border, a category caption, the channel label shrunk or
 * cut to fit, and a small accent bar. The category and the accent color both come from keyword
 * matching on the label.
 */
package ott.vlc;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public final class ChannelBadge extends Drawable {
    private final String title, kind;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public ChannelBadge(String raw) {
        title = label(raw); kind = kind(raw);
        // Each category gets its own accent; anything else gets the dark fallback color.
        color = kind.equals("DEPORTE") ? 0xffaf8b5c : kind.equals("CINE / SERIES") ? 0xffe7bd69 :
            kind.equals("INFANTIL") ? 0xffefab32 : kind.equals("NOTICIAS") ? 0xffde596c : 0xff443722;
    }
    static String label(String raw) {
        // A leading channel number such as "12. " or "7:" is stripped, and a null or blank name
        // becomes "TV"; for example " 5: Cine Uno " becomes "Cine Uno".
        String label = raw == null ? "" : raw.trim().replaceFirst("^\\d+\\s*[.:]\\s*", "");
        return label.isEmpty() ? "TV" : label;
    }
    static String kind(String raw) {
        String value = label(raw).toLowerCase(Locale.ROOT);
        // Checks run in this order, so a name that fits several lists takes the first match; for
        // example "sport news" becomes DEPORTE.
        if (value.matches(".*(deport|sport|dazn|liga|futbol|fútbol|tennis|tenis|golf|formula|fórmula|motor|moto|champion|eurosport).*")) return "DEPORTE";
        if (value.matches(".*(cine|cinema|film|serie|amc|hollywood|tcm|axn|syfy|hbo).*")) return "CINE / SERIES";
        if (value.matches(".*(disney|nick|clan|baby|kids|infantil|cartoon|boing).*")) return "INFANTIL";
        if (value.matches(".*(news|noticia|24h|cnn|euronews|bbc).*")) return "NOTICIAS";
        return "TV";
    }
    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Empty bounds draw nothing.
        if (b.width() < 1 || b.height() < 1) return;
        // All coordinates below are in design units; the scale maps them onto the bounds, and
        // restoreToCount undoes the transform.
        int save = canvas.save(); canvas.translate(b.left, b.top); canvas.scale(b.width() / 240f, b.height() / 160f);
        paint.setColor(0xff181818); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(new RectF(2, 2, 238, 158), 20, 20, paint);
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); canvas.drawRoundRect(new RectF(3, 3, 237, 157), 20, 20, paint);
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18); canvas.drawText(kind, 120, 36, paint);
        paint.setColor(0xffffffff); paint.setTextSize(29);
        // The title size shrinks one unit at a time from 29, while the text is wider than 210
        // units, but not below 13.
        String show = title; while (paint.measureText(show) > 210 && paint.getTextSize() > 13) paint.setTextSize(paint.getTextSize() - 1);
        // If the title is still too wide at the minimum size, characters are dropped from the end
        // until the text plus an ellipsis fits, keeping at least one character.
        if (paint.measureText(show) > 210) { while (show.length() > 1 && paint.measureText(show + "…") > 210) show = show.substring(0, show.length() - 1); show += "…"; }
        canvas.drawText(show, 120, 94, paint);
        paint.setColor(color); canvas.drawRoundRect(new RectF(85, 118, 155, 123), 3, 3, paint);
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    /**
     * Translucent, because the rounded corners leave pixels uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 240; } @Override public int getIntrinsicHeight() { return 160; }
}
