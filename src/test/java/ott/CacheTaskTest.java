package ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import testing.App;

/** The cache cleaner's age rule: a week for the automatic clean, a minute for the manual one. */
@RunWith(RobolectricTestRunner.class)
public class CacheTaskTest {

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
        long day = 24 * 3600_000L;
        File twoMinutes = file(cache, "a/recent.tmp", 120_000);
        File eightDays = file(cache, "old.tmp", 8 * day);
        File journal = file(cache, "journal.tmp", 30 * day);
        File journalled = file(cache, "images/entry.0", 30 * day);
        file(cache, "images/journal", 30 * day);

        CacheTask automatic = new CacheTask(context, false);
        automatic.run();
        assertEquals(1, automatic.count);
        assertFalse(eightDays.exists());
        assertTrue(twoMinutes.exists());

        File seconds = file(cache, "new.tmp", 5_000);
        CacheTask manual = new CacheTask(context, true);
        manual.run();
        assertEquals(1, manual.count);
        assertFalse(twoMinutes.exists());
        assertTrue(seconds.exists() && journal.exists() && journalled.exists());
        App.waitFor(() -> "Caché limpiada · Todo listo".equals(ShadowToast.getTextOfLatestToast()));

        new CacheTask(context, true).run();
        App.waitFor(() -> "No hay caché disponible para limpiar".equals(ShadowToast.getTextOfLatestToast()));
    }
}
