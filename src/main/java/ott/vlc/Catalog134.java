/*
 * Ties catalog requests to the fragment that issued them, so that late or repeated responses can
 * be dropped, and sets those requests to answer from cache first and then from the network. begin
 * records a State with the fragment, the account scope, the expected folder and a fresh token;
 * accept and error look that State up when the request finishes. A response counts only while the
 * fragment still exists, the scope is unchanged, the fragment's latest token is this one and its
 * currentGroupId equals the expected folder. Weak maps let fragments and requests be collected
 * without explicit removal.
 */
package ott.vlc;

import android.os.Parcelable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

public final class Catalog134 {
    /**
     * Incremented in the State constructor, which begin runs under the class lock.
     */
    static long sequence;
    /**
     * Each fragment maps to the token of its most recent begin, so the State of an earlier request
     * stops being current.
     */
    static final WeakHashMap<Object, Long> owners = new WeakHashMap<Object, Long>();
    static final WeakHashMap<Object, State> requests = new WeakHashMap<Object, State>();
    /**
     * Only public fields are found, including inherited public ones.
     */
    static Object field(Object o, String n) throws Exception {
        return o.getClass().getField(n).get(o);
    }
    static Object call(Object o, String n) throws Exception {
        return o.getClass().getMethod(n).invoke(o);
    }
    public static void configure(Object okGoRequest) {
        try {
            String scope = Resume.scope();
            // Without an account scope the request keeps its default caching.
            if (scope == null) return;
            String url = String.valueOf(call(okGoRequest, "getUrl"));
            Class<?> mode = Class.forName("com.lzy.okgo.cache.CacheMode");
            Object strategy = mode.getField("FIRST_CACHE_THEN_REQUEST").get(null);
            // The cache key hashes scope and URL together, so two accounts never share an entry
            // for the same URL.
            okGoRequest.getClass().getMethod("cacheKey", String.class).invoke(okGoRequest, "ott134:" + Progress.hash(scope + "\n" + url));
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours.
            okGoRequest.getClass().getMethod("cacheTime", long.class).invoke(okGoRequest, 6L * 60L * 60L * 1000L);
            // This mode can deliver two results for one request, cached then network, and accept
            // tells them apart.
            okGoRequest.getClass().getMethod("cacheMode", mode).invoke(okGoRequest, strategy);
        } catch (Exception e) { Diagnostics134.event("CATALOG_CACHE_CONFIG_FAIL"); }
    }
    public static synchronized void begin(Object fragment, Object request, int expectedFolder) {
        State state = new State(fragment, expectedFolder);
        requests.put(request, state);
        owners.put(fragment, state.token);
    }
    static boolean current(State state) throws Exception {
        Object fragment = state.owner.get();
        // A collected fragment or a changed account scope makes the state stale.
        if (fragment == null || !Rules134.sameScope(state.account, Resume.scope())) return false;
        Long token = owners.get(fragment);
        return token != null
            && token == state.token
            && ((Number) field(fragment, "currentGroupId")).intValue() == state.folder;
    }
    public static synchronized boolean accept(Object request, Object response) {
        State state = requests.get(request);
        if (state == null) return true;
        try {
            if (state.account == null) return true;
            if (!current(state)) return false;
            String body = (String) call(response, "body");
            if (body == null) return false;
            String hash = Progress.hash(body);
            // A later delivery whose body hash equals the last accepted one is dropped, so an
            // unchanged network refresh does not rebuild the list. For example, cached body hash H
            // followed by network hash H returns false, while network hash H2 returns true and
            // keeps the scroll position.
            boolean stale = state.delivered && hash.equals(state.hash);
            if (stale) return false;
            boolean refreshed = state.delivered;
            state.hash = hash;
            state.delivered = true;
            if (refreshed) preserve(state);
            return true;
        } catch (Exception e) {
            Diagnostics134.event("CATALOG_RESULT_FAIL");
            return true;
        }
    }
    /**
     * Returns false to suppress the failure for a request that is no longer current, or when data
     * was already shown and only the refresh failed; otherwise it logs a load failure and returns
     * true.
     */
    public static synchronized boolean error(Object request) {
        State state = requests.get(request);
        if (state == null) return true;
        try {
            if (state.account != null && !current(state)) return false;
            if (state.delivered) {
                Diagnostics134.event("CATALOG_REFRESH_FAIL");
                return false;
            }
        } catch (Exception ignored) {}
        Diagnostics134.event("CATALOG_LOAD_FAIL");
        return true;
    }
    static void preserve(State state) {
        try {
            state.owner.get();
            Class<?> fragment = Class.forName("app.menu.VodFragment");
            Object raw = fragment.getField("channelView").get(null);
            if (!(raw instanceof View)) return;
            final View view = (View) raw;
            // The layout manager's state is saved now, before the refreshed data replaces the
            // list.
            final Object layout = call(raw, "getLayoutManager");
            final Object saved = call(layout, "onSaveInstanceState");
            if (saved == null) return;
            // Restores the scroll position once the refreshed list has items again.
            view.postDelayed(new Runnable() {
                int attempts;
                public void run() {
                    try {
                        // The restore is abandoned if the request has lost its current status or
                        // the list is not visible.
                        if (!current(state) || !view.isShown()) return;
                        Object adapter = call(view, "getAdapter");
                        if (adapter == null || ((Number) call(adapter, "getItemCount")).intValue() == 0) {
                            // Retries every 100 ms for up to 19 further attempts after the first
                            // 250 ms delay, about two seconds in total, until the adapter has
                            // items.
                            if (++attempts < 20) view.postDelayed(this, 100L);
                            return;
                        }
                        layout.getClass().getMethod("onRestoreInstanceState", Parcelable.class).invoke(layout, saved);
                    } catch (Exception ignored) {}
                }
            }, 250L);
        } catch (Exception ignored) {}
    }
    /**
     * Finds a field named u in the adapter's class or a superclass and sets it to the first
     * constant of its enum type, but only when that enum has exactly four constants. Any failure
     * leaves the adapter unchanged.
     */
    public static void art(Object adapter) {
        try {
            Field field = null;
            for (Class<?> type = adapter.getClass(); type != null; type = type.getSuperclass()) {
                try { field = type.getDeclaredField("u"); break; } catch (NoSuchFieldException ignored) {}
            }
            if (field == null) return;
            Object[] values = field.getType().getEnumConstants();
            if (values == null || values.length != 4) return;
            field.setAccessible(true);
            field.set(adapter, values[0]);
        } catch (Exception ignored) {}
    }
    static final class State {
        final WeakReference<Object> owner;
        final String account;
        final int folder;
        final long token;
        /**
         * Hash of the last accepted body; delivered turns true after the first accepted response.
         */
        String hash;
        boolean delivered;
        State(Object fragment, int expectedFolder) {
            owner = new WeakReference<Object>(fragment);
            account = Resume.scope();
            folder = expectedFolder;
            token = ++sequence;
        }
    }
}
