/*
 * Lets the host app play streams in an in-app LibVLC player instead of its own. A boolean in the
 * "ott_vlc" preferences turns it on; bind attaches a settings row that opens choose, which tests
 * the native engine before saving VLC. play builds the engine into pending, records the activity
 * in host, sets active and starts PlayerActivity; returned later either replays fallback through
 * the host with VLC switched off or restores the browse screen. Host members are reached by
 * reflection and their failures are ignored.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mdprime.ottgold.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

public final class Bridge {
    /**
     * Set by play just before launch and cleared by returned or a failed launch; while true, play
     * returns true without starting a second player.
     */
    public static volatile boolean active;
    /**
     * The engine is created before launch; it is released and cleared here only when the launch
     * fails.
     */
    static LibVLC pending;
    /**
     * Non-null at returned means that source is replayed through the host with VLC turned off;
     * play clears it.
     */
    static String fallback;
    /**
     * Weak, so holding the host does not keep a finished activity alive; record and stopSource do
     * nothing once it is gone.
     */
    static WeakReference<Activity> host = new WeakReference<>(null);

    /**
     * choose passes 0 for the Android option and 1 otherwise; any reflection failure is ignored.
     */
    static void nativePlayer(int player) { try { Class<?> prefs = Class.forName("util.Prefs"); prefs.getMethod("putInt", String.class, int.class).invoke(null, "SP_PLAYER", player); Class<?> spark = Class.forName("org.welbenix.android.Spark"); spark.getMethod("refreshPlayer").invoke(null); } catch (Exception ignored) { } }
    /**
     * The shared C++ runtime is loaded first, ahead of the libraries linked against it.
     */
    static void load() { System.loadLibrary("c++_shared"); System.loadLibrary("vlc"); System.loadLibrary("vlcjni"); }
    /**
     * commit writes synchronously and returns success, which callers check before closing the
     * dialog.
     */
    static boolean set(Context context, boolean value) { return context.getSharedPreferences("ott_vlc", Context.MODE_PRIVATE).edit().putBoolean("enabled", value).commit(); }

    public static void bind(View includedRow) {
        if (includedRow == null) return;
        View row = includedRow.findViewById(R.id.player_bg); TextView text = (TextView) includedRow.findViewById(R.id.player_text);
        if (row == null || text == null) return; Language.set(text, current(includedRow.getContext()));
        View.OnClickListener open = new View.OnClickListener() { @Override public void onClick(View ignored) { choose(row.getContext(), text); } };
        View.OnKeyListener keys = new View.OnKeyListener() { @Override public boolean onKey(View ignored, int key, KeyEvent event) {
            // Only select and left/right keys are consumed, on both down and up, and the dialog
            // opens on ACTION_UP alone, so one press opens one dialog while other keys still move
            // focus.
            if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false; if (event.getAction() == KeyEvent.ACTION_UP) choose(row.getContext(), text); return true; } };
        row.setOnClickListener(open); row.setOnKeyListener(keys); int[] arrows = {R.id.player_left, R.id.player_right}; for (int arrowId : arrows) { View arrow = includedRow.findViewById(arrowId); if (arrow != null) { arrow.setOnClickListener(open); arrow.setOnKeyListener(keys); } }
    }

    static String current(Context context) {
        // An enabled VLC takes precedence; otherwise the host field picks the label, with
        // "ExoPlayer" when reflection fails.
        if (enabled(context)) return "VLC integrado";
        try { Class<?> spark = Class.forName("org.welbenix.android.Spark"); return spark.getField("J1").getInt(null) == 0 ? "Android" : "ExoPlayer"; } catch (Exception ignored) { return "ExoPlayer"; }
    }

    static void choose(final Context context, final TextView label) {
        final String activeName = current(context);
        final Panels panel = new Panels(context, "Reproductor preferido", "Actual: " + activeName + "\nVLC integrado funciona dentro de OTT, sin instalar otra app.");
        final Button vlc = panel.add((enabled(context) ? "✓  " : "") + "VLC integrado", new Runnable() { @Override public void run() {
            // All choices stay disabled until the background check posts its result, so a second
            // tap cannot start another check.
            for (Button choice : panel.choices) choice.setEnabled(false);
            Language.set(panel.status, "Comprobando motor VLC…");
            // Try loading the native engine off the main thread before saving the choice.
            new Thread(new Runnable() { @Override public void run() {
                // Throwable is caught because a failed native load raises an Error, not an
                // Exception; the engine is released at once, as it only proves loading works.
                boolean ok = false; try { load(); LibVLC engine = new LibVLC(context.getApplicationContext(), new ArrayList<String>()); engine.release(); ok = true; } catch (Throwable ignored) { }
                final boolean result = ok; new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                    // If the dialog was closed during the check, the result is dropped and nothing
                    // is saved.
                    if (!panel.dialog.isShowing()) return; for (Button choice : panel.choices) choice.setEnabled(true);
                    if (!result) { Language.set(panel.status, "No se pudo cargar VLC en este dispositivo. Puedes seleccionar ExoPlayer."); return; }
                    nativePlayer(1);
                    if (!set(context, true)) { Language.set(panel.status, "No se pudo guardar la selección. Inténtalo de nuevo."); return; }
                    Language.set(label, current(context)); panel.dialog.dismiss(); Toast.makeText(context, "Reproductor guardado: VLC integrado", Toast.LENGTH_SHORT).show(); } });
            } }, "OTT-check-VLC").start(); } });
        // The check mark goes to ExoPlayer or Android only when VLC is off and current reports
        // that name.
        final Button exo = panel.add((!enabled(context) && activeName.equals("ExoPlayer") ? "✓  " : "") + "ExoPlayer", new Runnable() { @Override public void run() {
            if (!set(context, false)) { Language.set(panel.status, "No se pudo guardar la selección"); return; }
            nativePlayer(1); Language.set(label, current(context)); panel.dialog.dismiss(); Toast.makeText(context, "Reproductor guardado: ExoPlayer", Toast.LENGTH_SHORT).show(); } });
        final Button android = panel.add((!enabled(context) && activeName.equals("Android") ? "✓  " : "") + "Android", new Runnable() { @Override public void run() {
            if (!set(context, false)) { Language.set(panel.status, "No se pudo guardar la selección"); return; }
            nativePlayer(0); Language.set(label, current(context)); panel.dialog.dismiss(); Toast.makeText(context, "Reproductor guardado: Android", Toast.LENGTH_SHORT).show(); } });
        panel.add("Información de LibVLC", new Runnable() { @Override public void run() {
            final Panels about = new Panels(context, "Acerca de VLC integrado", "LibVLC 3.6.5 · VideoLAN · LGPL 2.1\nFuentes y licencia incluidas en la distribución.\ncode.videolan.org/videolan/libvlcjni");
            about.show(about.add("Volver", new Runnable() { @Override public void run() { about.dialog.dismiss(); } })); } });
        // Initial focus goes to the option that is currently active.
        panel.show(enabled(context) ? vlc : activeName.equals("Android") ? android : exo);
    }

    public static boolean play(Activity activity, String url) {
        // Mini101 gets the first chance; a true return means it handled the URL.
        if (Mini101.play(activity, url)) return true;
        if (LiveBrowse.active()) LiveBrowse.close(false);
        // Returning false leaves playback to the caller's own player.
        if (!enabled(activity) || url == null || url.length() == 0) return false;
        if (active) return true;
        try {
            load(); ArrayList<String> options = new ArrayList<>();
            options.add(Playback112.options(activity)); options.add("--no-video-title-show"); pending = new LibVLC(activity.getApplicationContext(), options);
            // host and active are set before startActivity so returned and record can find this
            // session.
            activity.getClass().getMethod("r").invoke(activity); host = new WeakReference<>(activity); active = true; fallback = null; quietInput(activity, false);
            Intent launch = new Intent(activity, PlayerActivity.class); launch.putExtra("url", url);
            // The resume position is optional; if reflection fails the extra is simply left out.
            try { Object player = activity.getClass().getField("g0").get(activity); if (player != null) launch.putExtra("position", player.getClass().getField("lastPosition").getInt(player)); } catch (Exception ignored) { }
            TextView title = (TextView) activity.findViewById(R.id.program_name); launch.putExtra("title", title == null ? "OTT · VLC integrado" : title.getText().toString());
            try { Class<?> player = Class.forName("org.welbenix.android.HttpConfig"); launch.putExtra("ua", (String) player.getField("headerValue").get(null)); } catch (Exception ignored) { }
            Resume.attachIntent(activity, launch); Playback112.attach(activity, launch); ReturnPosition.depart(activity); activity.startActivity(launch); return true;
        } catch (Throwable unavailable) {
            // A failed launch persistently turns VLC off and selects player 1, undoing the
            // departure mark and releasing the engine, so the caller falls back to its own player.
            active = false; ReturnPosition.arrived(activity); if (pending != null) { pending.release(); pending = null; } set(activity, false); nativePlayer(1);
            Toast.makeText(activity, "No se pudo iniciar VLC. Se usará ExoPlayer.", Toast.LENGTH_LONG).show(); return false;
        }
    }

    public static void returned(Activity activity) {
        // Without an active session or a fallback nothing else runs, including
        // ChannelTools.returned at the end.
        ReturnPosition.arrived(activity); if (LiveBrowse.hostReturned(activity)) return; Resume.returned(activity); if (!active && fallback == null) return; active = false; String source = fallback; fallback = null;
        try {
            // The fallback path turns VLC off before handing the source to the host, so the replay
            // does not route back into play.
            if (source != null) { set(activity, false); nativePlayer(1); activity.getClass().getMethod("a0", String.class).invoke(activity, source); }
            else { activity.getClass().getMethod("stopSource").invoke(activity); View fullscreen = activity.findViewById(R.id.play_layout); if (fullscreen != null) fullscreen.setVisibility(View.GONE); View pages = activity.findViewById(R.id.main_vp); if (pages != null) pages.setVisibility(View.VISIBLE); activity.getClass().getField("t1").setBoolean(null, false); activity.getClass().getMethod("e0", boolean.class).invoke(activity, true); quietInput(activity, false); BrowseState.restore(activity); }
        } catch (Exception ignored) { }
        ChannelTools.returned(activity);
    }

    /**
     * Keeps the soft keyboard hidden, clears text focus, and resets the menu search state; with
     * show true, focus moves to the channel list if shown, else the group list.
     */
    static void quietInput(Activity activity, boolean show) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        View focus = activity.getCurrentFocus(); InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0); if (focus instanceof EditText) focus.clearFocus();
        try { Object search = activity.getClass().getField("menuFragment").get(activity); if (search == null) return; search.getClass().getField("searchKeyboardShown").setBoolean(search, false); View guard = (View) search.getClass().getField("channelSearchInput").get(search); if (guard != null) guard.clearFocus(); if (show) { View edit = (View) search.getClass().getField("channelListView").get(search); if (edit != null && edit.isShown()) edit.requestFocus(); else { View category = (View) search.getClass().getField("groupListView").get(search); if (category != null && category.isShown()) category.requestFocus(); } }
        } catch (Exception ignored) { }
    }

    /**
     * Non-positive positions are ignored and larger ones clamped to int, e.g. 3000000000 becomes
     * 2147483647.
     */
    static void record(long position) { Activity activity = host.get(); if (activity == null || position <= 0) return; try { Object player = activity.getClass().getField("g0").get(activity); if (player != null) player.getClass().getField("lastPosition").setInt(player, (int) Math.min(position, Integer.MAX_VALUE)); } catch (Exception ignored) { } }

    static void stopSource() { Activity activity = host.get(); if (activity != null) try { activity.getClass().getMethod("stopSource").invoke(activity); } catch (Exception ignored) { } }

    // One-time migration that switches VLC on by default.
    public static boolean enabled(Context context) { SharedPreferences preferences = context.getSharedPreferences("ott_vlc", Context.MODE_PRIVATE); if (!preferences.getBoolean("default_vlc_v41", false)) { SharedPreferences.Editor migration = preferences.edit(); migration.putBoolean("enabled", true); migration.putBoolean("default_vlc_v41", true); migration.commit(); } return preferences.getBoolean("enabled", true); }
}
