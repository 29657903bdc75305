/*
 * Tests for the next-episode offer. Before each episode starts, the series card must be handed to
 * Next134.remember, as the VOD page does. Idling past an episode's running time ends playback. The
 * tests then read the latest alert, choose one of its buttons, and check which activity the host
 * starts next.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welbenix.android.beans.ChannelBean;
import testing.App;

/** The offer of the next episode when the VLC player reaches the end of one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class Next134Test {

    /** The series as the VOD page remembers it when its card is chosen (Cinema139). */
    static void rememberSeries() throws Exception {
        // Fetches folder 21 from the provider and remembers only the title with chid 6001; this
        // must happen before Play.episode so the player knows the episode order.
        for (ChannelBean title : Play.folder(21)) if (title.getChid() == 6001) Next134.remember(title);
    }

    static Intent started() {
        // Each call consumes the next started activity, so a second call returns null unless
        // another activity was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theEndOfAnEpisodeOffersTheNextOne() throws Exception {
        Play.start();
        rememberSeries();
        Play.episode(1, null);
        PlayerActivity p = Play.playing();
        // Forty-eight minutes matches episode 1's running time (" / 48:00" in the player test), so
        // playback reaches its end.
        Play.idle(Duration.ofMinutes(48));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertTrue(shadowOf(offer).getMessage().toString().contains("T1 E2 · Mareas"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();
        assertTrue(p.isFinishing());
        Play.closed();
        Play.idle(Duration.ofSeconds(1));
        // The host, back in front, starts the player again with episode 2's address.
        assertEquals("https://provider.example/stream/la-casa-del-puerto-t1e02", started().getStringExtra("url"));
    }

    @Test
    public void volverAndTheLastEpisodePlayNothingMore() throws Exception {
        Play.start();
        rememberSeries();
        // Episode 3 is the last of season 1, so the offer crosses into season 2.
        Play.episode(3, null);
        PlayerActivity p = Play.playing();
        Play.idle(Duration.ofMinutes(50));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("T2 E1 · Tormenta"));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.settle();
        assertTrue(p.isFinishing());
        Play.closed();
        Play.idle(Duration.ofSeconds(1));
        // "Volver" finishes the player without starting another one.
        assertNull(started());

        // After the last episode the player just closes.
        Play.episode(5, null);
        PlayerActivity last = Play.playing();
        Play.idle(Duration.ofMinutes(47));
        // Episode 5 is the last in EPISODES, so no new alert appears; the latest alert is either
        // still the earlier offer or not showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != offer && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(last.isFinishing());
    }
}
