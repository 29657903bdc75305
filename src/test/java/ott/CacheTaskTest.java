/*
 * Robolectric tests run CacheTask synchronously against files whose modification times are pushed
 * into the past, then check which files it deletes, its count and the toast it leaves. Each test
 * first waits for CacheCleaner.busy to drop, so the app's start-up clean cannot race with the
 * files the test creates. The automatic task (second argument false) removes an eight-day-old file
 * but keeps a two-minute one, and the manual task (true) removes the two-minute file but keeps a
 * five-second one. The second test reaches the cache through a symbolic link and shows the manual
 * clean emptying an image cache once a DiskCache is open on it.
 */
package ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import cache.DiskCache;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import testing.App;

/** The cache cleaner's age rule: a week for the automatic clean, a minute for the manual one. */
@RunWith(RobolectricTestRunner.class)
public class CacheTaskTest {

    /**
     * Creates the file, making any missing parent folders, and sets its modification time
     * ageMillis in the past so the cleaner sees it as that old. Fails the test if the file already
     * exists.
     */
    static File file(File dir, String name, long ageMillis) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    @Test
    public void filesGoOnceOlderThanTheirCleansAgeAndJournalsStay() throws Exception {
        App.waitFor(() -> !CacheCleaner.busy); // the app's own automatic clean at start
        Context context = RuntimeEnvironment.getApplication();
        File cache = context.getCacheDir();
        // Because day is a long, 30 * day = 2 592 000 000 stays exact; as an int product it would
        // pass Integer.MAX_VALUE.
        long day = 24 * 3600_000L;
        File twoMinutes = file(cache, "a/recent.tmp", 120_000);
        File eightDays = file(cache, "old.tmp", 8 * day);
        File journal = file(cache, "journal.tmp", 30 * day);
        File journalled = file(cache, "images/entry.0", 30 * day);
        file(cache, "images/journal", 30 * day);

        CacheTask automatic = new CacheTask(context, false);
        automatic.run();
        // Only old.tmp counts. Two minutes is under a week, and the thirty-day journal.tmp and
        // images entry are kept.
        assertEquals(1, automatic.count);
        assertFalse(eightDays.exists());
        assertTrue(twoMinutes.exists());

        File seconds = file(cache, "new.tmp", 5_000);
        CacheTask manual = new CacheTask(context, true);
        manual.run();
        // The minute rule now takes recent.tmp at two minutes old but not the five-second new.tmp.
        // The journal files still survive.
        assertEquals(1, manual.count);
        assertFalse(twoMinutes.exists());
        assertTrue(seconds.exists() && journal.exists() && journalled.exists());
        App.waitFor(() -> "Caché limpiada · Todo listo".equals(ShadowToast.getTextOfLatestToast()));

        // A third manual clean finds nothing to remove and reports that in its toast instead.
        new CacheTask(context, true).run();
        App.waitFor(() -> "No hay caché disponible para limpiar".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCacheReachedThroughALinkIsSweptAndTheManualCleanEmptiesTheImageCache() throws Exception {
        App.waitFor(() -> !CacheCleaner.busy);
        // As on devices, the app's data path is a link to the real folder.
        File data = Files.createTempDirectory("data").toFile();
        File link = new File(data.getParentFile(), data.getName() + "-link");
        // The cache folder is reached only through this link. The wrapper context returns that
        // path and no external cache, so the link is the only place the task can sweep.
        Files.createSymbolicLink(link.toPath(), data.toPath());
        final File cache = new File(link, "cache");
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public File getCacheDir() { return cache; }
            @Override public File getExternalCacheDir() { return null; }
        };
        File old = file(cache, "old.tmp", 8 * 24 * 3600_000L);
        new CacheTask(context, false).run();
        assertFalse(old.exists());

        File images = new File(cache, "images");
        File entry = file(images, "entry.0", 5_000);
        Files.write(new File(images, "journal").toPath(), "libcore.io.DiskLruCache\n1\n\nCLEAN entry 10\n".getBytes());
        // The journal written above lists entry as CLEAN. The manual clean below still removes it
        // although it is only five seconds old. The finally block clears DiskCache.instance so it
        // does not carry into later tests.
        new DiskCache(images);
        try {
            CacheTask manual = new CacheTask(context, true);
            manual.run();
            assertEquals(1, manual.count);
            assertFalse(entry.exists());
            App.waitFor(() -> "Caché limpiada · Todo listo".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            DiskCache.instance = null;
        }
    }
}
