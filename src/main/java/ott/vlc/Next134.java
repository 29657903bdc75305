/*
 * Offers the next source of a series once one finishes. remember() caches series beans keyed by
 * getChid(), read through reflection, and next() maps a Progress to the following source of its
 * bean. add(), vlcEnded() and sample() offer that source as a panel button or a dialog. All caches
 * reset when Resume.scope() changes, and a choice made in the player waits in pending until
 * returned() runs for the host Activity.
 */
package ott.vlc;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;

public final class Next134 {
    static String account;
    /**
     * Insertion-ordered, so eviction drops the first-inserted key; putting a known chid again
     * keeps its old place.
     */
    static final LinkedHashMap<Integer, Object> beans = new LinkedHashMap<>();
    static final WeakHashMap<Activity, Progress> pending = new WeakHashMap<>();
    /**
     * Sessions or sources already offered, so each gets at most one dialog; weak keys let them be
     * collected.
     */
    static final WeakHashMap<Object, Boolean> offered = new WeakHashMap<>();

    static Object invoke(Object bean, String method) throws Exception {
        return bean.getClass().getMethod(method).invoke(bean);
    }

    /**
     * Called first by remember() and next(): a scope change clears all three maps so no bean or
     * offer crosses scopes.
     */
    static void account() {
        String current = Resume.scope();
        if (!Rules134.sameScope(current, account)) { beans.clear(); pending.clear(); offered.clear(); account = current; }
    }

    public static synchronized void remember(Object bean) {
        try {
            account();
            if (account != null && bean != null) {
                Poster141.remember(bean);
                // Example: after 40 distinct chids, a 41st insert evicts the first. Any reflection
                // or cast failure is swallowed, after Poster141 has already seen the bean.
                beans.put(((Number) invoke(bean, "getChid")).intValue(), bean);
                while (beans.size() > 40) beans.remove(beans.keySet().iterator().next());
            }
        } catch (Exception ignored) {}
    }

    static synchronized Progress next(final Progress p) {
        try {
            account();
            if (p == null || !Rules134.sameScope(p.scope, account)) return null;
            if (!"VOD".equals(p.type) && !"STATIC".equals(p.type)) return null; // sólo VOD
            Object bean = beans.get(p.chid);
            // Only beans whose getLevel() is 0 or below, with at least two sources, can advance.
            if (bean == null || ((Number) invoke(bean, "getLevel")).intValue() > 0) return null;
            List<?> sources = (List<?>) invoke(bean, "getSources");
            if (sources == null || sources.size() < 2) return null;
            String[] ids = new String[sources.size()], names = new String[sources.size()];
            for (int i=0; i<sources.size(); i++) {
                ids[i] = String.valueOf(invoke(sources.get(i), "getId"));
                names[i] = String.valueOf(invoke(sources.get(i), "getSubTitle"));
            }
            // A negative index means the current source is the last one.
            int at = Rules134.next(ids, names, p.subId);
            if (at < 0) return null; // al final
            String address = String.valueOf(invoke(sources.get(at), "getAddress"));
            // String.valueOf turns a null address into the text null, so that is rejected too.
            if (address.length() == 0 || address.equals("null")) return null;
            Progress n = new Progress();
            n.scope = p.scope; n.chid = p.chid; n.name = p.name; n.type = p.type;
            n.subId = ids[at]; n.episode = names[at]; n.address = address;
            n.key = Progress.keyFor(n);
            return n;
        } catch (Exception e) { return null; }
    }

    /** Añade el botón al panel. Tap = ir al siguiente episodio. */
    public static void add(final Panels panel, final Activity activity, final Progress p) {
        // The next source is fixed when the panel is built; the tap rechecks the scope before
        // opening it at position 0.
        final Progress n = next(p);
        if (n == null) return;
        panel.add("▶ Siguiente episodio · " + n.episode, new Runnable() { @Override public void run() {
            if (!Rules134.sameScope(p.scope, Resume.scope())) return;
            panel.dialog.dismiss();
            Resume.open(activity, n, 0);
        }});
    }

