/*
 * Stores per-account sets of hidden folder ids in SharedPreferences and filters the app's folder
 * collections through them. Folder maps passed to live() or sparse() first have their display
 * names recorded in an in-memory cache per kind (0 live TV, 1 sections, 2 folders). Each call then
 * returns a new collection holding only the ids FolderChoice.visible lets through. Preference keys
 * and the name cache are scoped to a SHA-256 hash of Resume.scope(), and key() empties the cache
 * whenever that hash changes. bind() wires a settings row to choose(), which refills the cache by
 * reflection and opens edit() for one kind; edit() toggles ids in a working set, and its save step
 * stores the set and calls refresh() to reload the live and VOD lists.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** User-controlled folder visibility. */
public final class Folders {
    /**
     * Preferences file holding one string set of hidden ids per "accountHash:kind" key.
     */
    private static final String PREFS = "ott76_folders";
    /**
     * Display names per kind, keyed by folder id; emptied by key() when the account hash changes.
     */
    private static final Map<Integer, TreeMap<Integer, String>> NAMES = new HashMap<Integer, TreeMap<Integer, String>>();
    /**
     * Last hash seen by key(). It starts empty and account() never returns an empty string, so the
     * first key() call always adopts the current hash.
     */
    private static String account = "";

    /**
     * Reads a public field, including inherited ones, by name; throws when the field is missing,
     * and callers catch that.
     */
    static Object field(Object o, String n) throws Exception {
        return o.getClass().getField(n).get(o);
    }

