/*
 * Shows account information from AccountData190.Info in two forms. One is a modal panel with user,
 * plan and expiry rows and three buttons; the other is a small overlay label in the top-right
 * corner of the home screen. Sizes are scaled from a 1920-pixel-wide reference, and for the label
 * also from a 1080-pixel-high one. The label is found by its tag, created once per root and laid
 * out again when the root changes size. refresh() finds the home root by its own tag and reruns
 * home().
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mdprime.ottgold.R;

public final class AccountUi190 {
    static final String TAG = "ott190_subscription";
    static final int GOLD = 0xFFE7BD69;

    /**
     * Scales a reference pixel value by screen width / 1920, with the factor floored at 0.25 and
     * the result never below 1. For example, on a 1280-wide screen 18 becomes round(18 × 0.667) =
     * 12.
     */
    static int px(Context c, int v) {
        float s = Math.max(.25f,
                c.getResources().getDisplayMetrics().widthPixels / 1920f);
        return Math.max(1, Math.round(v * s));
    }

    /**
     * Dark translucent rounded background with a 2-pixel border in the given colour.
     */
    static GradientDrawable box(int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xEE101314);
        d.setCornerRadius(14f);
        d.setStroke(2, stroke);
        return d;
    }

    /**
     * The size is given in reference pixels and scaled through px(), and the view is made
     * non-focusable.
     */
    static android.widget.TextView text(Activity a, String value,
                                        int size, int color) {
        android.widget.TextView tv = new android.widget.TextView(a);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(a, size));
        tv.setTextColor(color);
        tv.setFocusable(false);
        return tv;
    }

    /**
     * Adds a small grey caption above a larger value; the top and bottom padding separates each
     * pair from the next.
     */
    static void row(Activity a, LinearLayout box, String label, String value) {
        android.widget.TextView l = text(a, label, 23, 0xFFC2C2C2);
        l.setPadding(px(a, 18), px(a, 12), px(a, 18), 0);
        box.addView(l);
        android.widget.TextView v = text(a, value, 32, 0xFFF4F2ED);
        v.setPadding(px(a, 18), 0, px(a, 18), px(a, 12));
        box.addView(v);
    }

    /**
     * Does nothing for a null or finishing activity. It reads a fresh Info on each call. The
     * status is light red when expired, green only for ACTIVA, and gold otherwise, which covers
     * INACTIVA, PENDIENTE and the placeholder.
     */
    public static void show(final Activity a) {
        if (a == null || a.isFinishing()) return;
        final AccountData190.Info i = AccountData190.current();
        final Panels p = new Panels(a, "Mi cuenta", "Estado: " + i.status);
        p.status.setTextColor(i.expired ? 0xFFFFB4AE
                : "ACTIVA".equals(i.status) ? 0xFF90D89A : GOLD);

        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackground(box(GOLD));
        row(a, info, "Usuario", i.user);
        row(a, info, "Paquete contratado", AccountData190.PLAN);
        row(a, info, "Fecha de caducidad", i.expiry);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        p.body.addView(info, new LinearLayout.LayoutParams(-1, -2));

        // Each action dismisses the dialog before navigating. The first button is kept so it can
        // be handed to p.show().
        Button manage = p.add("Gestionar cuenta", new Runnable() {
            public void run() {
                p.dialog.dismiss();
                TopNav43.go(a, R.id.rb_user);
            }
        });
        p.add("Historial", new Runnable() {
            public void run() {
                p.dialog.dismiss();
                TopNav43.go(a, R.id.rb_history);
            }
        });
        p.add("Volver", new Runnable() {
            public void run() {
                p.dialog.dismiss();
            }
        });
        p.show(manage);
    }

    /**
     * Acts only when the decor view contains a view tagged as the home root.
     */
    public static void refresh(Activity a) {
        if (a == null || a.isFinishing()) return;
        View decor = a.getWindow().getDecorView();
        View home = decor.findViewWithTag("ott43_home");
        if (home != null) home(home);
    }

    /**
     * Handles only FrameLayout roots. An existing tagged TextView is reused, so repeated calls
     * update a single label. The label is added top-right, and the size listener is registered,
     * only when the label is first created.
     */
    public static void home(final View root) {
        if (!(root instanceof FrameLayout)) return;
        final FrameLayout f = (FrameLayout) root;
        View old = f.findViewWithTag(TAG);
        android.widget.TextView label = old instanceof android.widget.TextView
                ? (android.widget.TextView) old
                : new android.widget.TextView(root.getContext());
        if (!(old instanceof android.widget.TextView)) {
            label.setTag(TAG);
            label.setFocusable(false);
            label.setClickable(false);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            label.setPadding(px(root.getContext(), 18),
                    px(root.getContext(), 10), px(root.getContext(), 18),
                    px(root.getContext(), 10));
            label.setMaxLines(2);
            f.addView(label, new FrameLayout.LayoutParams(-2, -2,
                    Gravity.TOP | Gravity.RIGHT));
            // Runs layout again only when the root's width or height actually changed; relayouts
            // at the same size are ignored.
            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int ol, int ot, int or, int ob) {
                    if (right - left != or - ol || bottom - top != ob - ot) {
                        layout(f);
                    }
                }
            });
        }
        AccountData190.Info i = AccountData190.current();
        label.setText("Paquete: " + AccountData190.PLAN + "\n"
                + i.reminder);
        label.setTextColor(i.expired ? 0xFFFFB4AE : GOLD);
        label.setBackground(box(i.expired ? 0xFFB95149 : GOLD));
        label.setContentDescription("Paquete " + AccountData190.PLAN
                + ". " + i.reminder);
        // Hidden for the placeholder Info, whose valid flag is false.
        label.setVisibility(i.valid ? View.VISIBLE : View.GONE);
        // Raised above the frame's current children.
        label.bringToFront();
        layout(f);
    }

    /**
     * Uses the frame's size, or the screen size while the frame still reports 0. Horizontal values
     * scale by width/1920 and vertical ones by height/1080. For example, 1280×720 gives factors of
     * 0.667, so the width is 427, right margin 40, top margin 100, height 75 and text 18.67
     * pixels.
     */
    static void layout(FrameLayout f) {
        View v = f.findViewWithTag(TAG);
        if (!(v instanceof android.widget.TextView)) return;
        int w = f.getWidth() > 0 ? f.getWidth()
                : f.getResources().getDisplayMetrics().widthPixels;
        int h = f.getHeight() > 0 ? f.getHeight()
                : f.getResources().getDisplayMetrics().heightPixels;
        float sx = w / 1920f;
        float sy = h / 1080f;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                v.getLayoutParams();
        int width = Math.round(640 * sx);
        int right = Math.round(60 * sx);
        int top = Math.round(150 * sy);
        // setLayoutParams requests a new layout, so it runs only when the width or either margin
        // differs; height is not compared and changes only together with them.
        if (lp.width != width || lp.rightMargin != right
                || lp.topMargin != top) {
            lp.width = width;
            lp.height = Math.round(112 * sy);
            lp.rightMargin = right;
            lp.topMargin = top;
            v.setLayoutParams(lp);
        }
        ((android.widget.TextView) v).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                Math.max(14f, 28f * Math.min(sx, sy)));
    }
}
