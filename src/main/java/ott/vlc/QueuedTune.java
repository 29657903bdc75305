/*
 * Defers a channel change until this activity's ReturnPosition state is not pending, restoring or
 * away, then calls ChannelTools.open through reflection. Each wait reposts itself on the decor
 * view after 16 ms, and the activity, finishing and live checks are repeated on every attempt.
 */
package ott.vlc;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/** Opens a channel once ReturnPosition is no longer pending, restoring or away, retrying every 16 ms up to 40 times. */
public final class QueuedTune {
    public static void open(final Activity host, final Object bean) {
        open(host, bean, 0);
    }

    private static void open(final Activity host, final Object bean, final int attempt) {
        // Also ends a queued retry whose activity was collected, is finishing or is no longer
        // live.
        if (host == null || host.isFinishing() || !live(host)) return;
        ReturnPosition.State activity = ReturnPosition.states.get(host);
        if (activity != null && (activity.pending || activity.restoring || activity.away)) {
            // Attempts 0 to 39 wait, so the change is dropped after 40 delays of at least 16 ms,
            // 640 ms in all.
            if (attempt >= 40) {
                Log.e("OTT-Remote", "Channel change cancelled: browser did not finish restoring");
                return;
            }
            // The posted task holds only a weak reference, so a pending retry does not keep the
            // activity reachable.
            final WeakReference<Activity> target = new WeakReference<Activity>(host);
            host.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override public void run() { open(target.get(), bean, attempt + 1); }
            }, 16);
            return;
        }
        try {
            Class<?> tools = Class.forName("ott.vlc.ChannelTools");
            Method open = tools.getDeclaredMethod("open", Activity.class, Object.class);
            open.setAccessible(true);
            open.invoke(null, host, bean);
        } catch (Exception failure) {
            Log.e("OTT-Remote", "Queued channel change failed", failure);
        }
    }

    private static boolean live(Activity player) {
        try {
            Class<?> tools = Class.forName("ott.vlc.ChannelTools");
            Method live = tools.getDeclaredMethod("live", Activity.class);
            live.setAccessible(true);
            return Boolean.TRUE.equals(live.invoke(null, player));
        } catch (Exception unavailable) {
            // Any reflection failure counts as not live, which drops the change.
            return false;
        }
    }
}
