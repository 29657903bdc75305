/*
 * Turns a carousel entry, given as a JSONObject, into a channel object of the host app and opens
 * it, reaching every host class only by reflection. folders picks the host folders named by the
 * entry, folderJson downloads each folder's JSON listing, resolve scans those listings for exactly
 * one matching row and parses it into a ChannelBean, and openNative runs that bean through the
 * host's channel adapter and clicks the bound view. resolve checks the account scope before each
 * download, so a scope change partway through aborts the scan instead of mixing catalogs.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CarouselOpen {
    /**
     * Searches declared fields from the object's class up through its superclasses, so private
     * inherited fields are found. Passing a Class reads a static field with a null receiver; a
     * NoSuchFieldException is thrown when no class in the chain declares n.
     */
    static Object field(Object o, String n) throws Exception {
        Class<?> c = o instanceof Class<?> ? (Class<?>) o : o.getClass();
        while (c != null) {
            try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o instanceof Class<?> ? null : o); }
            catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(n);
    }
    /**
     * Only public methods are seen, inherited ones included, because getMethods is used. The first
     * method whose name and argument count match and whose parameter types accept each non-null
     * argument is invoked. Boxed Integer and Long are allowed for int and long, so call(builder,
     * "connectTimeout", 8L, SECONDS) matches a (long, TimeUnit) method. A null argument matches
     * any parameter type, so the overload chosen then depends on getMethods order.
     */
    static Object call(Object o, String n, Object... a) throws Exception {
        Class<?> c = o instanceof Class<?> ? (Class<?>) o : o.getClass();
        for (Method m : c.getMethods()) if (m.getName().equals(n) && m.getParameterTypes().length == a.length) {
            Class<?>[] t = m.getParameterTypes(); boolean ok = true;
            for (int i = 0; i < t.length; i++) if (a[i] != null && !t[i].isInstance(a[i]) && !(t[i] == Integer.TYPE && a[i] instanceof Integer) && !(t[i] == Long.TYPE && a[i] instanceof Long)) ok = false;
            if (ok) { m.setAccessible(true); return m.invoke(o instanceof Class<?> ? null : o, a); }
        }
        throw new NoSuchMethodException(n);
    }
    /**
     * Any reflection failure yields an empty string, and a null scope becomes the text "null"
     * through String.valueOf.
     */
    static String scope() { try { Method m = Class.forName("ott.vlc.Resume").getDeclaredMethod("scope"); m.setAccessible(true); return String.valueOf(m.invoke(null)); } catch (Exception e) { return ""; } }
    @SuppressWarnings("unchecked")
    static Set<String> hidden(Activity a, int kind) throws Exception {
        // kind 1 returns hidden group ids and kind 2 hidden folder ids, as folders uses them
        // below.
        Method m = Class.forName("ott.vlc.Folders").getDeclaredMethod("hidden", Context.class, int.class); m.setAccessible(true); return (Set<String>) m.invoke(null, a, kind);
    }
    @SuppressWarnings("unchecked")
    static ArrayList<Object> folders(Activity a, JSONObject s) throws Exception {
        // groupModels is read as a static field of ChannelData; if it is not Iterable, the result
        // is simply an empty list.
        Object source = field(Class.forName("app.data.ChannelData"), "groupModels"); ArrayList<Object> out = new ArrayList<>(); Set<String> hiddenGroups = hidden(a, 1), hiddenFolders = hidden(a, 2);
        // wanted always holds the key of the "folder" value, even when that value is absent, plus
        // the key of every "folders" entry.
        java.util.HashSet<String> wanted = new java.util.HashSet<String>(); wanted.add(CarouselData.key(s.optString("folder"))); JSONArray many = s.optJSONArray("folders"); if (many != null) for (int i = 0; i < many.length(); i++) wanted.add(CarouselData.key(many.optString(i)));
        if (source instanceof Iterable<?>) for (Object g : (Iterable<?>) source) {
            // Restricted groups and groups the user hid are skipped.
            if (Boolean.TRUE.equals(field(g, "restrictedAccess")) || hiddenGroups.contains(String.valueOf(field(g, "group_id")))) continue;
            // Groups whose normalized name contains "seri" serve only series entries, and all
            // other groups serve only non-series entries; the != skips both kinds of mismatch.
            if (CarouselData.key(String.valueOf(field(g, "group_name"))).contains("seri") != s.optString("kind").equals("series")) continue;
            Object raw = field(g, "items"); if (!(raw instanceof Iterable<?>)) continue;
            // A folder qualifies when it is not restricted, not hidden, and the getInit value of
            // its name normalizes to one of the wanted keys.
            for (Object f : (Iterable<?>) raw) if (!Boolean.TRUE.equals(call(f, "isRestrictedAccess")) && !hiddenFolders.contains(String.valueOf(call(f, "getId"))) && wanted.contains(CarouselData.key(String.valueOf(call(call(f, "getName"), "getInit"))))) out.add(f);
        }
        return out;
    }
    static String folderJson(String url) throws Exception {
        // Only http and https URLs are fetched; anything else fails before any network work.
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw new Exception("folder");
        Class.forName("com.lzy.okgo.request.base.Request"); Object req = call(Class.forName("com.lzy.okgo.OkGo"), "get", url);
        // The request gets a client derived from the shared one, with 8-second connect, read and
        // write timeouts and retryCount 0, so one slow folder fails fast.
        Object builder = call(call(call(Class.forName("com.lzy.okgo.OkGo"), "getInstance"), "getOkHttpClient"), "newBuilder");
        for (String method : new String[]{"connectTimeout", "readTimeout", "writeTimeout"}) call(builder, method, 8L, java.util.concurrent.TimeUnit.SECONDS);
        call(req, "client", call(builder, "build")); call(req, "retryCount", 0);
        // Any existing User-Agent header is replaced with the host's configured header value.
        String ua = String.valueOf(field(Class.forName("org.welbenix.android.HttpConfig"), "headerValue")); call(req, "removeHeader", "User-Agent"); call(req, "headers", "User-Agent", ua);
        Object response = null;
        // A non-success response raises "network". The body is read as UTF-8 with a cap of 16 *
        // 1024 * 1024 bytes, and the finally block closes the response whether reading succeeded
        // or threw.
        try { response = call(req, "execute"); if (!Boolean.TRUE.equals(call(response, "isSuccessful"))) throw new Exception("network"); return new String(CarouselData.read((InputStream) call(call(response, "body"), "byteStream"), 16 * 1024 * 1024), "UTF-8"); }
        finally { if (response != null) try { call(response, "close"); } catch (Exception ignored) {} }
    }
    @SuppressWarnings("unchecked")
    static Object resolve(Activity a, JSONObject s, String scope) throws Exception {
        // An empty list means no eligible folder names the entry, or the host catalog has not been
        // filled yet.
        ArrayList<Object> folders = folders(a, s); if (folders.isEmpty()) throw new Exception("El título no está disponible en tus carpetas, o el catálogo todavía está cargando.");
        // Rows are keyed by id, so a title listed in several folders counts once; insertion order
        // is kept.
        LinkedHashMap<String, JSONObject> matches = new LinkedHashMap<String, JSONObject>();
        for (Object folder : folders) {
            // scope is the value recorded when the entry was chosen; a mismatch with the current
            // scope stops the scan before the next fetch.
            if (!scope.equals(scope())) throw new Exception("La cuenta ha cambiado. Vuelve a elegir la novedad.");
            JSONArray rows = new JSONArray(folderJson(String.valueOf(field(folder, "url"))));
            for (int i = 0; i < rows.length(); i++) {
                // A row whose id is empty or the literal text "null" falls back to its chid.
                JSONObject row = rows.getJSONObject(i), name = row.optJSONObject("name"); String rowTitle = name == null ? "" : name.optString("init"), id = row.optString("id"); if (id.isEmpty() || id.equals("null")) id = row.optString("chid");
                String catalog = s.optString("catalogId"), rowCatalog = row.optString("chid");
                // With a catalogId, a row matches on its id or its chid; without one, normalized
                // titles are compared. For example, catalogId "42" matches a row with id "" and
                // chid "42", because id falls back to "42". A matching row that still has an empty
                // id is ignored.
                boolean same = !catalog.isEmpty() ? catalog.equals(id) || catalog.equals(rowCatalog) : CarouselData.titleKey(rowTitle).equals(CarouselData.titleKey(s.optString("title"))); if (same && !id.isEmpty()) matches.put(id, row);
            }
        }
        // Exactly one distinct id must remain; zero matches and several matches each get their own
        // message.
        if (matches.size() != 1) throw new Exception(matches.isEmpty() ? "No se encontró la novedad en tu catálogo." : "Hay varios títulos con ese nombre. Hace falta identificar la ficha correcta.");
        // The matched row is serialized back to text and parsed into the host's ChannelBean class
        // with fastjson.
        Object channel = call(Class.forName("com.alibaba.fastjson.JSON"), "parseObject", matches.values().iterator().next().toString(), Class.forName("org.welbenix.android.beans.ChannelBean"));
        // Any level above zero is refused here, so protected titles have to go through the host's
        // parental-control flow.
        if (((Number) call(channel, "getLevel")).intValue() > 0) throw new Exception("Título protegido: ábrelo desde Cine y series con el control parental.");
        return channel;
    }
    static boolean openNative(Activity a, Object channel) throws Exception {
        // A channel with no sources is not opened, and false is returned.
        Object sources = call(channel, "getSources"); if (!(sources instanceof Collection<?>) || ((Collection<?>) sources).isEmpty()) return false;
        // Empty logo and image beans are created when missing; failures here are ignored and do
        // not stop the open.
        try { Object logo = call(channel, "getLogo"); if (logo == null) { logo = Class.forName("org.welbenix.android.beans.ChannelBean$LogoBean").newInstance(); call(channel, "setLogo", logo); } if (call(logo, "getImage") == null) call(logo, "setImage", Class.forName("org.welbenix.android.beans.ChannelBean$LogoBean$ImageBean").newInstance()); } catch (Exception ignored) {}
        try { call(Class.forName("ott.vlc.Next134"), "remember", channel); } catch (Exception ignored) {}
        // Builds the host's channel adapter for a single item and clicks its view to open it.
        Object adapter = null; for (Constructor<?> c : Class.forName("app.adapter.ChannelAdapter").getConstructors()) { if (c.getParameterTypes().length != 3) continue; try { adapter = c.newInstance(Collections.singletonList(channel), a, -10); break; } catch (Exception ignored) {} }
        // A bare FrameLayout acts as parent with view type 0, and binding position 0 attaches the
        // single channel to the holder.
        if (adapter == null) return false; Object holder = call(adapter, "onCreateViewHolder", new FrameLayout(a), 0); call(adapter, "onBindViewHolder", holder, 0);
        // True only when itemView is a View and performClick reports that a click listener handled
        // the click.
        Object item = field(holder, "itemView"); return item instanceof View && ((View) item).performClick();
    }
}
