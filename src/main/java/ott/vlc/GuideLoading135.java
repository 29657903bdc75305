/*
 * Shows a loading notice above the guide's scroll area and hides it once data arrives. begin
 * creates the notice once and stores it on the screen, so later calls only make it visible again;
 * hide and delivered only change its visibility.
 */
package ott.vlc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Shows and hides the guide's loading notice. */
public final class GuideLoading135 {

    public static void begin(SportsGuide.Screen screen) {
        if (Sports144.busy(screen, true)) return;
        if (screen.closed) return;
        LoadingNotice133 notice = screen.loadingNotice;
        if (notice == null) {
            notice = new LoadingNotice133(screen.a);
            screen.loadingNotice = notice;
            notice.setIndeterminate(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, screen.dp(140));
            // Inserting at the scroll view's index places the notice directly above it.
            screen.root.addView(notice, screen.root.indexOfChild(screen.scroll), params);
        }
        notice.setVisibility(View.VISIBLE);
    }

    public static void delivered(SportsGuide.Screen screen, boolean entered) {
        // Hides once the caller reports entry or the selected edition holds at least one item.
        if (entered || screen.editions != null
                && screen.editions.optJSONArray(screen.selected) != null
                && screen.editions.optJSONArray(screen.selected).length() > 0) hide(screen);
    }

    public static void hide(SportsGuide.Screen screen) {
        if (Sports144.busy(screen, false)) return;
        if (screen.loadingNotice != null) screen.loadingNotice.setVisibility(View.GONE);
    }
}
