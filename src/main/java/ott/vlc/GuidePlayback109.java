/*
 * Holds one process-wide pending full-screen request after a guide click, tied to an activity and
 * channel for 45 seconds. arm records it and schedules a main-thread timeout; selecting checks a
 * row against it, consume completes it, and cancel clears it. State lives in static fields, so a
 * new arm replaces any earlier one.
 */
package ott.vlc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/** Full-screen grace for a sports guide click before the player accepts the native URL. */
public final class GuidePlayback109 {

    private static final long WINDOW = 45_000L;
    static WeakReference<Activity> owner = new WeakReference<>(null);
    static int channel = -1;
    static long expires;

    public static void arm(final Activity activity, Object row) {
        Mini101.close(activity);
        owner = new WeakReference<>(activity);
        channel = ChannelTools.chid(row);
        expires = SystemClock.elapsedRealtime() + WINDOW;
        Health.event("GUIDE_FULL_ARMED");
        // The timeout compares this captured expiry with the current one; cancel resets it to 0,
        // so a stale timeout does nothing.
        final long ticket = expires;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (owner.get() == activity && expires == ticket && channel >= 0) {
                    cancel(activity);
                    SportsGuide.playbackFailed(activity);
                }
            }
        }, WINDOW);
    }

    static boolean pending(Activity activity) {
        if (owner.get() != activity || channel < 0) return false;
        // Expiry is also checked on each query, so a call after 45 s clears the request even
        // before the timeout runs.
        if (SystemClock.elapsedRealtime() > expires) {
            cancel(activity);
            Health.event("GUIDE_FULL_EXPIRED");
            return false;
        }
        return true;
    }

    public static boolean selecting(Activity activity, Object row) {
        if (!pending(activity)) return false;
        // A different channel cancels the request instead of leaving it waiting.
        if (channel != ChannelTools.chid(row)) { cancel(activity); return false; }
        Health.event("GUIDE_NATIVE_RESOLVE");
        return true;
    }

    public static boolean consume(Activity activity) {
        if (!pending(activity)) return false;
        Playback112.resolved(activity);
        cancel(activity);
        Health.event("GUIDE_FULLSCREEN_URL");
        return true;
    }

    public static void cancel(Activity activity) {
        // A null activity clears unconditionally; otherwise only the owning activity can clear it.
        if (activity == null || owner.get() == activity) {
            owner.clear();
            channel = -1;
            expires = 0;
        }
    }
}
