/*
 * Reacts to a playback failure in a PlayerActivity. Players owned by LiveBrowse delegate to it.
 * Others are marked closing, released and shown one dialog offering retry, adjacent channels for
 * non-VOD content, and a return to the list. The showing map holds the open dialog per activity,
 * so repeated failures do not stack dialogs.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/** Shows at most one recovery dialog per player after playback fails. */
public final class Recovery {
    /**
     * Weak keys let a destroyed activity drop out even if no listener ran.
     */
    static final WeakHashMap<Activity, Dialog> showing = new WeakHashMap<Activity, Dialog>();

    public static void failed(final PlayerActivity activity) {
        if (activity.closing || activity.isFinishing() || showing.containsKey(activity)) return;
        Health.event("PLAYBACK_FAILED");
        if (LiveBrowse.owns(activity)) {
            LiveBrowse.failed(activity);
            return;
        }
        // For VOD, the current player time is read reflectively so a retry can resume there;
        // failures leave 0.
        final boolean vod = Resume.isVod(Bridge.host.get());
        long at = 0;
        if (vod) {
            try {
                Field field = activity.getClass().getDeclaredField("player");
                field.setAccessible(true);
                Object player = field.get(activity);
                if (player != null) at = ((Number) player.getClass().getMethod("getTime").invoke(player)).longValue();
            } catch (Exception ignored) {}
        }
        // Clamped to int for the intent extra: negative times become 0, and anything past
        // Integer.MAX_VALUE becomes Integer.MAX_VALUE.
        final int resumeAt = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, at));
        // Set before release, so any further call for this activity returns at the first check.
        activity.closing = true;
        activity.release();

        final Panels panels = new Panels(activity,
                "La emisión no está disponible",
                "Puedes reintentar, cambiar de canal o volver al listado. VLC seguirá siendo el reproductor.");
        showing.put(activity, panels.dialog);
        Button retry = panels.add("Reintentar", new Runnable() { @Override public void run() {
            panels.dialog.dismiss();
            showing.remove(activity);
            Health.event("PLAYBACK_RETRY");
            // Relaunches a copy of the current intent aimed at PlayerActivity, adding position
            // only for VOD with a positive time, then finishes this activity.
            Intent intent = new Intent(activity.getIntent());
            intent.setComponent(new ComponentName(activity, PlayerActivity.class));
            if (vod && resumeAt > 0) intent.putExtra("position", resumeAt);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.finish();
        }});

        // The DOWN-then-UP order adds the previous-channel button before the next-channel one.
        if (!vod) for (final int direction : new int[] { KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_CHANNEL_UP }) {
            panels.add(direction == KeyEvent.KEYCODE_CHANNEL_UP ? "Canal siguiente" : "Canal anterior", new Runnable() { @Override public void run() {
                long now = SystemClock.uptimeMillis();
                // A synthetic DOWN/UP pair; a successful change may finish this activity.
                boolean changed = ChannelTools.key(activity, new KeyEvent(
                        now, now, KeyEvent.ACTION_DOWN, direction, 0));
                ChannelTools.key(activity, new KeyEvent(
                        now, now + 1, KeyEvent.ACTION_UP, direction, 0));
                // With no change, the activity finishes and the dialog closes. A change that
                // leaves the activity running records PLAYBACK_NO_ADJACENT and keeps the dialog
                // open.
                if (!changed) activity.finish();
                if (activity.isFinishing()) {
                    panels.dialog.dismiss();
                    showing.remove(activity);
                } else {
                    Health.event("PLAYBACK_NO_ADJACENT");
                }
            }});
        }
        panels.add("Volver al listado", new Runnable() { @Override public void run() {
            panels.dialog.dismiss();
            showing.remove(activity);
            activity.finish();
        }});
        panels.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling closes the player as well as the dialog.
            @Override public void onCancel(DialogInterface ignored) { showing.remove(activity); activity.finish(); }
        });
        panels.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Runs on every dismissal, so the map entry goes away however the dialog closes.
            @Override public void onDismiss(DialogInterface ignored) { showing.remove(activity); }
        });
        panels.show(retry);
        FocusHalo.install(panels.dialog.getWindow());
    }
}
