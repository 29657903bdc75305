/*
 * Sizes the tagged home background to fill everything below a top band.
 */
package ott.vlc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class HomeArt {
    /**
     * Skips when no view has the tag or a size is below 1; height 720 gives a top margin of 80.
     */
    public static void size(ViewGroup root, int width, int height) {
        View view = root.findViewWithTag("ott74_home_art");
        if (view == null || width < 1 || height < 1) return;
        // Keeps the top 120 of 1080 design pixels free.
        float top = height * 120f / 1080f;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height - Math.round(top));
        params.topMargin = Math.round(top);
        view.setLayoutParams(params);
    }
}
