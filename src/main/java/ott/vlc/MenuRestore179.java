/*
 * Makes the content pager and top-nav bar visible, opaque and focusable again when the player is
 * requested, the activity resumes or its window regains focus, then repeats the same check 200 ms
 * later. Only Spark activities that are neither finishing nor destroyed are handled, and the
 * resume and focus paths also require the browsing state. show does nothing while
 * StartupReady188.pending reports true, so startup keeps control of the bar.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;

import org.welbenix.android.Spark;

public final class MenuRestore179 {
    static final int CONTENT = R.id.main_vp;
    /**
     * Unlike resumed, this path does not require the browsing state, only that the player was
     * requested.
     */
    public static void request(Activity activity, boolean playerRequested) {
        if (!playerRequested || !valid(activity)) return;
        show(activity);
        defer(activity);
    }
    public static void resumed(Activity activity) {
        if (!valid(activity) || !browsing(activity)) return;
        show(activity);
        defer(activity);
    }
    public static void focused(Activity activity, boolean focused) {
        if (focused) resumed(activity);
    }
    static boolean valid(Activity activity) {
        return activity instanceof Spark &&
            !activity.isFinishing() && !activity.isDestroyed();
    }
    static boolean browsing(Activity activity) {
        return Spark.t1 || Mini101.miniMode(activity);
    }
    static void show(Activity activity) {
        if (StartupReady188.pending(activity)) return;
        ViewGroup bar = TopNav43.bar(activity);
        if (bar == null) return;
        View content = activity.findViewById(CONTENT);
        if (content != null) content.setVisibility(View.VISIBLE);
        bar.setVisibility(View.VISIBLE);
        bar.setAlpha(1f);
        // Lets the bar's children take focus before the bar itself, so focus can return to its
        // items.
        bar.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        bar.requestLayout();
    }
    // Shows the bar again shortly after, in case layout changes hid it meanwhile
    static void defer(Activity activity) {
        // The delayed task holds the activity weakly so it does not keep a closed activity alive;
        // valid is false for a cleared reference because instanceof fails on null.
        final WeakReference<Activity> weak = new WeakReference<Activity>(activity);
        ViewGroup bar = TopNav43.bar(activity);
        if (bar == null) return;
        bar.postDelayed(new Runnable() {
            public void run() {
                Activity current = weak.get();
                if (valid(current) && browsing(current)) show(current);
            }
        }, 200);
    }
}
