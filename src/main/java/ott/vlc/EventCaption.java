package ott.vlc;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Event art frame with its caption band laid over the bottom edge. */
public final class EventCaption {
    static final String ART = "ott_event_caption_art";
    static final String CAPTION = "ott_event_caption";

    private EventCaption() {}

    /** The frame's inner art layer, created once at the bottom of the frame. */
    public static FrameLayout artwork(FrameLayout frame) {
        View existing = frame.findViewWithTag(ART);
        if (existing instanceof FrameLayout) return (FrameLayout) existing;
        FrameLayout art = new FrameLayout(frame.getContext());
        art.setTag(ART);
        frame.addView(art, 0, new FrameLayout.LayoutParams(-1, -1));
        return art;
    }

    /**
     * Replaces any earlier caption with the card label (EventCaptionText) in gold on a dark fade.
     * Sizes are 1920x1080 design units, larger on the hero.
     */
    public static void attach(FrameLayout frame, JSONObject row, boolean hero, int gold) {
        View old = frame.findViewWithTag(CAPTION);
        if (old != null) frame.removeView(old);
        String label = EventCaptionText.label(row);
        if (label.isEmpty()) return;
        Context context = frame.getContext();
        TextView caption = new TextView(context);
        caption.setTag(CAPTION);
        caption.setText(label);
        caption.setTextColor(gold);
        caption.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(context, hero ? 26 : 20));
        caption.setMaxLines(hero ? 1 : 2);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setGravity(Gravity.BOTTOM | Gravity.START);
        caption.setPadding(px(context, 14), px(context, 24), px(context, 14), px(context, 10));
        caption.setFocusable(false);
        caption.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x00090b0c, 0xcc090b0c}));
        frame.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    static int px(Context context, float value) {
        float scale = Math.min(context.getResources().getDisplayMetrics().widthPixels / 1920f,
                context.getResources().getDisplayMetrics().heightPixels / 1080f);
        return Math.max(1, Math.round(value * scale));
    }
}
