package ott.vlc;

import android.app.Activity;

import java.lang.reflect.Method;

public final class GuideEntry188 {
    /**
     * Closes playback, mini player, live browse and preview before the guide opens. A null or
     * finishing activity is ignored.
     */
    public static void enter(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        GuidePlayback109.cancel(activity); Mini101.close(activity);
        // Live browse is closed only when this activity is the bridge host.
        if (Bridge.host.get() == activity && LiveBrowse.active()) LiveBrowse.close(true);
        NativePreview.hide(activity);
        // The host activity's method is looked up by name; it may be absent.
        try { Method close = activity.getClass().getMethod("stopSource"); close.invoke(activity); } catch (Exception ignored) {}
    }
}
