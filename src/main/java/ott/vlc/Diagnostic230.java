/*
 * Gathers playback diagnostics for the thumbnail playback session held in the static `session`
 * field of Mini101, read by reflection, and shows them in a dialog. VLC events arrive through
 * event, which keeps only events from the current session and records the last event type and, for
 * event 274, the video output count in volatile statics that snapshot later prints. capture saves
 * a report body so that report can still show it once no session is active; otherwise report
 * builds a fresh body from snapshot, Surface229.status and the Health event ring. The dialog opens
 * from the MENU key through key, or from the settings row that bind inserts through
 * DiagnosticRow234.
 */
package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** Detector pasivo de vídeo, diagnóstico in situ y atajo de la tecla MENÚ. */
public final class Diagnostic230 {
    /**
     * Same value as the tag literal that bind and DiagnosticRow234 use to detect a row that is
     * already inserted.
     */
    static final String TAG = "ott_playback_diagnostic230";

    /**
     * Session whose events set vout and lastEvent, held weakly so a finished session is not kept
     * alive; snapshot prints those two values only while this still refers to the session being
     * reported.
     */
    static volatile WeakReference<Object> observed = new WeakReference<>(null);
    /**
     * Stays -1 until an event 274 from the observed session supplies a count, and goes back to -1
     * whenever a different session starts sending events.
     */
    static volatile int vout = -1;
    /**
     * Type of the most recent accepted event, -1 before any; it is printed in hex, so -1 would
     * appear as 0xffffffff.
     */
    static volatile int lastEvent = -1;
    /**
     * Report body saved by capture; report uses it only when no session is active.
     */
    static volatile String captured;

    /**
     * Events whose source is not the current session, or whose type field is not a Number, are
     * dropped so they leave the stored values untouched.
     */
    public static void event(Object source, Object event) {
        if (source == null || session() != source)
            return;
        Object type = read(event, "type");
        if (!(type instanceof Number))
            return;
        // A different source means a new session, so the output count from the earlier one no
        // longer applies.
        if (observed.get() != source) {
            observed = new WeakReference<>(source);
            vout = -1;
        }
        lastEvent = ((Number) type).intValue();
        // 274 (0x112): evento de VLC que informa del número de salidas de vídeo
        if (lastEvent == 274) {
            // If getVoutCount is missing or returns something other than a Number, vout keeps its
            // previous value.
            Object value = call(event, "getVoutCount");
            if (value instanceof Number)
                vout = ((Number) value).intValue();
        }
    }

    /**
     * Any exception while building the text is swallowed, and the previous capture stays.
     */
    public static void capture(Object session) {
        try {
            captured = snapshot(session) + Surface229.status() + "\n\nÚltimos eventos locales:\n" + events();
        } catch (Exception ignored) {
        }
    }

    /**
     * Consumes every MENU key event for the activity that owns the current session, including
     * down, up and repeats. It opens the dialog only on the first ACTION_DOWN, so holding the key
     * does not stack dialogs. Other keys, and other activities, return false so normal handling
     * continues.
     */
    public static boolean key(Activity activity, KeyEvent event) {
        Object session = session();
        if (session == null || read(session, "activity") != activity || event == null
                || event.getKeyCode() != KeyEvent.KEYCODE_MENU)
            return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            show(activity);
        return true;
    }

    /**
     * Does nothing if the diagnostic row already exists under root. Otherwise it looks up the
     * auto_start_bg id by name and passes that view as the reference row, or null when the id is
     * not found, in which case install inserts nothing.
     */
    public static void bind(View root) {
        try {
            if (root == null || root.findViewWithTag("ott_playback_diagnostic230") != null)
                return;
            int id = root.getResources().getIdentifier("auto_start_bg", "id", root.getContext().getPackageName());
            DiagnosticRow234.install(root, id == 0 ? null : root.findViewById(id));
        } catch (Exception ignored) {
        }
    }

