/*
 * Lets the user reorder folders of types 0 to 2 and reapplies that order wherever folder id arrays
 * are shown. The adapter, forList and live entry points all end in apply, which reads the saved
 * order for the type from private preferences and rewrites the caller's Integer array in place
 * through FolderOrderRules.order. bind connects a tagged settings row to menu, which offers folder
 * visibility and one ordering entry per type, each opening an Editor. The Editor keeps a working
 * list of non-negative ids and a selected index, and writes preferences only when Save is pressed.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FolderOrder {
    /**
     * Preference file holding one comma-separated id list per key from Folders.key, read by saved
     * and written by the Editor's save handler.
     */
    static final String PREF = "ott81_folder_order";

    /**
     * Returns the stored order for the type's key, or the empty default when none is stored, which
     * order treats as having no saved ids.
     */
    static String saved(Context c, int type) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(Folders.key(type), "");
    }

    /**
     * A null context or array leaves ids untouched. ordered holds every distinct id: negatives
     * ascending, then saved ids, then the rest ascending. For example, ids {5,-2,3,7} with saved
     * "7,3" become {-2,7,3,5}, written back into the same array.
     */
    public static void apply(Context c, Integer[] ids, int type) {
        if (c == null || ids == null) return;
        List<Integer> ordered = FolderOrderRules.order(
                Arrays.asList(ids), saved(c, type));
        for (int i = 0; i < ids.length; i++) ids[i] = ordered.get(i);
    }

    /**
     * Reads the adapter's field named context through Folders.field. Any failure, including a
     * value that is not a Context, is logged and leaves ids in their current order.
     */
    public static void adapter(Object boundAdapter, Integer[] ids, int type) {
        try {
            apply((Context) Folders.field(boundAdapter, "context"), ids, type);
        } catch (Exception e) {
            android.util.Log.e("OTT-FolderOrder", "Adapter order", e);
        }
    }

    /**
     * Lists always use type 0, and a null list is ignored.
     */
    public static void forList(android.widget.ListView list, Integer[] ids) {
        if (list != null) apply(list.getContext(), ids, 0);
    }

    public static void live(Object host, Integer[] ids) {
        try {
            // The context comes from invoking "getContext" on the host by reflection. On any failure ids is
            // left as it was.
            Context c = (Context) host.getClass().getMethod("getContext").invoke(host);
            apply(c, ids, 0);
        } catch (Exception e) {
            android.util.Log.e("OTT-FolderOrder", "Live order", e);
        }
    }

    /**
     * Does nothing when root has no view tagged ott76_folders. A click resolves the Activity from
     * the clicked view's context and opens menu only when one is found.
     */
    public static void bind(final View root) {
        final View row = root.findViewWithTag("ott76_folders");
        if (row == null) return;
        View title = row.findViewWithTag("ott76_folders_title");
        if (title instanceof TextView)
            ((TextView) title).setText(Folders.words(
                    "Organizar carpetas", "Organizar pastas", "Organize folders"));
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity a = Folders.activity(v.getContext());
                if (a != null) menu(a, row);
            }
        });
    }

    /**
     * Folders.populate runs before the panel is built. Every entry dismisses the panel before
     * acting. Visibility goes to Folders.choose, each type opens an Editor, and Back returns focus
     * to the settings row.
     */
    static void menu(final Activity a, final View row) {
        Folders.populate(a);
        final Panels p = new Panels(a, Folders.words(
                "Organizar carpetas", "Organizar pastas", "Organize folders"),
                Folders.words("Elige qué carpetas aparecen y en qué orden.",
                        "Escolha as pastas visíveis e a sua ordem.",
                        "Choose visible folders and their order."));
        Button visibility = p.add(Folders.words(
                "Mostrar u ocultar carpetas", "Mostrar ou ocultar pastas",
                "Show or hide folders"), new Runnable() {
                    public void run() { p.dialog.dismiss(); Folders.choose(a, row); }
                });
        // The loop variable is final, so each Runnable opens the Editor for its own type.
        final int[] types = {0, 1, 2};
        for (final int type : types) {
            p.add(Folders.words("Ordenar: ", "Ordenar: ", "Order: ")
                    + Folders.title(type), new Runnable() {
                        public void run() {
                            p.dialog.dismiss();
                            new Editor(a, row, type).show();
                        }
                    });
        }
        p.add(Folders.words("Volver", "Voltar", "Back"), new Runnable() {
            public void run() { p.dialog.dismiss(); row.requestFocus(); }
        });
        p.show(visibility);
    }

    /**
     * A dialog for editing the order of one type's non-negative folder ids. ids is the working
     * list the buttons change, and current indexes into it, with -1 meaning no selection. Every
     * change is followed by render, so the rows, the selection text and the button states stay in
     * step.
     */
    static final class Editor {
        final Activity a;
        final View opener;
        final int type;
        final String accountKey;
        final Map<Integer, String> names;
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        final Dialog dialog;
        final TextView selected;
        final Button up, down;
        final ScrollView scroll;
        final LinearLayout rows;
        int current = -1;
        boolean closed;

        Editor(final Activity act, final View anchor, final int t) {
            a = act; opener = anchor; type = t;
            accountKey = Folders.key(type);
            // The TreeMap keeps names in ascending id order, and its key set is the set of ids
            // passed to order.
            names = new TreeMap<Integer, String>(Folders.names(type));
            // Negative ids are fixed system folders and are not reorderable.
            for (int id : FolderOrderRules.order(names.keySet(), saved(a, type)))
                if (id >= 0) ids.add(id);
            dialog = new Dialog(a);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = new LinearLayout(a);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(18), dp(14), dp(18), dp(14));
            content.setBackground(SportsGuide.plain(0xFF181818, 0xFF473A29, dp(20)));
            TextView title = text(Folders.words("Ordenar carpetas", "Ordenar pastas",
                    "Order folders") + " · " + Folders.title(type), 21, 0xFFE7BD69);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            content.addView(title);
            content.addView(text(Folders.words(
                    "Selecciona una carpeta y usa Subir/Bajar. Guarda para aplicar. Las carpetas del sistema permanecen fijas.",
                    "Selecione uma pasta e use Subir/Descer. Guarde para aplicar. As pastas de sistema ficam fixas.",
                    "Select a folder and use Move up/down. Save to apply. System folders stay fixed."),
                    14, 0xFFE7DFD0));
            selected = text("", 16, 0xFFFFFFFF);
            selected.setPadding(0, dp(9), 0, dp(7));
            content.addView(selected);
            LinearLayout actions = new LinearLayout(a);
            up = button(Folders.words("↑ Subir", "↑ Subir", "↑ Move up"));
            down = button(Folders.words("↓ Bajar", "↓ Descer", "↓ Move down"));
            Button save = button(Folders.words("Guardar orden", "Guardar ordem", "Save order"));
            actions.addView(up, new LinearLayout.LayoutParams(0, dp(46), 1f));
            actions.addView(down, new LinearLayout.LayoutParams(0, dp(46), 1f));
            actions.addView(save, new LinearLayout.LayoutParams(0, dp(46), 1.3f));
            content.addView(actions);
            scroll = new ScrollView(a);
            rows = new LinearLayout(a);
            rows.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(rows);
            content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            LinearLayout bottom = new LinearLayout(a);
            Button reset = button(Folders.words("Restaurar orden original",
                    "Restaurar ordem original", "Restore original order"));
            Button cancel = button(Folders.words("Cancelar", "Cancelar", "Cancel"));
            bottom.addView(reset, new LinearLayout.LayoutParams(0, dp(48), 2f));
            bottom.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1f));
            content.addView(bottom);
            dialog.setContentView(content);
            // With no ids loaded there is nothing to save or reset, so both buttons start
            // disabled.
            save.setEnabled(!ids.isEmpty()); reset.setEnabled(!ids.isEmpty());
            up.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { move(-1); }
            });
            down.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { move(1); }
            });
            reset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reset restores ascending order, which is also what order gives with no saved
                    // entry. It keeps the same folder selected by looking up its id after sorting.
                    // For example, selection 7 at index 0 of [7,3,5] ends at index 2 of [3,5,7].
                    // Nothing is stored until Save.
                    Integer keep = current >= 0 ? ids.get(current) : null;
                    Collections.sort(ids);
                    current = keep == null ? -1 : ids.indexOf(keep);
                    render();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { dialog.dismiss(); }
            });
            save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The account can change while the editor is open.
                    if (!accountKey.equals(Folders.key(type))) {
                        // On a mismatch nothing is written and the editor just closes.
                        Toast.makeText(a, "La cuenta ha cambiado. Abre de nuevo los ajustes.",
                                Toast.LENGTH_LONG).show();
                        dialog.dismiss(); return;
                    }
                    String encoded = FolderOrderRules.encode(ids);
                    SharedPreferences.Editor editor = Editor.this.a
                            .getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
                    // Comparing with a sorted copy detects the ascending default. For example,
                    // [3,5,7] removes the key, so later reads fall back to ascending order, while
                    // [7,3,5] stores "7,3,5".
                    ArrayList<Integer> sorted = new ArrayList<Integer>(ids);
                    Collections.sort(sorted);
                    // The original ascending order needs no saved entry.
                    if (ids.equals(sorted)) editor.remove(accountKey);
                    else editor.putString(accountKey, encoded);
                    editor.apply();
                    // SharedPreferences apply updates the in-memory values at once, so the refresh
                    // that follows sees the new order.
                    Folders.refresh(Editor.this.a);
                    dialog.dismiss();
                    Toast.makeText(a, Folders.words("Orden guardado", "Ordem guardada",
                            "Order saved"), Toast.LENGTH_SHORT).show();
                }
            });
            // Every way of closing, whether save, cancel, account mismatch or back, sets closed
            // and returns focus to the view that opened the editor.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    closed = true; opener.requestFocus();
                }
            });
        }

        /**
         * Converts dp to pixels, rounding and never returning less than 1. For example, at density
         * 2.0, dp(18) is 36 and dp(0) is 1.
         */
        int dp(int v) { return Math.max(1, Math.round(v * a.getResources().getDisplayMetrics().density)); }
        TextView text(String v, int sp, int color) {
            TextView t = new TextView(a); t.setText(v); t.setTextSize(sp); t.setTextColor(color); return t;
        }
        Button button(String v) {
            Button b = new Button(a); b.setText(v); b.setTextColor(0xFFFFFFFF);
            b.setTextSize(16); b.setAllCaps(false); b.setBackground(SportsGuide.background());
            b.setMinimumHeight(dp(46)); b.setPadding(dp(8), dp(5), dp(8), dp(5)); return b;
        }
        /**
         * The window is sized after show. Width is the smaller of 780dp and the screen width less
         * 24dp, and height is the screen height less 32dp. With an empty list the only child is
         * the notice text.
         */
        void show() {
            dialog.show();
            Window w = dialog.getWindow();
            w.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics m = a.getResources().getDisplayMetrics();
            w.setLayout(Math.min(dp(780), m.widthPixels - dp(24)), m.heightPixels - dp(32));
            render();
            if (rows.getChildCount() > 0) rows.getChildAt(0).requestFocus();
        }
        /**
         * Does nothing without a selection. FolderOrderRules.move swaps with the neighbour and
         * returns the new index, or the old index at either end, so the selection follows the
         * moved folder.
         */
        void move(int direction) {
            if (current < 0) return;
            current = FolderOrderRules.move(ids, current, direction);
            render();
            // When a move reaches an end, the pressed button becomes disabled, so focus moves to
            // the other direction button. For example, moving index 1 up makes current 0 and
            // disables up.
            if (direction < 0 && !up.isEnabled() && down.isEnabled()) down.requestFocus();
            if (direction > 0 && !down.isEnabled() && up.isEnabled()) up.requestFocus();
        }
        /**
         * Rebuilds every row from ids each time. Rows show 1-based positions, a check mark on the
         * selected row, and a hidden suffix when Folders.hidden for the type contains the id as a
         * string.
         */
        void render() {
            rows.removeAllViews();
            for (int position = 0; position < ids.size(); position++) {
                final int id = ids.get(position), index = position;
                String marker = position == current ? "✓  " : "";
                String suffix = Folders.hidden(a, type).contains(String.valueOf(id))
                        ? Folders.words(" · oculta", " · oculta", " · hidden") : "";
                Button row = button(marker + (position + 1) + ". " + names.get(id) + suffix);
                row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                p.setMargins(0, dp(4), 0, dp(4));
                rows.addView(row, p);
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Selects by the row's position at build time, then moves focus to an
                        // enabled direction button.
                        current = index; render();
                        if (up.isEnabled()) up.requestFocus(); else if (down.isEnabled()) down.requestFocus();
                    }
                });
            }
            selected.setText(current < 0 ? Folders.words("Ninguna carpeta seleccionada",
                    "Nenhuma pasta selecionada", "No folder selected")
                    : Folders.words("Seleccionada: ", "Selecionada: ", "Selected: ")
                    + names.get(ids.get(current)));
            // Up is enabled above index 0 and down below the last index. With no selection both
            // are disabled.
            up.setEnabled(current > 0); down.setEnabled(current >= 0 && current < ids.size() - 1);
            if (ids.isEmpty()) rows.addView(text(Folders.words(
                    "Abre primero este apartado para cargar sus carpetas.",
                    "Abra primeiro esta secção para carregar as pastas.",
                    "Open this section first to load its folders."), 18, 0xFFFFFFFF));
        }
    }
}
