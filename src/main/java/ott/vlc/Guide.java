/*
 * Fills a panel in the live menu's preview area with the selected channel's current and next
 * programme. Programmes come first from the provider's per-channel EPG, read by reflection on a
 * single background executor. Otherwise they come from an XML guide that load keeps in the cache
 * directory, fetching a fresh copy at most every six hours on its own thread. bind attaches a
 * State to the menu and registers it, selected updates that State from the focused channel row,
 * and notifyStates re-renders every live State on the main thread whenever a guide is parsed.
 */
package ott.vlc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/** Shows the current and next programme of the selected channel in the live menu's preview area. */
public final class Guide {
    static final String SOURCE = "https://guide.example/guide.xml";
    /**
     * Replaced as a whole object by the loader thread; volatile so render on the main thread sees
     * the new guide.
     */
    static volatile GuideData data = new GuideData();
    /**
     * loading blocks a second loader, and loaded together with lastLoad skips reloads within six
     * hours; all three are written only under the class lock.
     */
    static boolean loading, loaded; static long lastLoad;
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs reflective provider EPG reads one at a time.
     */
    static final java.util.concurrent.ExecutorService reader =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Resolves an id by its resource name at run time; 0 comes back when no such id exists.
     */
    static int id(View view, String name) {
        return view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
    }

