/*
 * Checks a remote JSON manifest for a newer build, downloads and verifies the APK, and hands it to
 * the system installer. check fetches the manifest on a background thread, then on the main thread
 * compares the parsed code with the installed versionCode and calls offer. offer leads to
 * download, which writes update.part, validates it and renames it to update.apk before calling
 * ready, whose button calls install. The static flags checking and downloading block duplicate
 * work, while permissionPending, installFile and installInfo let resumed reopen the install prompt
 * after the user returns from the unknown-sources settings screen.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mdprime.ottgold.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Locale;

public final class AppUpdates {
    static final String MANIFEST = "https://downloads.example/descargas/version.json";
    static final String CERT = "9ae9d2af745929b2689caea2aca56c99ec9eece43b5079645e3b25034320435f";
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * checking and downloading are set inside synchronized methods and cleared in the main-thread
     * callbacks of their worker threads.
     */
    static boolean checking, downloading, permissionPending;
    /**
     * elapsedRealtime of the last scheduled automatic check; zero means none has been scheduled
     * yet.
     */
    static long lastAuto;
    /**
     * Set only after a verified download, so resumed can show the install prompt again once
     * permission is granted.
     */
    static File installFile; static UpdateInfo installInfo;

    /**
     * Unwraps ContextWrapper layers until an Activity appears, stopping if a wrapper returns
     * itself as base; yields null when none is found, and callers then do nothing.
     */
    static Activity activity(Context c) { while (c instanceof ContextWrapper) { if (c instanceof Activity) return (Activity) c; Context base = ((ContextWrapper) c).getBaseContext(); if (base == c) break; c = base; } return c instanceof Activity ? (Activity) c : null; }
    /**
     * Throws if the package lookup fails; check treats that as a silent return.
     */
    static int version(Context c) throws Exception { PackageInfo i = c.getPackageManager().getPackageInfo(c.getPackageName(), 0); return i.versionCode; }

    /**
     * Nothing is bound when the update_bg view is absent. The key listener consumes center and
     * enter keys on both down and up but starts a check only on ACTION_UP, so one press triggers
     * one check; other keys return false and pass through.
     */
    public static void bind(View root) { View item = root.findViewById(R.id.update_bg); if (item == null) return; item.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Activity act = activity(v.getContext()); if (act != null) check(act, true); } }); item.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int key, KeyEvent e) { if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER) return false; if (e.getAction() == KeyEvent.ACTION_UP) { Activity act = activity(v.getContext()); if (act != null) check(act, true); } return true; } }); }

    public static void resumed(final Activity activity) {
        // Returns in every case, so coming back from the settings screen never also schedules an
        // automatic check.
        if (permissionPending) { permissionPending = false; if (Build.VERSION.SDK_INT >= 26 && activity.getPackageManager().canRequestPackageInstalls() && installFile != null && installInfo != null) ready(activity, installFile, installInfo); return; }
        // Throttles automatic checks to one per 4 h, i.e. 14,400,000 ms; for example a resume 3 h
        // after the last one returns here.
        if (SystemClock.elapsedRealtime() - lastAuto < 4L * 60L * 60L * 1000L && lastAuto != 0L) return;
        // The timestamp is taken at scheduling time, so a delayed check that later bails out still
        // counts toward the throttle.
        lastAuto = SystemClock.elapsedRealtime();
        final WeakReference<Activity> ref = new WeakReference<Activity>(activity);
        // The weak reference keeps the pending runnable from holding the activity; after 8 s the
        // check runs only if the activity is alive, focused, Bridge.active is false and main_rb is
        // shown.
        main.postDelayed(new Runnable() { public void run() { Activity act = ref.get(); if (act == null || act.isFinishing() || !act.hasWindowFocus() || Bridge.active) return; View settings = act.findViewById(R.id.main_rb); if (settings == null || !settings.isShown()) return; check(act, false); } }, 8000L);
    }

    /**
     * Synchronized on the class together with download; a manual request while a check runs only
     * gets a toast.
     */
    public static synchronized void check(final Activity activity, final boolean manual) {
        if (checking) { if (manual) Toast.makeText(activity, "Comprobación en curso", Toast.LENGTH_SHORT).show(); return; }
        checking = true; if (manual) Toast.makeText(activity, "Buscando actualizaciones…", Toast.LENGTH_SHORT).show();
        final Context app = activity.getApplicationContext(); final WeakReference<Activity> ref = new WeakReference<Activity>(activity);
        // The manifest goes to a cache file, is read fully and parsed; any download, read or parse
        // exception is kept as failure, and the temporary file is deleted in every case.
        new Thread(new Runnable() { public void run() { UpdateInfo found = null; Exception failure = null; File tmp = new File(app.getCacheDir(), "ott-version.part"); try { FeatureNet.download(MANIFEST, tmp, 64L * 1024L); byte[] raw = new byte[(int) tmp.length()]; try (DataInputStream in = new DataInputStream(new FileInputStream(tmp))) { in.readFully(raw); } found = UpdateInfo.parse(new String(raw, "UTF-8")); } catch (Exception e) { failure = e; } finally { tmp.delete(); } final Exception err = failure; final UpdateInfo result = found;
            // checking is cleared before the activity test so a destroyed activity cannot leave it
            // set. Errors and "up to date" messages appear only for manual checks; an automatic
            // offer needs window focus and Bridge.active false. For example, manifest code 42 with
            // installed 42 counts as current.
            main.post(new Runnable() { public void run() { checking = false; Activity act = ref.get(); if (act == null || act.isFinishing()) return; if (err != null) { if (manual) message(act, "Actualizaciones", "No se pudo consultar tu servidor. Comprueba la conexión y que version.json esté publicado."); return; } try { if (result.code <= version(act)) { if (manual) message(act, "App actualizada", "Ya tienes la última versión disponible."); return; } } catch (Exception e) { return; } if (manual || act.hasWindowFocus() && !Bridge.active) offer(act, result); } }); } }, "OTT-update-check").start();
    }

    /**
     * Does nothing for a finishing activity; the single button only dismisses.
     */
    static void message(Activity activity, String title, String text) { if (activity.isFinishing()) return; final Panels dialog = new Panels(activity, title, text); dialog.show(dialog.add("Aceptar", new Runnable() { public void run() { dialog.dialog.dismiss(); } })); }

    static void offer(final Activity activity, final UpdateInfo info) {
        String body = info.name + "\n" + info.notes + "\n\nSe conservarán tu sesión, favoritos y progreso.";
        // UpdateProgress99.offer returns the text actually shown.
        body = UpdateProgress99.offer(activity, body);
        final Panels dialog = new Panels(activity, "Nueva versión disponible", body);
        // The download button is the one passed to show, as in ready.
        Button download = dialog.add("Descargar actualización", new Runnable() { public void run() { dialog.dialog.dismiss(); download(activity, info); } });
        dialog.add("Más tarde", new Runnable() { public void run() { dialog.dialog.dismiss(); } });
        dialog.show(download);
    }

    /**
     * Each byte is masked to 0–255 and printed as two lowercase hex digits, e.g. -1 becomes "ff".
     */
    static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 255)); return sb.toString(); }
    /**
     * Streams the file in 32 KiB chunks so the APK is never held in memory whole.
     */
    static String hash(File f) throws Exception { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(f)) { byte[] buf = new byte[32768]; int r; while ((r = in.read(buf)) != -1) d.update(buf, 0, r); } return hex(d.digest()); }

    static synchronized void download(final Activity activity, final UpdateInfo info) {
        if (downloading) { Toast.makeText(activity, "Ya hay una descarga en curso", Toast.LENGTH_SHORT).show(); return; }
        downloading = true; final Panels progress = new Panels(activity, "Descargando actualización", "Descargando " + info.name + "…\nPuede tardar unos minutos. La descarga se verificará antes de instalar.");
        // Hiding the dialog only dismisses it; the download thread keeps running.
        progress.show(progress.add("Ocultar aviso", new Runnable() { public void run() { progress.dialog.dismiss(); } })); UpdateProgress99.watch(activity, progress, info);
        final Context app = activity.getApplicationContext(); final WeakReference<Activity> ref = new WeakReference<Activity>(activity);
        // Downloads to update.part with a 200 MiB limit argument, validates, then replaces
        // update.apk by rename, so update.apk exists only after verification; on any failure the
        // part file is deleted.
        new Thread(new Runnable() { public void run() { boolean ok = false; File dir = new File(app.getFilesDir(), "updates"); dir.mkdirs(); File tmp = new File(dir, "update.part"), ready = new File(dir, "update.apk"); try { FeatureNet.download(info.url, tmp, 200L * 1024L * 1024L); validate(app, tmp, info); if (ready.exists() && !ready.delete()) throw new IOException("file busy"); if (!tmp.renameTo(ready)) throw new IOException("rename"); ok = true; } catch (Exception e) { tmp.delete(); } final boolean success = ok;
            // The progress dialog is dismissed and downloading cleared whether or not the activity
            // survives; only success stores installFile and installInfo.
            main.post(new Runnable() { public void run() { UpdateProgress99.done(progress, success); downloading = false; progress.dialog.dismiss(); Activity act = ref.get(); if (act == null || act.isFinishing()) return; if (!success) message(act, "No se pudo actualizar", "La descarga falló o el archivo no superó la verificación. Vuelve a comprobar las actualizaciones."); else { installFile = ready; installInfo = info; ready(act, ready, info); } } }); } }, "OTT-update-download").start();
    }

    /**
     * Requires the exact manifest size and SHA-256, then an archive with this app's package name,
     * the manifest versionCode, and exactly one signing certificate whose SHA-256 equals CERT; any
     * mismatch throws, which download reports as failure.
     */
    static void validate(Context ctx, File file, UpdateInfo info) throws Exception { if (file.length() != info.size || !hash(file).equals(info.sha)) throw new IOException("integrity"); PackageInfo p = ctx.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES); if (p == null || !ctx.getPackageName().equals(p.packageName) || p.versionCode != info.code || p.signatures == null || p.signatures.length != 1 || !hex(MessageDigest.getInstance("SHA-256").digest(p.signatures[0].toByteArray())).equals(CERT)) throw new IOException("APK identity"); }

    static void ready(final Activity activity, final File file, final UpdateInfo info) {
        final Panels dialog = new Panels(activity, "Actualización preparada", info.name + " descargada y verificada. Android te pedirá confirmar la instalación.");
        // Keeps the verified file reference so install can open it later.
        Button install = dialog.add("Instalar actualización", new Runnable() { public void run() { dialog.dialog.dismiss(); install(activity, file, info); } });
        dialog.add("Más tarde", new Runnable() { public void run() { dialog.dialog.dismiss(); } });
        dialog.show(install);
    }

    // Uri de contenido para el APK obtenida del FileProvider mediante reflexión.
    static void install(Activity activity, File file, UpdateInfo info) { try { if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) { permissionPending = true; activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, android.net.Uri.parse("package:" + activity.getPackageName()))); return; } android.net.Uri uri = (android.net.Uri) Class.forName("androidx.core.content.FileProvider").getMethod("getUriForFile", Context.class, String.class, File.class).invoke(null, activity, activity.getPackageName() + ".provider", file); Intent view = new Intent(Intent.ACTION_VIEW); view.setDataAndType(uri, "application/vnd.android.package-archive"); view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); view.setClipData(android.content.ClipData.newRawUri("OTT update", uri)); activity.startActivity(view); } catch (Exception e) { permissionPending = false; message(activity, "Instalación", "No se pudo abrir el instalador. Activa el permiso para instalar aplicaciones desde OTT y vuelve a intentarlo."); } }
}
