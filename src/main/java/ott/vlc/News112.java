/*
 * Shows a dialog of recently added movies and series taken from a remote feed. The feed is
 * downloaded on a single network thread, checked, saved to the cache directory and kept in static
 * memory. A separate local thread then filters it down to items whose named folder is visible to
 * the user. Clicking an item searches those folders' channel lists on a two-thread pool and opens
 * the one match it finds. Each background result is posted back to the main thread and dropped
 * unless a counter taken at submission still matches and the dialog is still current.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class News112 {
    /**
     * Redirects are refused when this is fetched, so it must answer 200 directly.
     */
    static final String FEED = "https://news.example/guia-data/novedades.json";
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single-threaded, so two feed downloads never run at once; the loading flag also skips
     * requests made while one is pending.
     */
    static final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Resolves clicked titles; stale jobs stop themselves by comparing openTicket, so two threads
     * never open two titles.
     */
    static final ExecutorService resolver = Executors.newFixedThreadPool(2);
    /**
     * Single thread for render filtering, so renders finish in submit order; turn tickets still
     * discard all but the newest.
     */
    static final ExecutorService local = Executors.newSingleThreadExecutor();
    /**
     * Weak, so a dismissed page can be collected; show replaces it only when no dialog is showing.
     */
    static WeakReference<Page> page = new WeakReference<Page>(null);
    /**
     * Last validated feed, shared by every page; written on the network thread, read as a snapshot
     * by render, and reloaded from the disk copy when null.
     */
    static JSONObject cached;
    /**
     * elapsedRealtime of the last successful download, where 0 forces a download; with the 300000
     * ms window a load four minutes after a fetch uses the cache, one at five minutes downloads
     * again.
     */
    static long checkedAt;

    /**
     * One dialog bound to its activity and to the scope at creation, holding the selected kind,
     * status prefix and the counters that invalidate stale background work.
     */
    static final class Page {
        final Activity activity;
        final View opener;
        final String key;
        final Dialog d;
        final LinearLayout root, body;
        final TextView status;
        /**
         * kind is passed to the visibility filter in render; message is the status prefix set by
         * the last load.
         */
        String kind = "movie", message = "Novedades publicadas desde el panel de administración.";
        boolean loading, starting, navigationClose;
        /**
         * Volatile because resolver threads read it in valid(); each resolve increments it, so
         * earlier jobs stop at their next check.
         */
        volatile int openTicket;
        /**
         * turn is bumped by every render and by dismissal, so a queued render result after
         * dismissal never matches; pageIndex resets to 0 on a kind change.
         */
        int turn, pageIndex;
        Page(final Activity a, View o) {
            // current() compares this captured scope against the live one, so the page goes stale
            // if the scope changes or is null.
            this.activity = a; opener = o; key = scope(); d = new NewsSection114(a);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE); root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24, 16, 24, 16);
            root.setBackgroundColor(0xff101112);
            TextView t = new TextView(a); t.setText("NOVEDADES · MEDIA PLAY");
            t.setTextSize(24); t.setTextColor(0xffe7bd69); root.addView(t);
            LinearLayout row = new LinearLayout(a);
            // Buttons are created in this fixed order, and the loop below assigns ids by position:
            // 14751504 for the first through 14751507 for the last.
            for (final String action : new String[] {"movie", "series", "refresh", "close"}) {
                Button b = new Button(a); b.setText(action.equals("movie") ? "Películas recién añadidas"
                        : action.equals("series") ? "Series recién añadidas"
                        : action.equals("refresh") ? "Actualizar" : "Volver");
                b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(SportsGuide.background());
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refresh forces a download; switching kind resets paging before
                        // re-rendering.
                        if (action.equals("close")) d.dismiss(); else if (action.equals("refresh")) load(true);
                        else { kind = action; pageIndex = 0; render(); }
                    }
                });
                // Pressing up from any button returns focus to the menu button, which install
                // gives this same id.
                b.setNextFocusUpId(14750209);
                row.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
            }
            // Left and right focus are clamped at the ends: the first button points left to itself
            // and the last points right to itself.
            for (int i = 0; i < row.getChildCount(); i++) {
                View b = row.getChildAt(i); b.setId(14751504 + i);
                b.setNextFocusLeftId(14751504 + Math.max(0, i - 1));
                b.setNextFocusRightId(14751504 + Math.min(3, i + 1));
            }
            root.addView(row);
            status = new TextView(a); status.setTextColor(0xffd8d4cd);
            status.setPadding(4, 12, 4, 12); root.addView(status);
            body = new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
            // Height 0 with weight 1 lets the body fill whatever space is left under the header,
            // buttons and status line.
            root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
            d.setContentView(root);
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) { NewsOpening169.abandon(Page.this); turn++;
                    if (opener != null && !navigationClose) opener.requestFocus(); }
            });
            NewsVisual168.prepare(this);
        }
        /**
         * Rendering before loading shows the cached list at once, then load replaces it when
         * fresher data arrives.
         */
        void open() { Mini101.close(activity); d.show(); GoldMenu140.watch(this, "ott112_news");
            if (opener != null) opener.requestFocus(); render(); load(false); NewsNav152.opened(this); }
        /**
         * Every posted result checks this before touching views; it fails once the dialog is
         * dismissed, the activity is finishing, or the scope is null or has changed.
         */
        boolean current() { return d.isShowing() && !activity.isFinishing()
                && key != null && key.equals(scope()); }
        /**
         * loading is cleared only on the main thread after the result is posted, so repeated
         * presses of Actualizar during a download are ignored.
         */
        void load(final boolean force) { FolderCache188.refresh(force); if (loading) return;
            loading = true; NewsVisual168.loading(this); status.setText("Cargando contenido… Espera un momento.");
            network.execute(new Runnable() { @Override public void run() {
                String text; boolean ok; try {
                    File cache = new File(activity.getCacheDir(), "ott113-manual-news.json");
                    // The disk copy is read only when memory holds nothing, and an invalid or
                    // oversized file is skipped without error.
                    if (cached == null && cache.isFile()) try { cached = validate(read(new FileInputStream(cache), 256 * 1024)); } catch (Exception ignored) {}
                    Saved138.preview(Page.this);
                    // Downloads when forced, when nothing is cached, when never checked, or when
                    // at least 300000 ms have passed since the last success.
                    if (force || cached == null || checkedAt == 0 || SystemClock.elapsedRealtime() - checkedAt >= 300000) {
                        HttpURLConnection c = (HttpURLConnection) new URL(FEED).openConnection();
                        try { c.setConnectTimeout(10000); c.setReadTimeout(10000);
                            c.setInstanceFollowRedirects(false); c.setUseCaches(false);
                            // Any status other than 200 is a failure, including redirects, because
                            // following them is off.
                            if (c.getResponseCode() != 200) throw new Exception();
                            JSONObject root = validate(read(c.getInputStream(), 256 * 1024));
                            // Written to a temp file, synced, then renamed over the cache, so an
                            // interrupted write never leaves a half-written cache; on failure the
                            // temp file is deleted and the error rethrown.
                            File partial = File.createTempFile("ott-news-", ".json", activity.getCacheDir());
                            try { FileOutputStream o = new FileOutputStream(partial);
                                try { o.write(root.toString().getBytes("UTF-8")); o.getFD().sync(); }
                                finally { o.close(); }
                                if (!partial.renameTo(cache)) throw new Exception();
                            } catch (Throwable saved) { partial.delete(); throw saved; }
                            // Memory and timestamp are updated only after the file is in place.
                            partial.delete(); cached = root; checkedAt = SystemClock.elapsedRealtime();
                        } finally { c.disconnect(); }
                    }
                    text = "Novedades publicadas desde el panel de administración."; ok = true;
                } catch (Exception e) { Diagnostics134.event("NEWS_LOAD_FAIL");
                    text = cached == null ? "No se pudo conectar con las novedades. Pulsa Actualizar para reintentarlo."
                            : "Sin conexión: se conserva la última lista publicada guardada.";
                    ok = false; }
                final String textCopy = text; final boolean okCopy = ok; ui.post(new Runnable() {
                    // loading is cleared before the current() check, so the flag resets even if
                    // the page has gone.
                    @Override public void run() { loading = false; if (!current()) return;
                        message = textCopy; render(); if (okCopy) Health.event("MANUAL_NEWS_REFRESHED"); }});
            }});
        }
        void render() {
            NewsVisual168.loading(this);
            // Captures turn, kind and cached now, so a later tab switch or refresh cannot mix into
            // this result.
            final int ticket = ++turn; final String wanted = kind; final JSONObject snapshot = cached;
            local.execute(new Runnable() { @Override public void run() {
                NewsFolders188.prepare(Page.this);
                final ArrayList<JSONObject> list = new ArrayList<JSONObject>(); boolean failed = false;
                try { if (snapshot != null) { JSONArray items = snapshot.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); String itemKind = item.optString("kind");
                        // An item must pass the visibility rule for today's date and the chosen
                        // kind, and must also map to at least one visible folder.
                        if (!ManualNews113.visible(itemKind, item.optBoolean("enabled"), item.optString("expiresAt"), today(), wanted)) continue;
                        if (!folders(activity, item).isEmpty()) list.add(item); }}
                } catch (Exception ignored) { failed = true; } NewsFolders188.end();
                final boolean failedCopy = failed;
                // Focus is captured and restored around the rebuild because removeAllViews drops
                // the focused card.
                ui.post(new Runnable() { @Override public void run() { Object savedFocus = NewsFocus138.capture(Page.this); runUncached138(); NewsFocus138.restore(Page.this, savedFocus); }

            // Skipped if another render or a dismissal bumped turn, if the page is stale, or if
            // there is no data yet while a load runs, since that load renders again when done.
            public void runUncached138() { if (ticket != turn || !current() || (snapshot == null && loading)) return;
                    body.removeAllViews(); status.setText(message + "\n" + list.size()
                            + " títulos disponibles en tus carpetas visibles.");
                    // A failed filter overrides the count line just written.
                    if (failedCopy) status.setText("Tu catálogo todavía no está listo. Vuelve a abrir Novedades en unos segundos.");
                    else if (list.isEmpty()) { TextView t = new TextView(activity); t.setText(snapshot == null
                            ? "No se pudo cargar la lista. Pulsa Actualizar para reintentarlo."
                            : "No hay novedades publicadas para este apartado en tus carpetas visibles.");
                        t.setTextColor(Color.WHITE); t.setTextSize(18); body.addView(t);
                    } else cards(list); } });
            }});
        }
        void cards(final ArrayList list) { NewsVisual168.cards(this, list); }
        /**
         * Incrementing openTicket makes any earlier resolve still running give up; starting marks
         * an open in progress.
         */
        void resolve(final JSONObject item) { if (!current()) return; openTicket++;
            starting = true; status.setText("Abriendo " + item.optString("title") + "…"); NewsOpening169.start(this); final int ticket = openTicket;
            resolver.execute(new Runnable() { public void run() { if (!valid()) return;
                Object found = null; String notice = null; try { ArrayList<Object> folders = folders(activity, item);
                    Map<String, JSONObject> matches = new LinkedHashMap<String, JSONObject>(); for (Object folder : folders) {
                        // A scope change in mid-search aborts through the generic folder-error
                        // notice.
                        if (!valid()) return; if (!key.equals(scope())) throw new Exception();
                        JSONArray array = new JSONArray(fetchFolder(String.valueOf(get(folder, "url"))));
                        for (int i = 0; i < array.length(); i++) { JSONObject ch = array.getJSONObject(i);
                            JSONObject name = ch.optJSONObject("name"); String init = name == null ? "" : name.optString("init");
                            if (!ManualNews113.matches(item.optString("catalogId"), item.optString("title"),
                                    ch.optString("id"), ch.optString("chid"), init)) continue;
                            // Keyed by id, falling back to chid when id is empty or the text null,
                            // so one channel found in two folders counts once; entries with
                            // neither are skipped.
                            String id = ch.optString("id"); if (id.isEmpty() || id.equals("null")) id = ch.optString("chid");
                            if (!id.isEmpty()) matches.put(id, ch); }}
                    // Two or more distinct ids is ambiguous, so nothing opens and the panel must
                    // give an identifier.
                    if (matches.size() > 1) notice = "Hay varios títulos con ese nombre. Indica su identificador en el panel para elegir el correcto.";
                    else if (matches.size() == 1) {
                        JSONObject wanted = matches.values().iterator().next();
                        // The JSON match is turned into the app's channel bean by reflection
                        // through the JSON library's parseObject.
                        Class<?> beanClass = Class.forName("org.welbenix.android.beans.ChannelBean");
                        Object channel = Class.forName("com.alibaba.fastjson.JSON")
                                .getMethod("parseObject", String.class, Class.class)
                                .invoke(null, wanted.toString(), beanClass);
                        // A level above zero blocks opening with a notice; if getLevel fails, the
                        // title opens anyway.
                        try { if (((Number) call(channel, "getLevel")).intValue() > 0) notice = "Este título está protegido. Ábrelo desde Cine y series con el control parental."; }
                        catch (Exception ignored) {} found = notice == null ? channel : null;
                    } else notice = "No se encontró el título en la carpeta indicada. Revisa el nombre o el identificador en el panel.";
                } catch (Exception e) { notice = "No se pudo consultar esa carpeta. Reintenta o abre el título desde Cine y series."; }
                final Object channelCopy = found; final String noticeCopy = notice;
                // The ticket check comes before starting is cleared, so only the latest resolve
                // ends the opening state.
                ui.post(new Runnable() { @Override public void run() { if (!valid()) return;
                        starting = false; NewsOpening169.finish(Page.this); if (!current()) return;
                        if (channelCopy == null) status.setText(noticeCopy); else openTitle(channelCopy); }});
            } boolean valid() { return openTicket == ticket; }});
            // Scheduled 15000 ms after every resolve, whether or not it has finished by then.
            Runnable timeout = new NewsTimeout14(this); ui.postDelayed(timeout, 15000);
        }
        /**
         * Clears starting first, so even a stale page leaves no open pending.
         */
        void openTitle(Object channel) { starting = false;
            if (!current()) return; boolean opened = GoldNews12.open(this, channel);
            status.setText(opened ? message : "No se pudo abrir la ficha. Puedes elegir otra carátula o volver a intentarlo.");
        }
    }

    /**
     * Reads a static scope value by reflection; any failure returns null, which makes current()
     * false.
     */
    static String scope() {
        try { Method m = Class.forName("ott.vlc.Resume").getDeclaredMethod("scope");
            m.setAccessible(true); return (String) m.invoke(null); } catch (Exception e) { return null; }
    }
    /**
     * Fixed to the Madrid time zone, so the day changes at midnight there, not at the device's
     * local midnight.
     */
    static String today() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Madrid")); return f.format(new Date()); }
    /**
     * Calls a public no-argument method by name.
     */
    static Object call(Object o, String n) throws Exception {
        return MiniVlc104.invoke(o, n, new Class<?>[0]); }
    /**
     * Reads a public field by name.
     */
    static Object get(Object o, String n) throws Exception {
        return o.getClass().getField(n).get(o); }
    /**
     * Throws as soon as the total would pass max: with max 262144, a buffer already at 260000
     * bytes fails on the next 8192-byte chunk. The stream is closed in every case.
     */
    static String read(InputStream in, int max) throws Exception {
        try { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) != -1) { if (o.size() + n > max) throw new Exception(); o.write(b, 0, n); }
            return o.toString("UTF-8"); } finally { in.close(); }
    }
    /**
     * Needs schema 1 and an items array of at most 500 entries, each with kind movie or series, a
     * non-empty title and folder, and a real boolean enabled; one bad entry rejects the whole
     * feed.
     */
    static JSONObject validate(String text) throws Exception {
        JSONObject root = new JSONObject(text); JSONArray a = root.optJSONArray("items");
        if (root.optInt("schema") != 1 || a == null || a.length() > 500) throw new Exception();
        for (int i = 0; i < a.length(); i++) { JSONObject x = a.getJSONObject(i);
            if (!Arrays.asList("movie", "series").contains(x.optString("kind"))
                    || x.optString("title").isEmpty() || x.optString("folder").isEmpty()
                    || !(x.opt("enabled") instanceof Boolean)) throw new Exception(); }
        return root;
    }
    static String folderName(Object folder) throws Exception {
        // Folder names sit behind getName().getInit().
        return String.valueOf(call(call(folder, "getName"), "getInit"));
    }
    /**
     * Collects unrestricted, unhidden folders whose normalized name equals the item's folder,
     * searching only groups whose normalized name contains seri exactly when the item is a series.
     */
    static ArrayList<Object> foldersNative188(final Activity activity, JSONObject item)
            throws Exception {
        ArrayList<Object> out = new ArrayList<Object>();
        Object groups = Class.forName("app.data.ChannelData").getField("groupModels").get(null);
        // Type 2 is matched against folder ids and type 1 against group ids below.
        Set<String> hiddenChannels = Folders.hidden(activity, 2);
        Set<String> hiddenGroups = Folders.hidden(activity, 1);
        // When the channel data is not an iterable yet, returns an empty list, which render treats
        // as not visible.
        if (!(groups instanceof Iterable)) return out;
        for (Object group : (Iterable<?>) groups) {
            if (Boolean.TRUE.equals(get(group, "restrictedAccess"))) continue;
            if (hiddenGroups.contains(String.valueOf(get(group, "group_id")))) continue;
            boolean series = ManualNews113.key(String.valueOf(get(group, "group_name")))
                    .contains("seri");
            if (series != item.optString("kind").equals("series")) continue;
            Object items = get(group, "items");
            if (!(items instanceof Iterable)) continue;
            for (Object folder : (Iterable<?>) items) {
                if (Boolean.TRUE.equals(call(folder, "isRestrictedAccess"))) continue;
                if (hiddenChannels.contains(String.valueOf(call(folder, "getId")))) continue;
                if (ManualNews113.key(folderName(folder)).equals(ManualNews113.key(item.optString("folder"))))
                    out.add(folder);
            }
        }
        return out;
    }
    /**
     * Accepts only http or https. Uses a per-request client with 10-second timeouts and no
     * retries, replaces User-Agent with the app's configured value, and reads up to 16 MiB.
     */
    static String fetchFolderNative188(String url) throws Exception {
        if (!url.startsWith("https://") && !url.startsWith("http://")) throw new Exception();
        Object response = null;
        try {
            Class<?> gold = Class.forName("com.lzy.okgo.OkGo");
            Class<?> request = Class.forName("com.lzy.okgo.request.base.Request");
            Object req = gold.getMethod("get", String.class).invoke(null, url);
            Object client = call(call(gold.getMethod("getInstance").invoke(null),
                    "getOkHttpClient"), "newBuilder");
            for (String method : new String[] {"connectTimeout", "readTimeout", "writeTimeout"})
                client.getClass().getMethod(method, long.class, TimeUnit.class)
                        .invoke(client, 10L, TimeUnit.SECONDS);
            request.getMethod("client", Class.forName("okhttp3.OkHttpClient"))
                    .invoke(req, call(client, "build"));
            request.getMethod("retryCount", int.class).invoke(req, 0);
            String userAgent = String.valueOf(Class.forName("org.welbenix.android.HttpConfig")
                    .getField("headerValue").get(null));
            request.getMethod("removeHeader", String.class).invoke(req, "User-Agent");
            request.getMethod("headers", String.class, String.class)
                    .invoke(req, "User-Agent", userAgent);
            response = request.getMethod("execute").invoke(req);
            if (!Boolean.TRUE.equals(call(response, "isSuccessful"))) throw new Exception();
            return read((InputStream) call(call(response, "body"), "byteStream"),
                    16 * 1024 * 1024);
        } finally {
            // The response is closed even when reading the body fails, and a failed close is
            // ignored.
            if (response != null)
                try { call(response, "close"); } catch (Exception ignored) {}
        }
    }
    /**
     * Rethrows without wrapping, so callers' catch blocks see the original exception.
     */
    static ArrayList folders(final Activity activity, JSONObject item) {
        try {
            return NewsFolders188.folders(activity, item);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Same rethrow as folders, so a fetch error reaches resolve's catch unchanged.
     */
    static String fetchFolder(String url) {
        try {
            return FolderCache188.fetch(url);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Adds the Novedades button once, tagged so that a repeat call only resets its id and binds
     * the click handler to this activity.
     */
    public static void install(final Activity activity) {
        View v = activity.findViewById(R.id.main_rb); if (!(v instanceof ViewGroup)) return;
        ViewGroup menu = (ViewGroup) v; View existing = menu.findViewWithTag("ott112_news");
        if (existing == null) { Button b = new Button(activity); b.setText("Novedades"); b.setAllCaps(false);
            // Sizes are relative to a 1920-pixel-wide screen: at 1280 pixels the scale is 0.667,
            // giving 16-pixel text and an 83 by 55 button, above the 80 by 36 minimums.
            float scale = activity.getResources().getDisplayMetrics().widthPixels / 1920f;
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale); b.setSingleLine(true); b.setPadding(4, 0, 4, 0);
            b.setTextColor(Color.WHITE); b.setBackground(SportsGuide.background());
            b.setTag("ott112_news"); b.setId(14750209); b.setFocusable(true);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View current) { show(activity, current); } });
            // Goes just before Ajustes when present, otherwise at position 4, or at the end of a
            // shorter menu.
            int index = Math.min(4, menu.getChildCount());
            for (int i = 0; i < menu.getChildCount(); i++) {
                View child = menu.getChildAt(i);
                if (child instanceof TextView && ((TextView) child).getText().toString().equalsIgnoreCase("Ajustes"))
                { index = i; break; }
            }
            menu.addView(b, index, new RadioGroup.LayoutParams(Math.max(80, Math.round(125 * scale)),
                    Math.max(36, Math.round(82 * scale))));
            // getChildAt returns null out of range, so at index 0 there is no left neighbour to
            // link.
            View left = menu.getChildAt(index - 1), right = menu.getChildAt(index + 1);
            if (left != null) { left.setNextFocusRightId(b.getId());
            b.setNextFocusLeftId(left.getId()); }
            if (right != null) { b.setNextFocusRightId(right.getId());
            right.setNextFocusLeftId(b.getId()); }
        } else { Button b = (Button) existing; b.setId(14750209);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View current) { show(activity, current); } }); }
    }
    /**
     * True only while this activity's dialog is showing.
     */
    public static boolean visible(Activity activity) { Page p = page.get();
        return p != null && p.activity == activity && p.d.isShowing(); }
    /**
     * Dismisses even if already closed; nothing happens for another activity.
     */
    public static void back(Activity activity) { Page p = page.get();
        if (p != null && p.activity == activity) p.d.dismiss(); }
    /**
     * Closes only when focus moves somewhere other than the opener button; navigationClose stops
     * the dismiss listener from pulling focus back.
     */
    public static void leaving(Activity activity, View newFocus) { Page p = page.get();
        if (p != null && p.activity == activity && p.d.isShowing() && newFocus != p.opener) {
            p.navigationClose = true; p.d.dismiss(); }}
    public static void focusContent(Activity activity) { Page p = page.get();
        if (p != null && p.activity == activity) NewsNav152.focusContent(p); }
    /**
     * A second open while a dialog is showing is ignored; otherwise a fresh page replaces the old
     * reference.
     */
    static void show(Activity activity, View opener) {
        Page current = page.get(); if (current == null || !current.d.isShowing()) {
        Page p = new Page(activity, opener); page = new WeakReference<Page>(p); p.open(); }
    }
    /**
     * Passes the current page, which may be null, to the key handler.
     */
    public static boolean navigation(Activity activity, KeyEvent e) {
        return NewsNav152.navigation(activity, e, page.get());
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
