// Stand-in for OkGo's CacheManager (com.lzy.okgo, not served by a registry): the response cache, kept in memory and in
// one file per key under the app's cache dir ("okgo"), so cached bodies outlive the process as OkGo's database did.
package com.lzy.okgo.db;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import okio.ByteString;

public final class CacheManager {
    /** A cache time of -1 never expires (OkGo's CACHE_NEVER_EXPIRE). */
    public static final long NEVER_EXPIRE = -1;

    private static final CacheManager INSTANCE = new CacheManager();

    private final HashMap<String, Entry> memory = new HashMap<>();

    private CacheManager() {}

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /** The body cached under key, or null when there is none or it is older than cacheTime ms. */
    public synchronized String get(String key, long cacheTime) {
        Entry entry = memory.get(key);
        if (entry == null) {
            entry = read(key);
            if (entry != null) memory.put(key, entry);
        }
        if (entry == null) return null;
        if (cacheTime != NEVER_EXPIRE && entry.savedAt + cacheTime < System.currentTimeMillis()) return null;
        return entry.body;
    }

    public synchronized void replace(String key, String body) {
        Entry entry = new Entry(System.currentTimeMillis(), body);
        memory.put(key, entry);
        File file = file(key);
        if (file == null) return;
        file.getParentFile().mkdirs();
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeLong(entry.savedAt);
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            file.delete();
        }
    }

    /** Empties the cache, in memory and on disk. */
    public synchronized void clear() {
        memory.clear();
        File dir = dir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    private Entry read(String key) {
        File file = file(key);
        if (file == null || !file.isFile()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            long savedAt = in.readLong();
            byte[] bytes = new byte[in.readInt()];
            // A file cut short ends in EOFException and counts as no entry.
            in.readFully(bytes);
            return new Entry(savedAt, new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private File file(String key) {
        File dir = dir();
        return dir == null ? null : new File(dir, ByteString.encodeUtf8(key).sha256().hex());
    }

    /** The store lives in the app's cache dir; with no application yet, the cache stays in memory only. */
    private static File dir() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app == null ? null : new File(app.getCacheDir(), "okgo");
        } catch (Throwable e) {
            return null;
        }
    }

    private static final class Entry {
        final long savedAt;
        final String body;

        Entry(long savedAt, String body) {
            this.savedAt = savedAt;
            this.body = body;
        }
    }
}
