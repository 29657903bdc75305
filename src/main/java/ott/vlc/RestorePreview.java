/*
 * Shows the restore confirmation for decrypted, validated backup JSON, with the sizes of its
 * favorites and history arrays. Restore runs through the activity's job: it writes the data, reads
 * back the favorites set, publishes it on the UI thread and logs BACKUP_RESTORED. Nothing appears
 * if the activity is finishing.
 */
package ott.vlc;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

class RestorePreview implements Runnable {
    final SupportActivity activity;

    private final JSONObject data;

    RestorePreview(SupportActivity activity, JSONObject data) {
        this.activity = activity;

        this.data = data;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
                new AlertDialog.Builder(activity).setTitle("Restaurar esta copia")
                    .setMessage("Favoritos: " + data.optJSONArray("favorites").length() + " · Historial: " +
                        data.optJSONArray("history").length() + "\nSe reemplazarán los favoritos y su orden; el historial se combinará con el actual.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Restaurar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int result) { activity.job(new Callable<String>() { public String call() throws Exception {
                            BackupStore.restore(activity, data);
                            final Set<String> restored = BackupStore.favorites(activity);
                            activity.runOnUiThread(new Runnable() { public void run() { BackupStore.publish(restored); } });
                            Health.event("BACKUP_RESTORED");
                            return "Copia restaurada. Cierra y vuelve a abrir la app para refrescar todos los apartados.";
                        }}); }
                    }).show();
    }
}
