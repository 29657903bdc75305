/*
 * Handles the provider's -210 repeated-connection code for the most recently bound PlayerActivity.
 * The first report releases playback, shows the message in the status view and opens an alert;
 * later reports only return true.
 */
package ott.vlc;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Muestra en el reproductor activo el aviso de conexión repetida (-210) del proveedor. */
public final class RepeatedLogin136 {
    /**
     * One weak reference shared by all players. bind replaces it, so only the latest player is
     * reached.
     */
    private static WeakReference player;

    public static void bind(PlayerActivity activity) { player = new WeakReference(activity); }

    public static void clear(PlayerActivity activity) {
        // Clears only when the caller is the bound player, so an older player's teardown leaves a
        // newer binding intact.
        if (player != null && player.get() == activity) {
            player.clear();
            player = null;
        }
    }

    public static boolean handle(int code) {
        // Returns false for any other code, when nothing is bound, or when the player is gone or
        // finishing.
        if (code != -210 || player == null) return false;
        PlayerActivity activity = (PlayerActivity) player.get();
        if (activity == null || activity.isFinishing()) return false;
        if (!activity.repeatedLogin136) {
            try {
                // Set first, so later -210 reports return true without repeating the release and
                // alert.
                activity.repeatedLogin136 = true;
                activity.release();
                TextView status = activity.status;
                if (status != null) {
                    status.setText("El proveedor ha detectado otra conexión con este usuario (-210). Cierra la otra reproducción y vuelve a intentarlo.");
                    status.setVisibility(View.VISIBLE);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Conexión repetida");
                builder.setMessage("El proveedor ha detectado otra conexión con este usuario (-210). Cierra la otra reproducción y vuelve a intentarlo.");
                builder.setPositiveButton("Aceptar", null);
                builder.show();
            }
            catch (Exception x) {
                // On failure the flag is reset and false returned, letting a later -210 try again.
                activity.repeatedLogin136 = false;
                return false;
            }
        }
        return true;
    }
}
