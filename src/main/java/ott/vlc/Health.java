/*
 * Keeps a local health log for the app: a capped ring of timestamped event names, a main-thread
 * heartbeat with a watchdog that records UI stalls while an activity is resumed, and a crash
 * handler that saves a short stack summary to a file. start must run once from the first activity
 * to set all of this up. report then joins device details, the ring and the saved fault into one
 * text. Shared state is guarded by the Health.class lock or kept in volatile fields.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;

public final class Health {
    /**
     * Holds at most 80 entries, each the wall-clock millis, a space, then the event name.
     */
    private static final ArrayDeque<String> ring = new ArrayDeque<String>();
    /**
     * Elapsed-realtime of the latest main-thread tick, written on the UI thread and read by the
     * watchdog.
     */
    private static volatile long beat;
    private static volatile boolean foreground;
    private static boolean installed;
    private static Context app;

    public static void event(String event) {
        Diagnostics134.event(event);
        synchronized (Health.class) {
            // Only names of 1 to 40 uppercase letters, digits or underscores enter the ring, so
            // "UI_STALL" is kept and "ui stall" is dropped, though both are passed on above.
            if (event.matches("[A-Z0-9_]{1,40}")) {
                // Dropping the oldest entry first keeps the size at 80 or below.
                if (ring.size() == 80) ring.removeFirst();
                ring.addLast(System.currentTimeMillis() + " " + event);
            }
        }
    }

    public static void start(final Activity first) {
        Diagnostics134.install(first);
        synchronized (Health.class) {
            // A repeat call still runs Diagnostics134.install above, but the rest of the setup
            // happens once.
            if (installed) return;
            installed = true;
            app = first.getApplicationContext();
            event("APP_STARTED");

            // Main-thread heartbeat checked by the watchdog below
            final Handler ui = new Handler(Looper.getMainLooper());
            // Seeding the beat before the first post keeps the watchdog from reading a zero and
            // reporting a stall at once.
            beat = SystemClock.elapsedRealtime();
            ui.post(new Runnable() {
                @Override public void run() {
                    beat = SystemClock.elapsedRealtime();
                    // The tick re-posts itself every 2 s, so a blocked main thread stops the beat
                    // from advancing.
                    ui.postDelayed(this, 2000L);
                }
            });
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                private int resumed;
                @Override public void onActivityCreated(Activity activity, Bundle state) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivityResumed(Activity activity) {
                    resumed++;
                    foreground = true;
                    FocusHalo.install(activity.getWindow());
                    event("SCREEN_RESUMED");
                }
                @Override public void onActivityPaused(Activity activity) {
                    resumed--;
                    // Counts resumed activities across screens and clamps at zero, so foreground
                    // turns false only when none is resumed.
                    if (resumed <= 0) { resumed = 0; foreground = false; }
                }
                @Override public void onActivityStopped(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                @Override public void onActivityDestroyed(Activity activity) {}
            });

            // The previous handler is captured so the crash still reaches it after the file is
            // written.
            final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override public void uncaughtException(Thread thread, Throwable error) {
                    try {
                        StringBuilder b = new StringBuilder(error.getClass().getName());
                        int n = 0;
                        for (StackTraceElement item : error.getStackTrace()) {
                            // Keeps at most the top 8 frames.
                            if (n++ >= 8) break;
                            b.append('\n').append(item.getClassName()).append('.')
                                .append(item.getMethodName()).append(':').append(item.getLineNumber());
                        }
                        // Each crash overwrites the file, so only the latest fault remains, and a
                        // write error is swallowed so chaining below still runs.
                        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ott-last-fault.txt"));
                        out.write(b.toString().getBytes("UTF-8"));
                        out.close();
                    } catch (Exception ignored) {}
                    if (old != null) old.uncaughtException(thread, error);
                }
            });

            // Reports a stall once when the heartbeat is late while the app is in the foreground
            Thread watchdog = new Thread(new Runnable() {
                @Override public void run() {
                    boolean stalled = false;
                    while (true) {
                        try { Thread.sleep(3000L); } catch (InterruptedException finished) { return; }
                        // With checks every 3 s and a limit of 8 s, a stall shows up about 8 to 11
                        // s after the last tick.
                        boolean now = foreground && SystemClock.elapsedRealtime() - beat > 8000L;
                        // Logs only on the change from healthy to stalled, so a long stall gives
                        // one event until the beat recovers or the app leaves the foreground.
                        if (now && !stalled) event("UI_STALL");
                        stalled = now;
                    }
                }
            }, "OTT-local-health");
            // As a daemon, the endless loop does not keep the process alive.
            watchdog.setDaemon(true);
            watchdog.start();
            FocusHalo.install(first.getWindow());
        }
    }

    public static String version(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Gives text such as "1.2 (12)", and a lookup failure gives "No disponible".
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception ignored) { return "No disponible"; }
    }

    /**
     * Holds the same lock as event, so the ring cannot change while it is being read.
     */
    public static synchronized String report(Context context) {
        StringBuilder b = new StringBuilder("OTT GOLD · informe local")
            .append("\nVersión: ").append(version(context))
            .append("\nAndroid API: ").append(Build.VERSION.SDK_INT)
            .append("\nEquipo: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append('\n');
        for (String item : ring) b.append(item).append('\n');
        try {
            File f = new File(context.getFilesDir(), "ott-last-fault.txt");
            // An empty file, or one of 4096 bytes or more, is left out of the report.
            if (f.length() > 0 && f.length() < 4096) {
                InputStream in = new FileInputStream(f);
                byte[] data = new byte[(int) f.length()];
                // One read may return fewer bytes, and a -1 result is clamped to 0 below.
                int used = in.read(data); in.close();
                b.append("Último fallo:\n").append(new String(data, 0, Math.max(0, used), "UTF-8"));
            }
        } catch (Exception ignored) {}
        return b.toString();
    }
}