    /**
     * Unwraps ContextWrapper chains at most 8 levels deep to find the hosting Activity. It returns
     * null for a context that is not a wrapper, for a wrapper whose base is itself, and for a
     * chain that is too deep.
     */
    static Activity activity(Context context) {
        for (int i = 0; i < 8 && context != null; i++) {
            if (context instanceof Activity)
                return (Activity) context;
            if (!(context instanceof android.content.ContextWrapper))
                return null;
            Context base = ((android.content.ContextWrapper) context).getBaseContext();
            if (base == context)
                return null;
            context = base;
        }
        return null;
    }

    /**
     * Reads a static field of a class in this package by name, bypassing access checks, and throws
     * if the class or the field does not exist.
     */
    static Object field(String owner, String name) throws Exception {
        Field field = Class.forName("ott.vlc." + owner).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Returns null when Mini101 or its field is absent, and also when no session is set.
     */
    static Object session() {
        try {
            return field("Mini101", "session");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any failure inside Surface229.read becomes null, so callers can pass the result straight
     * into the next read or call.
     */
    static Object read(Object target, String field) {
        try {
            return Surface229.read(target, field);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Invokes a public no-argument method, including inherited ones found by getMethod. A null
     * target, a missing method or an exception thrown by the method all yield null.
     */
    static Object call(Object target, String name) {
        if (target == null)
            return null;
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null values appear in the report as "sin dato".
     */
    static String flag(Object value) {
        return value == null ? "sin dato" : value.toString();
    }

    static String view(View view) {
        // Gives text such as 1280×720, visible=true.
        return view == null ? "no existe" : view.getWidth() + "×" + view.getHeight() + ", visible=" + view.isShown();
    }

    /**
     * Every value comes through read or call, so a missing player, flow or track shows as "sin
     * dato" instead of throwing. The surface and loading-layer lines appear only when those fields
     * hold views.
     */
    static String snapshot(Object session) {
        StringBuilder text = new StringBuilder();
        if (session == null)
            return "Miniatura: sin sesión activa\n";
        Object player = read(session, "player");
        Object vlcVout = call(player, "getVLCVout");
        Object track = call(player, "getCurrentVideoTrack");
        Object flow = read(session, "flow");
        Object texture = read(session, "texture");
        Object status = read(session, "status");
        text.append("Sesión cerrada: ").append(flag(read(session, "closed")))
                .append("\nPantalla completa: ").append(flag(read(flow, "full")))
                .append("\nVídeo marcado preparado: ").append(flag(read(session, "videoReady")))
                .append("\nVLC reproduciendo: ").append(flag(call(player, "isPlaying")))
                .append("\nPistas de vídeo: ").append(flag(call(player, "getVideoTracksCount")))
                .append("\nSalida VLC conectada: ").append(flag(call(vlcVout, "areViewsAttached"))).append('\n');
        // Event statistics belong to the session that produced them, so they are left out when the
        // events came from another session or none has arrived yet.
        if (observed.get() == session)
            text.append("Salidas de vídeo (evento VLC): ").append(vout)
                    .append("\nÚltimo evento VLC: 0x").append(Integer.toHexString(lastEvent)).append('\n');
        if (track != null)
            text.append("Pista actual: ").append(flag(read(track, "width"))).append('×')
                    .append(flag(read(track, "height"))).append('\n');
        else
            text.append("Pista actual: sin dato\n");
        if (texture instanceof View)
            text.append("Superficie: ").append(view((View) texture)).append('\n');
        // A SurfaceView is also a View, so it gets both the size line above and this validity
        // line.
        if (texture instanceof android.view.SurfaceView)
            text.append("Superficie válida: ")
                    .append(Surface229.available((android.view.SurfaceView) texture)).append('\n');
        if (status instanceof View)
            text.append("Capa de carga visible: ").append(((View) status).isShown()).append('\n');
        return text.toString();
    }

    /**
     * Iterates ring while holding the Health class monitor, which is the same lock used by any
     * static synchronized method of Health.
     */
    static String events() {
        try {
            synchronized (Class.forName("ott.vlc.Health")) {
                Object list = field("Health", "ring");
                if (list instanceof Iterable) {
                    ArrayList<String> rows = new ArrayList<>();
                    for (Object row : (Iterable<?>) list) {
                        String value = String.valueOf(row);
                        // Keeps only rows made of digits, one space and an uppercase code, such as
                        // "123 ABC_1"; any other row is dropped.
                        if (value.matches("[0-9]{1,20} [A-Z0-9_]{1,40}"))
                            rows.add(value);
                    }
                    StringBuilder text = new StringBuilder();
                    // Prints the last 12 matching rows, oldest first. With 30 rows, i runs from 18
                    // to 29; with 5 rows it starts at 0.
                    for (int i = Math.max(0, rows.size() - 12); i < rows.size(); i++)
                        text.append(rows.get(i)).append('\n');
                    return text.toString();
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when ring is not Iterable or when any reflective step throws.
        return "Sin eventos disponibles\n";
    }

    /**
     * Builds a header with the app version and device, followed by a body. The body is the saved
     * capture when no session is active and one exists; otherwise it is a live snapshot, which
     * reads "sin sesión activa" when session is null.
     */
    public static String report(Context context) {
        String version;
        try {
            // Any failure here, including a null context, leaves the version as "sin dato".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            version = "sin dato";
        }
        Object session = session();
        String body = session == null && captured != null ?
                "Captura de la última reproducción, antes de salir:\n" + captured :
                snapshot(session) + Surface229.status() + "\n\nÚltimos eventos locales:\n" + events();
        return "OTT GOLD · Diagnóstico de reproducción\nVersión: " + version + "\nEquipo: "
                + Build.MANUFACTURER + ' ' + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n\n" + body;
    }

    /**
     * Returns false with no change when there is no session, when status is not a View, or when
     * the session reports itself closed.
     */
    static boolean hide(Object session) {
        Object status = read(session, "status");
        if (!(status instanceof View) || Boolean.TRUE.equals(read(session, "closed")))
            return false;
        ((View) status).setVisibility(View.GONE);
        return true;
    }

    /**
     * Ignored for a null activity or one that is finishing, because a dialog cannot be shown on
     * either.
     */
    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xff10141b);
        TextView text = new TextView(activity);
        text.setText(report(activity));
        text.setTextColor(0xffeeeeee);
        text.setTextSize(16f);
        text.setPadding(24, 12, 24, 12);
        text.setTextIsSelectable(true);
        scroll.addView(text);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Diagnóstico de reproducción").setView(scroll).setPositiveButton("Cerrar", null)
                .setNeutralButton("Copiar informe", null).setNegativeButton("Ocultar aviso (prueba)", null).create();
        // The window size and the button setup must come after show, because AlertDialog creates
        // its buttons only once it is shown. The dialog takes 90% of the display width and 86% of
        // its height.
        dialog.show();
        dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.86));
        // Attaching the listener directly to the button, instead of through the builder, keeps
        // Copy from dismissing the dialog. The report is rebuilt at click time, so the copied text
        // can differ from the text on screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null)
                    clipboard.setPrimaryClip(ClipData.newPlainText("Diagnóstico OTT GOLD", report(activity)));
                Toast.makeText(activity, "Informe copiado", Toast.LENGTH_SHORT).show();
            }
        });
        // Hides the loading layer of whichever session is current at click time, then closes the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) {
                boolean hidden = hide(session());
                Toast.makeText(activity, hidden ? "Aviso oculto: vuelve al canal y comprueba si hay imagen" :
                        "No hay una miniatura activa", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        LiveTv219.control(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        LiveTv219.control(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        LiveTv219.control(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
            dialog.getButton(id).setTextColor(Color.WHITE);
        // Puts the initial D-pad focus on the Close button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Hands an explicit reference row to DiagnosticRow234.install.
     */
    static android.widget.Button insert(View root, View reference) {
        return DiagnosticRow234.install(root, reference);
    }
}
