/*
 * Builds a scrolling maintenance screen of buttons for encrypted backup export and restore,
 * favorite reordering and removal, watch-history management and diagnostics. Long work goes
 * through job, which runs one Callable at a time on a single background thread, guarded by busy,
 * and posts the outcome to the status line. Export goes from password, to bytes sealed into
 * pending, to the save picker (request 41), to onActivityResult writing them. Restore keeps the
 * password in importPassword, reads a picked file (request 42) or pasted Base64, then goes through
 * restoreBytes, a confirmation dialog and a second restoring job. A cancelled picker and onDestroy
 * clear both importPassword and pending.
 */
package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportActivity extends Activity {
    /**
     * Vertical container that every text, title and add call appends to; it is created in
     * onCreate, so those helpers must not run before it exists.
     */
    LinearLayout body;
    /**
     * Status line that job and the file-read callbacks overwrite with progress, result and failure
     * messages.
     */
    TextView state;
    /**
     * Restore password held between the password dialog and restoreBytes; restoreBytes takes it
     * and nulls the field, and wipePassword zeroes it on cancel, failure or destroy.
     */
    char[] importPassword;
    /**
     * Sealed backup bytes waiting for the save picker; the request-41 write takes and nulls them,
     * and they are also dropped on a cancelled picker and in onDestroy.
     */
    byte[] pending;
    String pendingMime;
    /**
     * Set by the restore buttons before password(true); when true, the password dialog leads to
     * pasteRestore instead of the file picker.
     */
    boolean pasteMode;
    /**
     * Read and written on the UI thread; true while a job or the request-42 file read is
     * outstanding, so a second task is refused rather than queued.
     */
    boolean busy;
    /**
     * Single worker thread, so submitted tasks never overlap; it is shut down in onDestroy.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();

    /**
     * Static hook for the home view: after Diagnostic230.bind, the view tagged ott99_tools, if
     * present, opens this screen on click; without that tag nothing is attached.
     */
    public static void bind(View home) {
        Diagnostic230.bind(home);
        View gem = home.findViewWithTag("ott99_tools");
        if (gem != null) gem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { v.getContext().startActivity(new Intent(v.getContext(), SupportActivity.class)); }
        });
    }

    /**
     * Starts Health before building the UI, then adds a title, the status line and one button per
     * action in display order; FocusHalo is installed after all buttons exist.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Health.start(this);
        // Sticky immersive mode hides the status and navigation bars while letting content lay out
        // behind them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(28, 20, 28, 30); body.setBackgroundColor(0xFF161616);
        scroll.addView(body); setContentView(scroll);
        title("Mantenimiento y ayuda");
        state = text("Versión instalada: " + Health.version(this) + "\nLas operaciones se realizan en segundo plano.");
        add("Buscar actualización", new Runnable() { public void run() { AppUpdates.check(SupportActivity.this, true); } });
        add("Novedades de esta versión", new Runnable() { public void run() {
            message("Novedades", "Recuperación de errores con VLC y reintento. Foco visible con mando. Progreso de actualización. Estados de la guía y errores diferenciados. Gestión de favoritos e historial, copias cifradas e informe técnico local.");
        }});
        add("Gestionar favoritos", new Runnable() { public void run() { favoriteList(); } });
        add("Gestionar historial", new Runnable() { public void run() { historyList(); } });
        add("Crear copia cifrada", new Runnable() { public void run() { password(false); } });
        // pasteMode must be set before password(true), because the password dialog reads it only
        // when its Continue button is pressed.
        add("Restaurar copia", new Runnable() { public void run() { pasteMode = false; password(true); } });
        add("Restaurar con código", new Runnable() { public void run() { pasteMode = true; password(true); } });
        add("Diagnóstico y conexión", new Runnable() { public void run() { diagnostics(); } });
        add("Volver", new Runnable() { public void run() { finish(); } });
        FocusHalo.install(getWindow());
    }

    /**
     * Appends a white 17sp label to body and returns it, so title can restyle it and the status
     * line can be updated later.
     */
    TextView text(String value) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(0xFFFFFFFF);
        view.setTextSize(17); view.setPadding(8, 12, 8, 12); body.addView(view); return view;
    }
    void title(String value) { TextView view = text(value); view.setTextSize(26); view.setTextColor(0xFFE7BD69); }
    /**
     * Adds a full-width focusable button with 6px vertical margins; the Runnable runs on the UI
     * thread, so actions that do real work must hand it to job.
     */
    Button add(String value, final Runnable action) {
        Button button = new Button(this); button.setText(value); button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false); button.setTextSize(18); button.setBackground(SportsGuide.background()); button.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 6, 0, 6); body.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); } });
        return button;
    }
    void message(String tittle, String value) {
        new AlertDialog.Builder(this).setTitle(tittle).setMessage(value).setPositiveButton("Aceptar", null).show();
    }
    // Runs one background task at a time and shows its result in the status line
    void job(final Callable<String> task) {
        // A call while busy is dropped, not queued; only the status text changes and the task
        // never runs.
        if (busy) { state.setText("Operación en curso…"); return; }
        // busy is set on the caller's thread before submission, so job must be called from the UI
        // thread, where the completion step resets it.
        busy = true; state.setText("Procesando…");
        work.execute(new Runnable() { public void run() {
            String result;
            // Any exception, including the ACCOUNT and WRITE checks thrown inside tasks, becomes
            // one fixed failure message plus a MAINTENANCE_FAILED event; the exception itself is
            // not shown.
            try { result = task.call(); } catch (Exception error) {
                Health.event("MAINTENANCE_FAILED"); result = "No se pudo completar. Comprueba el archivo, la contraseña y que hayas entrado con la misma cuenta. Tus datos no se borran.";
            }
            final String message = result;
            // busy is cleared even when the activity is finishing, but the text is set only while
            // it is still alive.
            runOnUiThread(new Runnable() { public void run() { busy = false; if (!isFinishing()) state.setText(message); } });
        }});
    }

    /**
     * Asks for the backup password, then either starts an export (restore false) or stores it for
     * a restore; below API 21 the whole feature is refused with a message.
     */
    void password(final boolean restore) {
        if (Build.VERSION.SDK_INT < 21) {
            message("Copias cifradas", "Esta función necesita Android 5 o superior."); return;
        }
        final EditText input = new EditText(this); input.setInputType(129);
        input.setHint("Contraseña de la copia · mínimo 6 caracteres");
        new AlertDialog.Builder(this).setTitle(restore ? "Contraseña para restaurar" : "Protege tu copia")
            .setMessage("Guarda la contraseña. La necesitarás para recuperar favoritos e historial. No es la contraseña de acceso a la app.")
            .setView(input).setNegativeButton("Cancelar", null).setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int result) {
                    final char[] secret = input.getText().toString().toCharArray();
                    // Accepted length is 6 to 256 characters inclusive; a 5-character entry, for
                    // example, is zeroed and rejected, and no password is stored.
                    if (secret.length < 6 || secret.length > 256) { Arrays.fill(secret, '\0'); message("Contraseña", "Usa entre 6 y 256 caracteres."); return; }
                    if (restore) {
                        // Ownership of the array passes to importPassword; restoreBytes or
                        // wipePassword zeroes it later, not this handler.
                        importPassword = secret;
                        if (pasteMode) { pasteRestore(); return; }
                        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                        // Request code 42 sends the chosen file to the read branch of
                        // onActivityResult; with no document picker, the pasted-code dialog is
                        // used instead.
                        try { startActivityForResult(open, 42); } catch (ActivityNotFoundException missing) { pasteRestore(); }
                    } else job(new Callable<String>() { public String call() throws Exception {
                        try {
                            // The snapshot JSON is encoded as UTF-8 and sealed with the password;
                            // only the sealed result is kept.
                            byte[] clean = BackupStore.snapshot(SupportActivity.this).toString().getBytes("UTF-8");
                            pending = CryptoBox.seal(secret, clean);
                            // The sealed bytes are stored in pending before the picker opens,
                            // because onActivityResult for request 41 reads them from there.
                            runOnUiThread(new Runnable() { public void run() { if (!isFinishing()) saveFile(41, "application/octet-stream", "OTT-GOLD-copia.ottbackup"); } });
                        } finally { Arrays.fill(secret, '\0'); }
                        return "Copia cifrada preparada. Guárdala fuera del dispositivo para recuperarla tras reinstalar.";
                    }});
                }
            }).show();
    }

    /**
     * Opens the create-document picker with the given request code; with no picker, a backup (code
     * 41) falls back to copyable Base64, and any other code only reports the missing picker.
     */
    void saveFile(int code, String mime, String name) {
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name), code);
        } catch (ActivityNotFoundException missing) {
            if (code == 41) copyBackup(); else message("Archivos", "Este dispositivo no tiene selector de archivos.");
        }
    }
    /**
     * Encodes pending as unwrapped Base64, so the copied code is a single line that pasteRestore
     * can decode; with no pending bytes nothing is shown.
     */
    void copyBackup() {
        if (pending == null) return;
        final String code = Base64.encodeToString(pending, Base64.NO_WRAP);
        new AlertDialog.Builder(this).setTitle("Guardar copia como código")
            .setMessage("Este dispositivo no dispone de selector de archivos. Puedes copiar el código cifrado y guardarlo fuera. Para restaurar, usa Pegar código.")
            .setPositiveButton("Copiar código", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int result) { clipboard(code); }
            }).setNegativeButton("Cancelar", null).show();
    }
    /**
     * Reads a pasted Base64 backup; the password must already be in importPassword, and both
     * Cancel and an invalid code clear it.
     */
    void pasteRestore() {
        final EditText input = new EditText(this); input.setHint("Pega el código cifrado de la copia");
        new AlertDialog.Builder(this).setTitle("Restaurar con código").setView(input)
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int result) { wipePassword(); }
            }).setPositiveButton("Leer copia", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int result) {
                    try {
                        String code = input.getText().toString().trim();
                        // Codes longer than 3 MiB of characters (3,145,728) are rejected before
                        // decoding and end in the same invalid-code message as bad Base64.
                        if (code.length() > 3 * 1024 * 1024) throw new Exception();
                        restoreBytes(Base64.decode(code, 0));
                    } catch (Exception ignored) { wipePassword(); message("Copia", "Código no válido."); }
                }
            }).show();
    }
    /**
     * Takes the stored password and nulls the field first, so a later wipePassword cannot zero the
     * array the background task is still using; with no password it returns at once. Decryption
     * and validation run in one job, and success queues a confirmation dialog showing the counts;
     * only its Restore button starts the second job that writes data.
     */
    void restoreBytes(final byte[] blob) {
        final char[] secret = importPassword; importPassword = null;
        if (secret == null) return;
        job(new Callable<String>() { public String call() throws Exception {
            JSONObject data;
            // Decryption and validation against the current account scope share one try, so the
            // password is zeroed even when either throws; a throw ends in job's generic failure
            // message.
            try { data = BackupStore.validate(CryptoBox.open(secret, blob), BackupStore.scope()); }
            finally { Arrays.fill(secret, '\0'); }
            final JSONObject snapshot = data;
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                new AlertDialog.Builder(SupportActivity.this).setTitle("Restaurar esta copia")
                    .setMessage("Favoritos: " + snapshot.optJSONArray("favorites").length() + " · Historial: " +
                        snapshot.optJSONArray("history").length() + "\nSe reemplazarán los favoritos y su orden; el historial se combinará con el actual.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Restaurar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int result) { job(new Callable<String>() { public String call() throws Exception {
                            // The scope is read from BackupStore when the restore job starts and
                            // compared with Resume.scope() on the UI thread after the restore has
                            // finished.
                            final String requestedScope = BackupStore.scope();
                            BackupStore.restore(SupportActivity.this, snapshot);
                            final java.util.Set<String> restored = BackupStore.favorites(SupportActivity.this);
                            // Only publish if the same account is still signed in
                            runOnUiThread(new Runnable() { public void run() { if (requestedScope.equals(Resume.scope())) BackupStore.publish(restored); } });
                            Health.event("BACKUP_RESTORED");
                            return "Copia restaurada. Cierra y vuelve a abrir la app para refrescar todos los apartados.";
                        }});}
                    }).show();
            }});
            // This text reaches the status line while the confirmation dialog is already queued;
            // cancelling that dialog leaves the text as is.
            return "Copia válida. Confirma la restauración.";
        }});
    }

    /**
     * Any cancel, non-OK result or missing URI discards both the stored password and the pending
     * bytes, whichever flow opened the picker.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) { wipePassword(); pending = null; return; }
        final Uri uri = data.getData();
        if (code == 41) job(new Callable<String>() { public String call() throws Exception {
            // pending is taken and nulled at once, so the same sealed bytes are written at most
            // once; if it is already null, the write ends in the generic failure message.
            byte[] output = pending; pending = null;
            if (output == null) throw new Exception();
            OutputStream stream = getContentResolver().openOutputStream(uri);
            try { stream.write(output); } finally { stream.close(); }
            Health.event("BACKUP_EXPORTED");
            return "Copia cifrada guardada. Conserva también su contraseña.";
        }});
        else if (code == 42) {
            // If another task is running, the chosen file is ignored and the password is zeroed.
            if (busy) { wipePassword(); return; }
            // This branch sets busy itself and submits directly to the executor instead of calling
            // job.
            busy = true; work.execute(new Runnable() { public void run() {
                try {
                    InputStream stream = getContentResolver().openInputStream(uri);
                    final byte[] bytes; try { bytes = readBounded(stream); } finally { stream.close(); }
                    // busy is cleared before restoreBytes because restoreBytes calls job, which
                    // would otherwise refuse the decrypt with the busy message; if the activity is
                    // finishing, the password is zeroed instead.
                    runOnUiThread(new Runnable() { public void run() { busy = false; if (!isFinishing()) restoreBytes(bytes); else wipePassword(); } });
                } catch (Exception failed) {
                    runOnUiThread(new Runnable() { public void run() { busy = false; wipePassword(); if (!isFinishing()) state.setText("No se pudo leer la copia."); } });
                }
            }});
        }
    }
    // Reads the whole stream, refusing backups larger than the size limit
    static byte[] readBounded(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        // The limit is checked before each write: with 2,097,000 bytes buffered, an 8,192-byte
        // read totals 2,105,192, exceeds 2,097,200 and aborts with SIZE, while a stream of exactly
        // 2,097,200 bytes passes.
        while ((read = stream.read(buffer)) != -1) { if (output.size() + read > 2097200) throw new Exception("SIZE"); output.write(buffer, 0, read); }
        return output.toByteArray();
    }
    /**
     * Zeroes and drops the stored restore password; calling it again with no password stored does
     * nothing.
     */
    void wipePassword() { if (importPassword != null) Arrays.fill(importPassword, '\0'); importPassword = null; }
    /**
     * Puts the text on the primary clip under the label OTT GOLD and confirms with a short toast;
     * it is used for backup codes and reports.
     */
    void clipboard(String value) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("OTT GOLD", value));
        Toast.makeText(this, "Copiado", Toast.LENGTH_SHORT).show();
    }


    /**
     * Lists favorites sorted by their saved order and lets one be moved up, moved down or removed;
     * each change rewrites both the set and the order through saveFavorites. The nested dialogs
     * share the sorted ids list, and index is the position in that list when the labels were
     * built.
     */
    void favoriteList() {
        final ArrayList<String> ids = new ArrayList<String>(BackupStore.favorites(this));
        final String orderKey = BackupStore.order();
        String rawOrder = getSharedPreferences("ott_favorite_order", MODE_PRIVATE).getString(orderKey, "");
        final java.util.Map<String, Integer> order = new java.util.HashMap<String, Integer>();
        // A missing or unparsable order leaves the map empty, so every id ties, and the stable
        // sort keeps the favorites set's iteration order.
        try { JSONArray values = new JSONArray(rawOrder.isEmpty() ? "[]" : rawOrder); for (int i = 0; i < values.length(); i++) order.put(values.getString(i), Integer.valueOf(i)); } catch (Exception ignored) {}
        // Channels without a saved position go last
        Collections.sort(ids, new Comparator<String>() { public int compare(String left, String right) {
            Integer first = order.get(left), second = order.get(right);
            // Integer.compare avoids the overflow that subtraction could hit with the MAX_VALUE
            // sentinel; for example, saved order ["7","3"] with favorites {3,7,9} sorts to 7, 3,
            // 9.
            return Integer.compare(first == null ? Integer.MAX_VALUE : first.intValue(), second == null ? Integer.MAX_VALUE : second.intValue());
        }});
        final String[] labels = new String[ids.size()];
        // Labels are numbered from 1 in sorted order and match ids by index.
        for (int i = 0; i < ids.size(); i++) labels[i] = (i + 1) + ". " + channelName(ids.get(i));
        if (ids.isEmpty()) { message("Favoritos", "Aún no tienes canales favoritos."); return; }
        new AlertDialog.Builder(this).setTitle("Favoritos · " + ids.size()).setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int index) {
                new AlertDialog.Builder(SupportActivity.this).setTitle(channelName(ids.get(index)))
                    .setItems(new String[]{"Subir", "Bajar", "Eliminar de favoritos"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface action, int choice) {
                            if (choice == 2) {
                                new AlertDialog.Builder(SupportActivity.this).setTitle("Eliminar favorito")
                                    .setMessage("¿Quitar este canal de favoritos?").setNegativeButton("Cancelar", null)
                                    .setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface confirm, int answer) { ids.remove(index); saveFavorites(ids, orderKey); }
                                    }).show();
                                return;
                            }
                            // Subir (0) moves the favorite one place toward the top and Bajar (1)
                            // one place toward the bottom; moving the first item up or the last
                            // item down gives an out-of-range index and does nothing.
                            int other = index + (choice == 0 ? -1 : 1);
                            if (other < 0 || other >= ids.size()) return;
                            // The whole swapped list is saved, so ids that had no saved position
                            // get one from then on.
                            Collections.swap(ids, index, other);
                            saveFavorites(ids, orderKey);
                        }
                    }).show();
            }
        }).setNegativeButton("Cerrar", null).show();
    }
    // Looks up the channel list of the main app by reflection
    String channelName(String id) {
        try {
            // The static field channelsById of data.ChannelRegistry is cast to a Map and looked up with the id parsed as an
            // Integer; any failure, such as an absent class or field or a non-numeric id, falls
            // back to "Canal " plus the id.
            java.util.Map<?, ?> channels = (java.util.Map<?, ?>) Class.forName("data.ChannelRegistry").getField("channelsById").get(null);
            return ChannelTools.name(channels.get(Integer.parseInt(id)));
        } catch (Exception ignored) { return "Canal " + id; }
    }
    /**
     * Saves a favorites list for the account that was signed in when the change was made: the
     * scope captured here on the UI thread must still match inside the job, or the job fails with
     * ACCOUNT. If no scope can be read, the change is dropped without a message.
     */
    void saveFavorites(final ArrayList<String> selected, final String orderKey) {
        final String scope; try { scope = BackupStore.scope(); } catch (Exception missing) { return; }
        job(new Callable<String>() { public String call() throws Exception {
            if (!scope.equals(BackupStore.scope())) throw new Exception("ACCOUNT");
            final java.util.Set<String> values = new java.util.HashSet<String>(selected);
            JSONArray ordered = new JSONArray(); for (String id : selected) ordered.put(id);
            // commit writes synchronously and returns success; the order is written only if the
            // set write succeeded, and failure of either throws WRITE. The HashSet holds
            // membership only, and the JSON array holds the order.
            boolean independent = getSharedPreferences("bsprefer", MODE_PRIVATE).edit().putStringSet("SP_FAV_LIVE_CHANNEL", values).commit();
            boolean order = independent && getSharedPreferences("ott_favorite_order", MODE_PRIVATE).edit().putString(orderKey, ordered.toString()).commit();
            if (!independent || !order) throw new Exception("WRITE");
            // Publishing runs on the UI thread and only if Resume still reports the scope the
            // change was made under.
            runOnUiThread(new Runnable() { public void run() { if (scope.equals(Resume.scope())) BackupStore.publish(values); } });
            Health.event("FAVORITES_SAVED");
            return "Favoritos guardados. El cambio se aplica al volver a abrir el apartado.";
        }});
    }
    /**
     * Shows stored watch progress for the current account; Resume.all throwing is treated as not
     * signed in.
     */
    void historyList() {
        final java.util.ArrayList<Progress> rows; try { rows = Resume.all(this, BackupStore.scope()); }
        catch (Exception missing) { message("Historial", "Entra primero con tu cuenta."); return; }
        if (rows.isEmpty()) { message("Historial", "Aún no hay películas o series guardadas."); return; }
        String[] options = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) options[i] = rows.get(i).title();
        new AlertDialog.Builder(this).setTitle("Continuar viendo").setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                final Progress p = rows.get(index);
                new AlertDialog.Builder(SupportActivity.this).setTitle(p.title())
                    .setItems(new String[]{"Continuar reproducción", "Quitar del historial"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface action, int choice) {
                            // Resumes playback at the saved position; choice 1 asks for
                            // confirmation before removing the title.
                            if (choice == 0) { Resume.open(SupportActivity.this, p, p.position); return; }
                            new AlertDialog.Builder(SupportActivity.this).setTitle("Quitar del historial")
                                .setMessage("Se eliminará el progreso guardado de este título.").setNegativeButton("Cancelar", null)
                                .setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface confirm, int answer) {
                                        // Progress entries are stored under e_ plus the key; apply
                                        // writes asynchronously, and the open list is not rebuilt,
                                        // so the title stays listed until the list is reopened.
                                        getSharedPreferences("ott_continue_v1", MODE_PRIVATE).edit().remove("e_" + p.key).apply();
                                        state.setText("Título eliminado del historial.");
                                    }
                                }).show();
                        }
                    }).show();
            }
        }).setNegativeButton("Cerrar", null).show();
    }
    /**
     * Zeroes any password, drops the pending bytes and stops the executor from taking new work; a
     * task already running still finishes, so result callbacks check isFinishing.
     */
    @Override protected void onDestroy() { wipePassword(); pending = null; work.shutdown(); super.onDestroy(); }
    
    void diagnostics() {
        Diagnostics134.show(this);
    }

}
