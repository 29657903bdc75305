/*
 * Keeps the channel-alias dictionary current. The first refresh loads the copy saved in app
 * storage, and each refresh then downloads the remote dictionary on a single background thread,
 * saves it and swaps it in. forGuide reads the rules field without locking, while the busy, loaded
 * and checked flags gate how often refresh queues work.
 */
package ott.vlc;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class GuideAliases {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile AliasRules rules = AliasRules.empty();
    private static boolean loaded, busy; private static long checked;
    static final String URL = "https://media-host.example/guia-data/canales.json";

    static File file(Context context) {
        return new File(context.getFilesDir(), "ott88-guide-aliases.json");
    }

    static synchronized void refresh(final Context context, final boolean force) {
        final Context app = context.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        // Unforced calls after the first load are limited to one per five minutes. checked is set
        // before the work runs, so a failed download also waits out the full interval.
        if (busy || (!force && loaded && now - checked < 5L * 60L * 1000L)) return;
        busy = true; checked = now;
        worker.execute(new Runnable() {
            public void run() {
                try {
                    if (!loaded) {
                        try {
                            FileInputStream in = new FileInputStream(file(app));
                            try { rules = AliasRules.parse(new String(SportsNet.read(in, 256 * 1024), "UTF-8")); }
                            finally { in.close(); }
                        } catch (Exception ignored) {}
                        // This is set even when the saved file is missing or unparsable, so the
                        // disk copy is read at most once.
                        loaded = true;
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
                    connection.setConnectTimeout(3500); connection.setReadTimeout(3500);
                    connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("User-Agent", "OTT-Zeppplay/88");
                    try {
                        // A declared length above 256 KB is refused up front; an unknown length
                        // reports -1 and falls through to the bounded read.
                        if (connection.getResponseCode() != 200 || connection.getContentLength() > 256 * 1024) throw new IOException("Dictionary unavailable");
                        InputStream in = connection.getInputStream(); byte[] body;
                        try { body = SportsNet.read(in, 256 * 1024); } finally { in.close(); }
                        AliasRules parsed = AliasRules.parse(new String(body, "UTF-8"));
                        if (parsed.version < rules.version) throw new IOException("Older dictionary");
                        File temp = new File(file(app).getPath() + ".new");
                        FileOutputStream out = new FileOutputStream(temp);
                        try { out.write(body); out.getFD().sync(); } finally { out.close(); }
                        // Writing to a .new file, syncing, then renaming keeps the previous saved
                        // dictionary whole if writing stops partway. rules changes only once the
                        // file is in place, and an equal version is accepted.
                        if (!temp.renameTo(file(app))) { temp.delete(); throw new IOException("Cache write failed"); }
                        rules = parsed;
                    } finally { connection.disconnect(); }
                } catch (Exception ignored) {
                } finally { synchronized (GuideAliases.class) { busy = false; } }
            }
        });
    }

    static List<AliasRules.Rule> forGuide(Context context, String guideName) {
        // Never waits for the network. The answer comes from the rules loaded now, which are the
        // empty set until the worker's first run finishes.
        refresh(context, false); return rules.forGuide(guideName);
    }
}