    /**
     * Reads a public static field by class and field name; any failure, including a missing class,
     * gives null, so callers test the result with instanceof.
     */
    static Object global(String c, String n) {
        try {
            return Class.forName(c).getField(n).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Picks the Portuguese or English text by locale, Spanish otherwise. */
    static String words(String es, String pt, String en) {
        String l = Locale.getDefault().getLanguage();
        return "pt".equals(l) ? pt : "en".equals(l) ? en : es;
    }

    /**
     * Hex SHA-256 of the string form of Resume.scope(), called by reflection. Each of the 32 bytes
     * is masked with 255 so negative bytes print as two digits (-1 gives "ff"), giving 64
     * characters. Any failure returns "device", so all such cases share one key namespace.
     */
    static String account() {
        try {
            Method scope = Class.forName("ott.vlc.Resume").getDeclaredMethod("scope");
            scope.setAccessible(true);
            byte[] d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(scope.invoke(null)).getBytes("UTF-8"));
            StringBuilder h = new StringBuilder();
            for (byte b : d) h.append(String.format(Locale.US, "%02x", b & 255));
            return h.toString();
        } catch (Exception e) {
            return "device";
        }
    }

    /**
     * Builds "hash:kind", e.g. kind 2 gives "<hash>:2". Because every preference access and
     * names() goes through here, a changed account clears the cached names of all kinds before any
     * are read.
     */
    static String key(int kind) {
        String current = account();
        if (!current.equals(account)) {
            account = current;
            NAMES.clear();
        }
        return account + ":" + kind;
    }

    /**
     * Returns a mutable copy of the stored hidden ids, which are decimal strings; the copy matters
     * because a set returned by getStringSet must not be edited in place. The result is empty when
     * nothing is stored.
     */
    static Set<String> hidden(Context c, int kind) {
        return new HashSet<String>(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(key(kind), Collections.<String>emptySet()));
    }

    /**
     * Calls key() only for its account check, then lazily creates the kind's TreeMap; ascending id
     * order is the order edit() lists folders in.
     */
    static TreeMap<Integer, String> names(int kind) {
        key(kind);
        TreeMap<Integer, String> m = NAMES.get(kind);
        if (m == null) NAMES.put(kind, m = new TreeMap<Integer, String>());
        return m;
    }

    /**
     * Uses the value's public "name" field when it is a non-empty string; otherwise a localized
     * fallback, e.g. id 7 with English locale gives "Folder 7".
     */
    static String name(Object c, int id) {
        try {
            Object n = field(c, "name");
            if (n instanceof String && !((String) n).isEmpty()) return (String) n;
        } catch (Exception ignore) {}
        return words("Carpeta ", "Pasta ", "Folder ") + id;
    }

    /**
     * Only adds ids not yet cached, so an existing name wins; populate() clears a kind first when
     * it needs fresh names.
     */
    static void remember(Map<Integer, ?> values, int kind) {
        TreeMap<Integer, String> names = names(kind);
        for (Map.Entry<Integer, ?> e : values.entrySet()) {
            if (!names.containsKey(e.getKey())) names.put(e.getKey(), name(e.getValue(), e.getKey()));
        }
    }

    /** Return a new Live TV map so non-rendered folders cannot be selected. */
    public static HashMap<Integer, Object> live(Context c, Map<Integer, ?> values) {
        if (values == null) return null;
        remember(values, 0);
        HashMap<Integer, Object> out = new HashMap<Integer, Object>();
        for (Integer id : FolderChoice.visible(values.keySet(), hidden(c, 0))) out.put(id, values.get(id));
        return out;
    }

    /** Return a new VOD folder sparse array. */
    public static SparseArray sparse(Context c, SparseArray<?> values, int kind) {
        if (values == null) return null;
        // Copies the SparseArray into a map so remember() and FolderChoice can work on its keys;
        // the result keeps the original values for visible ids only.
        HashMap<Integer, Object> copy = new HashMap<Integer, Object>();
        for (int i = 0; i < values.size(); i++) copy.put(values.keyAt(i), values.valueAt(i));
        remember(copy, kind);
        SparseArray<Object> out = new SparseArray<Object>();
        for (Integer id : FolderChoice.visible(copy.keySet(), hidden(c, kind))) out.put(id, copy.get(id));
        return out;
    }

    /**
     * Rebuilds the name caches from the app's static folder collections. A kind is cleared only
     * when its source is present, so a missing source keeps earlier names. Kind 2 then gets every
     * item under groupModels, labelled "root name · getInit() of the item's name", overwriting any
     * name already cached for that id. A failure inside one root skips the rest of that root only.
     */
    @SuppressWarnings("unchecked")
    static void populate(Context c) {
        Object raw = global("data.ChannelRegistry", "groups");
        if (raw instanceof Map) {
            names(0).clear();
            remember((Map<Integer, ?>) raw, 0);
        }
        Object movies = global("app.data.ChannelData", "groupsL1");
        Object series = global("app.data.ChannelData", "groups");
        if (movies instanceof SparseArray) {
            names(1).clear();
            sparse(c, (SparseArray<?>) movies, 1);
        }
        if (series instanceof SparseArray) {
            names(2).clear();
            sparse(c, (SparseArray<?>) series, 2);
        }
        Object uncategorized = global("app.data.ChannelData", "groupModels");
        if (uncategorized instanceof Iterable) for (Object root : (Iterable<?>) uncategorized) {
            try {
                String rootName = String.valueOf(field(root, "group_name"));
                Object items = field(root, "items");
                if (!(items instanceof Iterable)) continue;
                for (Object item : (Iterable<?>) items) {
                    int id = ((Number) item.getClass().getMethod("getId").invoke(item)).intValue();
                    Object itemName = item.getClass().getMethod("getName").invoke(item);
                    String source = String.valueOf(itemName.getClass().getMethod("getInit").invoke(itemName));
                    names(2).put(id, rootName + " · " + source);
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity. It stops when a wrapper's base context
     * is itself, which avoids an endless loop, and returns null when no Activity is found.
     */
    static Activity activity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            Context next = ((ContextWrapper) c).getBaseContext();
            if (next == c) break;
            c = next;
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /**
     * No-op unless the view contains the tagged row; a click opens choose() only when the click
     * context unwraps to an Activity.
     */
    public static void bind(final View row) {
        final View r = row.findViewWithTag("ott76_folders");
        if (r == null) return;
        View title = r.findViewWithTag("ott76_folders_title");
        if (title instanceof TextView) ((TextView) title).setText(words("Carpetas visibles", "Pastas visíveis", "Visible folders"));
        r.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Activity a = activity(v.getContext());
                if (a != null) choose(a, r);
            }
        });
    }

    /**
     * Kind 0 is live TV and 1 is sections; every other kind gets the folders title.
     */
    static String title(int kind) {
        return kind == 0 ? words("TV en directo", "TV em direto", "Live TV") : kind == 1 ? words("Cine y series: apartados", "Filmes e séries: secções", "Movies and series: sections") : words("Cine y series: carpetas", "Filmes e séries: pastas", "Movies and series: folders");
    }

    /**
     * Populates first so each edit() dialog lists current folders. Focus starts on the Live TV
     * button. Restore removes the stored sets of all three kinds for the current account only.
     */
    static void choose(final Activity a, final View r) {
        populate(a);
        final Panels d = new Panels(a, words("Carpetas visibles", "Pastas visíveis", "Visible folders"), words("Elige qué carpetas aparecen. Ocultarlas no bloquea los canales ni sustituye el control parental.", "Escolha as pastas visíveis. Ocultar não bloqueia os canais nem substitui o controlo parental.", "Choose visible folders. Hiding folders does not block channels or replace parental controls."));
        Button first = null;
        for (final int kind : new int[] {0, 1, 2}) {
            Button b = d.add(title(kind), new Runnable() { @Override public void run() { d.dialog.dismiss(); edit(a, r, kind); } });
            if (first == null) first = b;
        }
        d.add(words("Restaurar todas las carpetas", "Restaurar todas as pastas", "Restore all folders"), new Runnable() {
            @Override public void run() {
                SharedPreferences.Editor e = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
                for (int i = 0; i < 3; i++) e.remove(key(i));
                e.apply(); refresh(a); d.dialog.dismiss(); r.requestFocus();
            }
        });
        d.show(first);
    }

    /**
     * Hidden ids get "○", shown ones "✓", e.g. id 5 in h with label "Sports" gives "○  Sports".
     */
    static String text(String l, int id, Set<String> h) { return (h.contains(String.valueOf(id)) ? "○  " : "✓  ") + l; }

    /**
     * Fails unless FolderChoice.keepsOne accepts all cached ids of the kind. For kind 2, the same
     * check is applied to the item ids of each groupModels root, so hiding every item of one root
     * is rejected. Roots whose reflection throws are not checked.
     */
    static boolean valid(Context c, int kind, Set<String> h) {
        if (!FolderChoice.keepsOne(names(kind).keySet(), h)) return false;
        if (kind == 2) {
            Object un = global("app.data.ChannelData", "groupModels");
            if (un instanceof Iterable) for (Object root : (Iterable<?>) un) {
                try {
                    Object items = field(root, "items");
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    if (items instanceof Iterable) for (Object item : (Iterable<?>) items) ids.add(((Number) item.getClass().getMethod("getId").invoke(item)).intValue());
                    if (!FolderChoice.keepsOne(ids, h)) return false;
                } catch (Exception ignore) {}
            }
        }
        return true;
    }

    static void edit(final Activity a, final View r, final int kind) {
        // Works on a snapshot of names and a copy of the hidden set; nothing is stored until save
        // runs.
        final TreeMap<Integer, String> values = new TreeMap<Integer, String>(names(kind));
        final Set<String> h = hidden(a, kind);
        final String prefKey = key(kind);
        final Map<Integer, Button> buttons = new HashMap<Integer, Button>();
        final Panels d = new Panels(a, title(kind), words("✓ visible · ○ oculta. Mantén al menos una carpeta por apartado. Las carpetas del sistema se conservan.", "✓ visível · ○ oculta. Mantenha uma pasta por secção. As pastas do sistema são mantidas.", "✓ shown · ○ hidden. Keep at least one folder per section. System folders are kept."));
        final Runnable save = new Runnable() {
            @Override public void run() {
                // The key was captured when the dialog opened; if the account changed since, save
                // returns without writing, so one account's choices never land under another's
                // key.
                if (!prefKey.equals(key(kind))) return;
                if (!valid(a, kind, h)) {
                    Toast.makeText(a, words("Deja al menos una carpeta visible en cada apartado.", "Deixe uma pasta visível em cada secção.", "Leave at least one visible folder in each section."), Toast.LENGTH_LONG).show();
                    return;
                }
                // Stores a copy so later toggles on h cannot touch the saved set.
                a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(prefKey, new HashSet<String>(h)).apply();
                refresh(a); d.dialog.dismiss(); r.requestFocus();
            }
        };
        Button first = d.add(words("Guardar cambios", "Guardar alterações", "Save changes"), save);
        // Clears the working set and relabels every button; the change is kept only if Save is
        // pressed afterwards.
        d.add(words("Mostrar todas", "Mostrar todas", "Show all"), new Runnable() { @Override public void run() { h.clear(); for (Map.Entry<Integer, Button> e : buttons.entrySet()) e.getValue().setText(text(values.get(e.getKey()), e.getKey(), h)); } });
        int n = 0;
        for (final Map.Entry<Integer, String> e : values.entrySet()) {
            final int id = e.getKey();
            // Negative ids get no button, so they cannot be hidden from this dialog.
            if (id < 0) continue;
            // The one-element array lets the click handler reach its own button, which exists only
            // after add() returns.
            final Button[] holder = new Button[1];
            holder[0] = d.add(text(e.getValue(), id, h), new Runnable() { @Override public void run() { String k = String.valueOf(id); if (!h.remove(k)) h.add(k); holder[0].setText(text(e.getValue(), id, h)); } });
            buttons.put(id, holder[0]);
            // The first folder button takes initial focus instead of the top Save button.
            if (n++ == 0) first = holder[0];
        }
        // With no cached names, a message row is shown that only closes the dialog.
        if (n == 0) d.add(words("Abre primero este apartado para cargar sus carpetas.", "Abra primeiro esta secção para carregar as pastas.", "Open this section first to load its folders."), new Runnable() { @Override public void run() { d.dialog.dismiss(); r.requestFocus(); } });
        d.add(words("Guardar cambios", "Guardar alterações", "Save changes"), save);
        d.add(words("Cancelar", "Cancelar", "Cancel"), new Runnable() { @Override public void run() { d.dialog.dismiss(); r.requestFocus(); } });
        d.show(first);
    }

    /**
     * Three independent try blocks, so a failure in one refresh does not skip the others.
     * BrowseState.destroy runs first. For live TV, pending messages with what 2 are removed from
     * mainHandler and the adapter is detached before loadGroups() runs. The VOD refresh runs only
     * when that object's rootView exists.
     */
    static void refresh(Activity a) {
        try { Class.forName("ott.vlc.BrowseState").getMethod("destroy", Activity.class).invoke(null, a); } catch (Exception ignore) {}
        try {
            Object live = field(a, "menuFragment");
            Object listObject = live == null ? null : field(live, "groupListView");
            if (listObject instanceof ListView) {
                Object h = field(live, "mainHandler");
                if (h instanceof Handler) ((Handler) h).removeMessages(2);
                ((ListView) listObject).setAdapter(null);
                live.getClass().getMethod("loadGroups").invoke(live);
            }
        } catch (Exception e) { Log.e("OTT-Folders", "Live folders refresh", e); }
        try {
            Object vod = field(a, "J");
            if (vod != null && field(vod, "rootView") != null) vod.getClass().getMethod("refreshLists").invoke(vod);
        } catch (Exception e) { Log.e("OTT-Folders", "VOD folders refresh", e); }
    }
}
