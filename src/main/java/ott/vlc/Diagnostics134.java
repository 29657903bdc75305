package ott.vlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named event counter of the add-on and the local report dialog of the maintenance screen. Every
 * Health.event passes through here, and loaders that do not use Health report their failures
 * directly. The counts are kept in prefs ott134_diagnostics, so failures from earlier runs still
 * show in the report after a restart.
 */
public final class Diagnostics134 {
    /** At most 64 distinct names are counted; a new name past that is only logged. */
    private static final TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
    private static SharedPreferences store;

    public static synchronized void event(String name) {
        if (name == null) return;
        Log.i("OTT134", name);
        Integer count = counts.get(name);
        if (count == null && counts.size() >= 64) return;
        counts.put(name, count == null ? 1 : count + 1);
        if (store != null) store.edit().putInt(name, counts.get(name)).apply();
    }

    /**
     * Runs for every activity that starts Health; only the first call opens the store, merges the
     * counts of earlier runs and saves those counted before it.
     */
    public static synchronized void install(Activity activity) {
        if (store != null || activity == null) return;
        store = activity.getApplicationContext().getSharedPreferences("ott134_diagnostics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, ?> saved : store.getAll().entrySet()) {
            if (!(saved.getValue() instanceof Integer)) continue;
            Integer count = counts.get(saved.getKey());
            if (count == null && counts.size() >= 64) continue;
            counts.put(saved.getKey(), (count == null ? 0 : count) + (Integer) saved.getValue());
        }
        for (Map.Entry<String, Integer> row : counts.entrySet()) editor.putInt(row.getKey(), row.getValue());
        editor.apply();
    }

    static synchronized String counts() {
        if (counts.isEmpty()) return "Sin eventos registrados\n";
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Integer> row : counts.entrySet())
            b.append(row.getKey()).append(" × ").append(row.getValue()).append('\n');
        return b.toString();
    }

    /**
     * The local report (Health.report plus the event counts) in a scrolling, selectable text, with
     * Compartir, Copiar and Cerrar; the text is built once, so both buttons send the same report.
     */
    public static void show(SupportActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        String report = Health.report(activity) + "\nRecuento de eventos:\n" + counts();
        ScrollView scroll = new ScrollView(activity);
        TextView text = new TextView(activity);
        text.setText(report);
        text.setTextColor(0xffeeeeee);
        text.setTextSize(16f);
        text.setPadding(24, 12, 24, 12);
        text.setTextIsSelectable(true);
        scroll.setBackgroundColor(0xff10141b);
        scroll.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Diagnóstico y conexión").setView(scroll)
            .setPositiveButton("Compartir", new ShareReportListener(activity, report))
            .setNeutralButton("Copiar", new CopyReportListener(activity, report))
            .setNegativeButton("Cerrar", null).show();
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            LiveTv219.control(dialog.getButton(id));
            dialog.getButton(id).setTextColor(Color.WHITE);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }
}
