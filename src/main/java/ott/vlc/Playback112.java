package ott.vlc;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/**
 * Short-lived handoff from a resolved guide activity to the next player
 * activity it starts. If that player fails, the still-live guide activity is
 * told about the failure and the player finishes.
 */
public final class Playback112 {
    static WeakReference<Activity> guide = new WeakReference<Activity>(null);
    static long armed;
    static String token = "";

    /**
     * Arms a handoff for this guide activity; the token is the arming time written in hex.
     */
    public static void resolved(Activity activity) {
        guide = new WeakReference<Activity>(activity);
        armed = SystemClock.elapsedRealtime();
        token = Long.toHexString(armed);
    }

    /**
     * Tags the intent only for the armed guide within 3 seconds of arming; clearing armed makes
     * each arming usable once.
     */
    public static void attach(Activity activity, Intent intent) {
        if (armed > 0L && guide.get() == activity
                && SystemClock.elapsedRealtime() - armed < 3000L) {
            intent.putExtra("ott112_guide", token);
            armed = 0L;
        }
    }

    /**
     * Returns true only when the player carries the current token and the guide activity is still
     * alive and not finishing.
     */
    public static boolean failed(Activity activity) {
        String marker = activity.getIntent().getStringExtra("ott112_guide");
        Activity source = guide.get();
        if (marker == null || !marker.equals(token) || source == null
                || source.isFinishing()) return false;
        // Removing the marker makes a second call for the same intent return false.
        activity.getIntent().removeExtra("ott112_guide");
        SportsGuide.playbackFailed(source);
        activity.finish();
        Health.event("GUIDE_VISIBLE_PLAYBACK_ERROR");
        return true;
    }
    public static String options(Activity activity) {
        Resume.isVod(activity);
        return "--network-caching=1500";
    }
}