    /** VLC terminó solo: oferta el siguiente y, si acepta, lo arranca al volver. */
    public static boolean vlcEnded(final Activity player) {
        try {
            final Resume.Session vs = Resume.vlcSession(player);
            // Returns false, leaving the player alone, when there is no session, it was already
            // offered, no next source exists or the host is gone or finishing.
            if (vs == null || offered.containsKey(vs)) return false;
            final Progress n = next(vs.record);
            final Activity host = vs.host.get();
            if (n == null || host == null || host.isFinishing()) return false;
            offered.put(vs, true);
            android.app.AlertDialog d = new android.app.AlertDialog.Builder(player)
                .setTitle("Episodio terminado").setMessage("¿Quieres ver el siguiente?\n" + n.episode)
                .setPositiveButton("Siguiente episodio", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface i, int w) {
                        // Every button and cancel finish the player; only the positive one parks
                        // the next source for returned() to start on the host.
                        if (Rules134.sameScope(n.scope, Resume.scope())) pending.put(host, n);
                        player.finish();
                    }})
                .setNegativeButton("Volver", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface i, int w) { player.finish(); }})
                .create();
            d.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                public void onCancel(android.content.DialogInterface i) { player.finish(); }});
            // Focus starts on the positive button for D-pad use.
            d.show(); d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).requestFocus();
            return true;
        } catch (Exception e) { return false; }
    }

    /** Al volver del player: si el usuario aceptó el siguiente, reproducirlo. */
    public static void returned(final Activity host) {
        final Progress n = pending.remove(host);
        if (n == null) return;
        // While the Bridge class's static active field is true this re-posts every 50 ms, giving
        // up without playing on the 40th check, about two seconds.
        host.getWindow().getDecorView().post(new Runnable() { int tries;
            @Override public void run() {
                try {
                    if (host.isFinishing() || !Rules134.sameScope(n.scope, Resume.scope())) return;
                    if (Class.forName("ott.vlc.Bridge").getField("active").getBoolean(null)) { if (++tries < 40) host.getWindow().getDecorView().postDelayed(this, 50); return; }
                    Resume.open(host, n, 0);
                } catch (Exception e) { Diagnostics134.event("NEXT_PLAY_FAIL"); }
            }
        });
    }

    /**
     * Observa de forma pasiva la fuente de la serie. Sin autoarranque:
     * el usuario sigue eligiendo cuándo terminar; sólo se muestra la oferta temprana.
     */
    public static void sample(Object source, long seconds, long duration, boolean paused) {
        // Offered at most once per source and never while Bridge.active is true; the record and
        // host fields are read by reflection.
        if (!Rules134.shouldOffer(paused, seconds, duration) || offered.containsKey(source)) return;
        try {
            if (Class.forName("ott.vlc.Bridge").getField("active").getBoolean(null)) return;
            java.lang.reflect.Field rf = source.getClass().getDeclaredField("record");
            rf.setAccessible(true); final Progress sample = (Progress) rf.get(source);
            java.lang.reflect.Field hf = source.getClass().getDeclaredField("host");
            hf.setAccessible(true); Object ref = ((java.lang.ref.WeakReference) hf.get(source)).get();
            if (!(ref instanceof Activity) || ((Activity) ref).isFinishing()) return;
            final Activity host = (Activity) ref;
            Progress current = Resume.metadata(host);
            // Offers only when the host's current metadata key equals the sampled record's key, so
            // a stale source cannot prompt.
            if (current == null || !current.key.equals(sample.key)) return;
            final Progress n = next(sample);
            if (n == null) return;
            // Marked offered before the dialog appears; the negative button just closes it and
            // nothing starts by itself.
            offered.put(source, true);
            new android.app.AlertDialog.Builder(host).setTitle("Episodio terminado")
                .setMessage("¿Quieres ver el siguiente?\n" + n.episode)
                .setPositiveButton("Siguiente episodio", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface i, int w) {
                        if (Rules134.sameScope(n.scope, Resume.scope())) Resume.open(host, n, 0);
                    }})
                .setNegativeButton("Volver", null).show();
        } catch (Exception ignored) {}
    }
}
