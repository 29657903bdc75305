/*
 * Builds a dimmed full-screen overlay with a centred card holding a large spinner, a brand line, a
 * bold title and a detail line. Sizes are designed for a 1920x1080 screen and scaled to the real
 * display through px. The overlay starts hidden, so the caller decides when it appears.
 */
package ott.vlc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Full-screen loading overlay with a spinner, brand line and message. */
public final class GuideLoading149 extends FrameLayout {
    /**
     * Ratio to a 1920x1080 design; the smaller axis wins so the layout fits both ways, e.g.
     * 1280x720 gives 0.667.
     */
    final float scale;

    /**
     * Scaled design pixels, never below 1: with scale 0.667, px(30) is 20.
     */
    int px(float value) { return Math.max(1, Math.round(value * scale)); }

    TextView text(Context context, String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        // Sizes are raw pixels from px, so text follows the screen scale rather than the system
        // font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Large indeterminate spinner that cannot take focus and carries its own content description.
     */
    static final class Mark extends ProgressBar {
        Mark(Context context) {
            super(context, null, android.R.attr.progressBarStyleLarge);
            setIndeterminate(true);
            setFocusable(false);
            setContentDescription("Cargando");
            setIndeterminateTintList(ColorStateList.valueOf(0xffe7bd69));
        }
    }

    public GuideLoading149(Context context, String message, String detail) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        scale = Math.min(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f);
        setBackgroundColor(0xd9090b0c);
        // Being clickable lets the overlay take touches so views beneath it do not receive them.
        setClickable(true);
        setFocusable(false);
        // Keeps focus out of the card, so remote-control navigation cannot land inside it.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setContentDescription(message + " " + detail);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(px(40), px(32), px(40), px(36));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xff242219, 0xff101315});
        background.setCornerRadius(px(26));
        background.setStroke(px(1), 0xff8c7447);
        card.setBackground(background);
        // Card width is the smaller of the screen width less 64 scaled pixels and 680 scaled
        // pixels, keeping a margin on narrow screens.
        addView(card, new LayoutParams(Math.min(
                metrics.widthPixels - px(64), px(680)), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        card.addView(new Mark(context), new LinearLayout.LayoutParams(px(164), px(164)));
        TextView brand = text(context, "OTT GOLD", 30, 0xffe7bd69);
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        brand.setPadding(0, px(12), 0, px(24));
        card.addView(brand);
        TextView title = text(context, message, 34, 0xfff4f2ed);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView status = text(context, detail, 25, 0xffc7c8c9);
        status.setPadding(0, px(14), 0, 0);
        card.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
    }
}
