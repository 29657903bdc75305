/*
 * Shows download progress for an update inside a dialog's panels. watch inserts a horizontal bar
 * at the top of the panel body and polls the size of the partial file on the main thread.
 * percentage turns bytes into a capped percent, and done later finds the bar by its tag to set it
 * to 100 or 0. Polling stops once the activity is finishing, the dialog is hidden or the
 * downloading flag clears.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

// Barra y texto de progreso de la descarga de una actualización.
public final class UpdateProgress99 {
public static void watch(final Activity activity, final Panels panels, final UpdateInfo info) {
Health.event("UPDATE_DOWNLOAD");
// Only weak references to the activity and panels are kept, so the pending callback does not hold
// them after they go away; the bar itself is captured directly.
final WeakReference<Activity> ar = new WeakReference<>(activity);
final WeakReference<Panels> pr = new WeakReference<>(panels);
final File part = new File(activity.getFilesDir(), "updates/update.part");
final long startedAt = SystemClock.elapsedRealtime();
final ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
progress.setMax(100);
// done locates this bar by this tag, so both strings must stay identical.
progress.setTag("ott99_update_progress");
panels.body.addView(progress, 0, new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT, 28));
final Handler h = new Handler(Looper.getMainLooper());
// Refresca cada 350 ms mientras dure la descarga, como máximo 30 minutos.
h.postDelayed(new Runnable() {
@Override public void run() {
Activity currentActivity = ar.get();
Panels currentPanels = pr.get();
if (currentActivity == null || currentActivity.isFinishing() || currentPanels == null
|| !currentPanels.dialog.isShowing()
|| !AppUpdates.downloading) return;
// Progress comes from the growing length of the partial file, not from the downloader.
long cur = part.length();
int percent = percentage(cur, info.size);
progress.setIndeterminate(info.size <= 0);
progress.setProgress(percent);
TextView status = currentPanels.status;
status.setText("Descargando " + info.name + " · "
+ (info.size > 0 ? (percent + " %") : "tamaño no disponible")
+ "\n" + String.format(Locale.US, "%.1f", cur / 1048576.0) + " MB"
+ (info.size > 0 ? " / " + String.format(Locale.US, "%.1f", info.size / 1048576.0) + " MB" : "")
+ "\nSe verifican integridad y firma antes de instalar. Tus datos se conservan al actualizar.");
// The 30-minute limit counts from the call to watch; after it no refresh is posted even if the
// download is still running.
if (SystemClock.elapsedRealtime() - startedAt < 30 * 60 * 1000L)
h.postDelayed(this, 350);
}
}, 350);
}
// Nunca llega a 100 hasta que la descarga se verifica.
public static int percentage(long downloaded, long total) {
// Example: 50 MB of 200 MB gives 25, and 200 of 200 returns 99, so only done shows 100.
if (total <= 0 || downloaded <= 0) return 0;
if (downloaded >= total) return 99;
return (int) Math.min(99, (downloaded / (double) total) * 100d);
}
public static String offer(Context ctx, String notes) {
return "Versión instalada: " + Health.version(ctx) + "\n\n" + notes;
}
public static void done(Panels panels, boolean ok) {
Health.event(ok ? "UPDATE_VERIFIED" : "UPDATE_FAILED");
View v = panels.body.findViewWithTag("ott99_update_progress");
if (v instanceof ProgressBar) ((ProgressBar) v).setProgress(ok ? 100 : 0);
}
}