    static InputStream input(File file) throws Exception {
        BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
        // Peeks two bytes and rewinds: the gzip magic bytes 1f 8b select a decompressing stream,
        // so both plain and compressed guides parse.
        input.mark(2); int first = input.read(), second = input.read(); input.reset();
        return first == 0x1f && second == 0x8b ? new GZIPInputStream(input) : input;
    }
    static synchronized void load(final Context context) {
        // 6 * 60 * 60 * 1000 ms is six hours; a finished load, even a failed one, holds off the
        // next for that long.
        if (loading || (loaded && System.currentTimeMillis() - lastLoad < 6 * 60 * 60 * 1000L)) return;
        loading = true;
        new Thread(new Runnable() { public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            File cache = new File(context.getCacheDir(), "ott-guide.xml");
            File temp = new File(context.getCacheDir(), "ott-guide.part");
            try {
                // A cached guide is parsed and shown first, so the panel has data before any
                // download finishes.
                if (cache.isFile()) {
                    try (InputStream input = input(cache)) {
                        data = GuideData.parse(input, System.currentTimeMillis());
                        notifyStates();
                    } catch (Exception ignored) {
                        // an unreadable cache still lets a fresh download run
                    }
                }
                // Downloads only when the cache file is missing or its modification time is more
                // than six hours old, separately from the in-memory timer.
                if (!cache.isFile() || System.currentTimeMillis() - cache.lastModified() > 6 * 60 * 60 * 1000L) {
                    try {
                        FeatureNet.download(SOURCE, temp, 20000000L);
                        GuideData fresh;
                        try (InputStream input = input(temp)) {
                            fresh = GuideData.parse(input, System.currentTimeMillis());
                        }
                        // A guide with no programmes counts as a failure, so it replaces neither
                        // the current data nor the cached file.
                        if (fresh.programs.size() < 1) throw new IOException("empty guide");
                        data = fresh;
                        // Moves the download over the cache; if the first rename fails, the old
                        // file is deleted and the rename tried again.
                        if (!temp.renameTo(cache)) { cache.delete(); temp.renameTo(cache); }
                        notifyStates();
                    } catch (Exception ignored) {
                        temp.delete(); // drop the failed or empty download; the previous guide stays
                    }
                }
            } finally {
                // Runs on every exit, so loading is cleared even when parsing or the download
                // throws.
                synchronized (Guide.class) { loading = false; loaded = true; lastLoad = System.currentTimeMillis(); }
            }
        }}, "OTT-EPG").start();
    }

    /**
     * Weak references let a menu's State be collected; notifyStates prunes the cleared ones.
     */
    static final ArrayList<WeakReference<State>> states = new ArrayList<WeakReference<State>>();
    static void notifyStates() {
        main.post(new Runnable() { public void run() {
            // Walking backwards keeps the indices valid while cleared entries are removed.
            for (int i = states.size() - 1; i >= 0; i--) {
                State state = states.get(i).get();
                if (state == null) states.remove(i); else state.render();
            }
        }});
    }
    public static void bind(View menu) {
        try {
            // The State is stored as a tag under the id named ott_guide_state, which selected
            // looks up again from the row's root view.
            State st = new State(menu); menu.setTag(id(menu, "ott_guide_state"), st);
            states.add(new WeakReference<State>(st));
            load(menu.getContext().getApplicationContext());
        } catch (Exception ignored) {}
    }
    public static void selected(View item) {
        if (item == null) return;
        View menu = item.getRootView().findViewById(R.id.live_menu);
        if (menu == null) return;
        Object value = menu.getTag(id(menu, "ott_guide_state"));
        if (value instanceof State) {
            // The row's tag becomes the channel bean for the provider EPG, and the channel_name
            // text becomes the key into the XML guide.
            State st = (State) value; st.bean = item.getTag(); TextView name = (TextView) item.findViewById(R.id.channel_name);
            st.name = name == null ? "" : name.getText().toString(); st.render();
            // Re-renders 1.5 s after selection; removing first keeps at most one pending run per
            // State.
            menu.removeCallbacks(st); menu.postDelayed(st, 1500);
        }
    }
    /**
     * Owns the preview panel built for one menu and re-renders it; it is also the Runnable that
     * selected schedules to poll again.
     */
    static final class State implements Runnable {
        final WeakReference<View> weak; volatile Object bean; final TextView current, times, next, source; final ProgressBar bar; int retries;
        /**
         * Provider programmes for cachedBean, the read-in-flight flag and the time of the last
         * read; the cache fields are assigned only on the main thread.
         */
        List<GuideData.Program> nativeCache = java.util.Collections.emptyList(); Object cachedBean; boolean reading; long lastNativeRead;
        String name = "";
        State(View menu) {
            weak = new WeakReference<View>(menu);
            FrameLayout preview = (FrameLayout) menu.findViewById(id(menu, "ott_preview"));
            LinearLayout panel = new LinearLayout(menu.getContext());
            panel.setOrientation(LinearLayout.VERTICAL); panel.setBackgroundColor(0xf5181818); panel.setPadding(12, 6, 12, 6);
            current = label(panel, "Selecciona un canal", 16);
            times = label(panel, "", 12); bar = new ProgressBar(menu.getContext(), null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
            panel.addView(bar, new LinearLayout.LayoutParams(-1, 7));
            next = label(panel, "", 14); source = label(panel, "", 10);
            preview.addView(panel, new FrameLayout.LayoutParams(-1, -1)); ChannelPanel.layout(preview, panel);
        }
        TextView label(LinearLayout parent, String text, int sp) {
            TextView view = new TextView(parent.getContext()); Language.set(view, text); view.setTextColor(0xffe7dfd0);
            view.setTextSize(sp); view.setIncludeFontPadding(false); view.setMaxLines(2); view.setEllipsize(TextUtils.TruncateAt.END);
            // Each label gets an equal weight share of the panel's height.
            parent.addView(view, new LinearLayout.LayoutParams(-1, 0, 1)); return view;
        }
        public void run() {
            // Stops polling once the menu has been collected or detached from its window.
            View menu = weak.get(); if (menu == null || menu.getWindowToken() == null) return;
            if (menu.isShown()) { load(menu.getContext().getApplicationContext()); render(); }
            // Example: runs 1 to 4 reschedule after 1500 ms, and from the fifth run on the delay
            // is 30000 ms.
            menu.postDelayed(this, ++retries < 5 ? 1500 : 30000);
        }
        ArrayList<GuideData.Program> nativePrograms(Object channel) {
            ArrayList<GuideData.Program> out = new ArrayList<GuideData.Program>(); if (channel == null) return out;
            try {
                // A positive getEpgSameAs value names the channel whose EPG is shared; otherwise
                // the channel's own getChid is used.
                int source = ((Number) channel.getClass().getMethod("getEpgSameAs").invoke(channel)).intValue();
                int chid = source > 0 ? source : ((Number) channel.getClass().getMethod("getChid").invoke(channel)).intValue();
                Object map = Class.forName("data.EpgHelper").getMethod("loadEpg", int.class).invoke(null, Integer.valueOf(chid));
                if (map instanceof Map) for (Object lists : ((Map<?, ?>) map).values())
                    if (lists instanceof List) for (Object event : (List<?>) lists) {
                        long start = ((Number) event.getClass().getMethod("getTime").invoke(event)).longValue();
                        long end = ((Number) event.getClass().getMethod("getEndTime").invoke(event)).longValue();
                        // Events whose start is not before their end are dropped.
                        if (start < end) out.add(new GuideData.Program(String.valueOf(event.getClass().getMethod("getName").invoke(event)), start, end));
                    }
            } catch (Exception ignored) {
                // a failed reflective read keeps whatever was collected so far
            }
            // Sorted by start time, since events are merged from every list in the map.
            java.util.Collections.sort(out, new java.util.Comparator<GuideData.Program>() { public int compare(GuideData.Program a, GuideData.Program b) { return a.start < b.start ? -1 : a.start > b.start ? 1 : 0; } });
            return out;
        }
        void requestNative() {
            final Object channel = bean; if (channel == null || reading) return;
            // Example: a re-read for the same channel waits 2000 ms after an empty result and
            // 30000 ms after a non-empty one.
            if (cachedBean == channel && android.os.SystemClock.elapsedRealtime() - lastNativeRead < (nativeCache.isEmpty() ? 2000 : 30000)) return;
            reading = true; reader.execute(new Runnable() { public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // Skips the read if the selection changed before the task ran, and the result is
                // applied on the main thread only if the same bean is still selected.
                final List<GuideData.Program> fresh = bean == channel ? nativePrograms(channel) : java.util.Collections.<GuideData.Program>emptyList();
                main.post(new Runnable() { public void run() { reading = false; if (bean == channel) { nativeCache = fresh; cachedBean = channel; lastNativeRead = android.os.SystemClock.elapsedRealtime(); render(); } } });
            }});
        }
        void render() {
            View menu = weak.get(); if (menu == null) return; long now = System.currentTimeMillis();
            // Provider data counts only if it was read for the bean that is selected now.
            requestNative(); List<GuideData.Program> nativeList = cachedBean == bean ? nativeCache : java.util.Collections.<GuideData.Program>emptyList();
            GuideData.Program now1 = GuideData.current(nativeList, now), then = GuideData.next(nativeList, now); boolean external = false;
            // Falls back to the XML guide, looked up by channel name, only when the provider list
            // gives neither a current nor a next programme.
            if (now1 == null && then == null) { external = true; nativeList = data.find(name); now1 = GuideData.current(nativeList, now); then = GuideData.next(nativeList, now); }
            // Sizes are pixels for a menu 1920 wide, scaled by the actual width; before layout the
            // scale is 1.
            float scale = menu.getWidth() > 0 ? menu.getWidth() / 1920f : 1; for (TextView view : new TextView[]{current, times, next, source})
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (view == current ? 25 : view == next ? 22 : view == times ? 21 : 16) * scale);
            // Times show as HH:mm in Madrid time, whatever the device's zone.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            Language.set(current, now1 == null ? (name.length() == 0 ? "Selecciona un canal" : "Sin programa actual disponible") : "AHORA · " + now1.title);
            Language.set(times, now1 == null ? "" : format.format(new Date(now1.start)) + " – " + format.format(new Date(now1.end)));
            bar.setProgress(GuideData.percent(now1, now));
            Language.set(next, then == null ? "Siguiente: sin información" : "DESPUÉS · " + format.format(new Date(then.start)) + " · " + then.title);
            Language.set(source, external && nativeList.size() > 0 ? "EPG España · guideuser/epg" : nativeList.size() > 0 ? "EPG del proveedor" : "Sin cobertura EPG");
            TextView empty = (TextView) menu.findViewById(id(menu, "ott_epg_empty"));
            if (empty != null && nativeList.size() == 0)
                Language.set(empty, "La información del programa aparecerá aquí cuando esté disponible.");
            if (external && nativeList.size() > 0) {
                TextView emptyStatus = (TextView) menu.findViewById(id(menu, "ott_epg_empty"));
                StringBuilder sb = new StringBuilder(); int count = 0;
                // Lists at most three upcoming XML programmes: count++ < 3 is only checked for
                // programmes that start after now.
                for (GuideData.Program program : nativeList)
                    if (program.start > now && count++ < 3) sb.append(format.format(new Date(program.start))).append(" · ")
                            .append(program.title).append("\n");
                if (emptyStatus != null) Language.set(emptyStatus, sb.length() == 0 ? "Sin más programación disponible" : sb.toString().trim());
            }
        }
    }
}
