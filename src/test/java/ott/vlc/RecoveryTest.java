/*
 * Tests for the failure dialog of the VLC player. A request for an address the provider lacks
 * opens a player that shows the dialog instead of playing. The test checks the dialog's buttons,
 * then follows the retry intent into a second player and cancels that one's dialog.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testing.App;

/** What the VLC player offers when its stream fails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class RecoveryTest {
    /**
     * The provider has no such episode, so opening this address fails.
     */
    static final String MISSING = "https://provider.example/stream/la-casa-del-puerto-t9e09";

    @Test
    public void aFailedStreamOffersRetryOrTheList() {
        Play.start();
        Play.request(MISSING);
        PlayerActivity p = Play.opened();
        App.waitFor(() -> Play.dialog() != null);
        Dialog dialog = Play.dialog();
        String texts = Play.texts(dialog);
        assertTrue(texts.contains("La emisión no está disponible"));
        assertTrue(texts.contains("Volver al listado"));
        // A VOD title has no neighbouring channels.
        assertFalse(texts.contains("Canal siguiente"));
        // After the failure the player object is released.
        assertNull(p.player);
        assertNotNull(dialog.getWindow().getDecorView().findViewWithTag("ott99_focus_halo"));

        // Retry opens the same address in a new player and closes this one.
        Play.click(dialog, "Reintentar");
        assertTrue(p.isFinishing());
        // The retry starts a new PlayerActivity with the same url, taken from the started-activity
        // queue.
        Intent retry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals(MISSING, retry.getStringExtra("url"));

        // Back on the dialog closes the player too.
        PlayerActivity again = Play.open(retry);
        // Waits for the second player's own dialog, which must be a different object from the
        // first.
        App.waitFor(() -> Play.dialog() != null && Play.dialog() != dialog);
        Play.dialog().cancel();
        App.settle();
        assertTrue(again.isFinishing());
    }
}
