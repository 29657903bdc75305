package ui;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * AutoLayout-style scaling. Layout sizes are written for a 960x540 dp landscape screen
 * (1920x1080 px at xhdpi, the add-on's design size); the calls rescale a view's own sizes to the
 * real screen, so on a standard TV nothing changes.
 * <p>
 * attrs picks what is scaled: 1 width, 2 height, 4 text size, 8 padding, 16 margins (summed).
 * base picks the screen side the values follow: 1 width, 2 height, 3 width for horizontal
 * values and height for vertical ones. A view without layout params keeps its width, height and
 * margins.
 */
public final class Preconditions {

    /** Layout params of a container that scales its children itself. */
    public interface ScaledParams {
        Scaling scaling();
    }

    /** What was scaled on one view. */
    public static final class Scaling {
        public final List<Attr> attrs = new ArrayList<Attr>();
    }

    /** One scaled value. */
    public static final class Attr {
        final int type;
        final int base;

        Attr(int type, int base) {
            this.type = type;
            this.base = base;
        }

        /** 1 width, 2 height, 4 text size, 8 padding, 16 margins. */
        public int type() {
            return type;
        }

        int size(View view, int value, boolean horizontal) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            int width = Math.max(metrics.widthPixels, metrics.heightPixels);
            int height = Math.min(metrics.widthPixels, metrics.heightPixels);
            boolean byWidth = base == 1 || base != 2 && horizontal;
            float factor = byWidth ? width / (960f * metrics.density) : height / (540f * metrics.density);
            return Math.round(value * factor);
        }

        void apply(View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            switch (type) {
                case 1:
                    if (params != null && params.width > 0) params.width = size(view, params.width, true);
                    break;
                case 2:
                    if (params != null && params.height > 0) params.height = size(view, params.height, false);
                    break;
                case 4:
                    if (view instanceof TextView) {
                        TextView text = (TextView) view;
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size(view, Math.round(text.getTextSize()), false));
                    }
                    break;
                case 8:
                    view.setPadding(size(view, view.getPaddingLeft(), true), size(view, view.getPaddingTop(), false),
                            size(view, view.getPaddingRight(), true), size(view, view.getPaddingBottom(), false));
                    break;
                case 16:
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                        margins.setMargins(size(view, margins.leftMargin, true), size(view, margins.topMargin, false),
                                size(view, margins.rightMargin, true), size(view, margins.bottomMargin, false));
                    }
                    break;
            }
        }
    }

    public static void apply(View view, int attrs, int base) {
        if (view == null) return;
        Scaling scaling = new Scaling();
        for (int type = 1; type <= 16; type <<= 1) {
            if ((attrs & type) != 0) scaling.attrs.add(new Attr(type, base));
        }
        for (Attr attr : scaling.attrs) attr.apply(view);
        if (view.getLayoutParams() != null) view.setLayoutParams(view.getLayoutParams());
    }

    public static void applyScale(View view, int attrs, int base) {
        apply(view, attrs, base);
    }

    public static void applyPadding(View view, int attrs, int base) {
        apply(view, attrs, base);
    }
}
