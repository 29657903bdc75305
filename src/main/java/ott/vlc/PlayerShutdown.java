/*
 * Shuts down a LibVLC player and its engine without blocking the caller. Listener, volume and
 * views are cleared at once; a named background thread then stops and releases the player and
 * afterwards releases the engine. Either argument may be null, and with both null no thread
 * starts.
 */
package ott.vlc;

import android.util.Log;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/** Keeps LibVLC's native stop/release off the calling thread. */
public final class PlayerShutdown {
    /** Detaches the player at once; stop and release run on a background thread, player before engine. */
    public static void release(final MediaPlayer player, final LibVLC engine) {
        if (player == null && engine == null) return;
        if (player != null) {
            // Each step has its own try, so one failure still lets the rest run.
            try { player.setEventListener(null); } catch (Exception e) { log("listener", e); }
            try { player.setVolume(0); } catch (Exception e) { log("mute", e); }
            try { player.getVLCVout().detachViews(); } catch (Exception e) { log("detach", e); }
        }
        new Thread(new Runnable() { @Override public void run() {
            if (player != null) try {
                player.stop();
            } catch (Exception e) {
                log("stop", e);
            } finally {
                // In finally, so the player is released even when stop throws; the engine is
                // released only after this.
                try { player.release(); } catch (Exception e) { log("player release", e); }
            }
            if (engine != null) try { engine.release(); } catch (Exception e) { log("engine release", e); }
        }}, "OTT-VLC-close").start();
    }

    private static void log(String operation, Exception error) {
        Log.e("OTT-VLC-close", operation, error);
    }
}
