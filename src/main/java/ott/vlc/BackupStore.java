/*
 * Builds, checks and restores a JSON backup of the current account's favorite channels, favorite
 * order and resume history, all kept in SharedPreferences. snapshot runs validate on its own
 * output, so it only returns what restore would accept. restore writes favorites, then resume
 * entries, then the order, and on any failure writes back the values read beforehand and rethrows.
 * The scope is re-read between steps, so an account switch mid-operation fails with "ACCOUNT".
 */
package ott.vlc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackupStore {
    static final String FAV = "SP_FAV_LIVE_CHANNEL";
    /**
     * Snapshot and restore both start here, so a missing or empty scope fails before anything is
     * read or written.
     */
    static String scope() throws Exception {
        String scope = Resume.scope();
        if (scope == null || scope.isEmpty()) throw new Exception("ACCOUNT");
        return scope;
    }
    static String order() { return ChannelTools.orderKey(); }
    /**
     * The set from getStringSet must not be changed in place, so a copy is returned; a missing key
     * gives an empty set.
     */
    static Set<String> favorites(Context context) { return new HashSet<>(context.getSharedPreferences("bsprefer", 0).getStringSet(FAV, Collections.<String>emptySet())); }
    static JSONObject snapshot(Context context) throws Exception {
        String scope = scope();
        JSONObject backup = new JSONObject(); backup.put("schema", 1); backup.put("scope", scope); backup.put("saved", System.currentTimeMillis());
        JSONArray favorites = new JSONArray(); for (String code : favorites(context)) favorites.put(code); backup.put("favorites", favorites);
        SharedPreferences order = context.getSharedPreferences("ott_favorite_order", 0); String orderKey = order(); String orderJson = order.getString(orderKey, "[]");
        // The order is kept as a JSON string, not a nested array, and an unparseable stored value
        // becomes "[]".
        try { new JSONArray(orderJson); } catch (Exception ignored) { orderJson = "[]"; } backup.put("order", orderJson);
        JSONArray history = new JSONArray(); for (Progress progress : Resume.all(context, scope)) history.put(progress.json()); backup.put("history", history);
        // A fresh scope() catches an account switch during collection, and validating the
        // serialized form applies the same checks restore will.
        if (!scope.equals(scope())) throw new Exception("ACCOUNT"); validate(backup.toString().getBytes("UTF-8"), scope);
        return backup;
    }
    static JSONObject validate(byte[] bytes, String scope) throws Exception {
        if (bytes.length > 2097152) throw new Exception("SIZE");
        JSONObject backup = new JSONObject(new String(bytes, "UTF-8"));
        if (backup.getInt("schema") != 1 || !scope.equals(backup.getString("scope"))) throw new Exception("ACCOUNT");
        JSONArray favorites = backup.getJSONArray("favorites"), history = backup.getJSONArray("history");
        if (favorites.length() > 10000 || history.length() > 500) throw new Exception("SIZE");
        // Each favorite must parse as an int; the result is discarded, and a NumberFormatException
        // rejects the whole backup.
        for (int index = 0; index < favorites.length(); index++) Integer.parseInt(favorites.getString(index));
        if (backup.optString("order").length() > 200000) throw new Exception("SIZE");
        JSONArray order = new JSONArray(backup.optString("order", "[]")); if (order.length() > 10000) throw new Exception("SIZE");
        for (int index = 0; index < order.length(); index++) Integer.parseInt(order.getString(index));
        // Each history entry must parse and carry this scope, a 64-character lowercase hex key and
        // non-negative position and duration.
        for (int index = 0; index < history.length(); index++) { Progress progress = Progress.parse(history.getJSONObject(index).toString()); if (progress == null || !scope.equals(progress.scope) || progress.key == null || !progress.key.matches("[a-f0-9]{64}") || progress.position < 0 || progress.duration < 0) throw new Exception("HISTORY"); }
        return backup;
    }
    static void restore(Context context, JSONObject backup) throws Exception {
        // The live scope is used, not the backup's own, so another account's backup fails with
        // "ACCOUNT".
        String scope = scope(); validate(backup.toString().getBytes("UTF-8"), scope);
        JSONArray backupFavorites = backup.getJSONArray("favorites"); Set<String> favorites = new HashSet<>();
        for (int index = 0; index < backupFavorites.length(); index++) favorites.add(backupFavorites.getString(index));
        SharedPreferences favoriteStore = context.getSharedPreferences("bsprefer", 0), resume = context.getSharedPreferences("ott_continue_v1", 0), order = context.getSharedPreferences("ott_favorite_order", 0);
        // These prior values are captured for rollback. If no order was stored, oldOrder is null, and putString with null removes the key.
        Set<String> oldFavorites = favorites(context); String orderKey = order(); String oldOrder = order.getString(orderKey, null); Map<String, ?> oldResume = resume.getAll();
        JSONArray history = backup.getJSONArray("history");
        try {
            if (!favoriteStore.edit().putStringSet(FAV, favorites).commit()) throw new Exception("WRITE");
            if (!scope.equals(scope())) throw new Exception("ACCOUNT"); SharedPreferences.Editor editor = resume.edit();
            // Entries overwrite matching "e_" keys; resume entries absent from the backup are left
            // in place.
            for (int index = 0; index < history.length(); index++) editor.putString("e_" + Progress.parse(history.getJSONObject(index).toString()).key, history.getJSONObject(index).toString());
            if (!editor.commit() || !order.edit().putString(orderKey, backup.optString("order")).commit()) throw new Exception("WRITE");
        } catch (Exception failure) {
            // Roll back to the state read before the restore started.
            favoriteStore.edit().putStringSet(FAV, oldFavorites).commit(); order.edit().putString(orderKey, oldOrder).commit();
            SharedPreferences.Editor rollback = resume.edit();
            // Only keys named in the backup are touched: each gets its earlier String back, or is
            // removed if it had none.
            for (int index = 0; index < history.length(); index++) { String key = "e_" + history.getJSONObject(index).getString("key"); Object value = oldResume.get(key); if (value instanceof String) rollback.putString(key, (String) value); else rollback.remove(key); }
            rollback.commit();
            throw failure;
        }
    }
    static void publish(Set<String> favorites) {
        try { Class<?> store = Class.forName("data.ChannelRegistry"); store.getField("favoriteIds").set(null, new HashSet<>(favorites));
            Object detail = ((Map) store.getField("groups").get(null)).get(-5); if (detail == null) return;
            Map channels = (Map) store.getField("channelsById").get(null); ArrayList<Object> items = new ArrayList<>();
            // The list follows the set's iteration order, ids without a channel are skipped, and
            // any reflection or parse failure ends silently in the catch.
            for (String code : favorites) { Object channel = channels.get(Integer.parseInt(code)); if (channel != null) items.add(channel); }
            detail.getClass().getField("channnels").set(detail, items);
        } catch (Exception ignored) { }
    }
}
