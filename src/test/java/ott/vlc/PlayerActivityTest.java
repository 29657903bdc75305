/*
 * Tests for the full-screen VLC player. Play.start signs in, Play.episode sends the host's play
 * request, and Play.playing opens the started player and waits until it is ready. The test then
 * moves focus with D-pad keys on the player's control rows. Play.closed tears the player down and
 * brings the host back, ready for the next request.
 */
package ott.vlc;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import com.mdprime.ottgold.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.welbenix.android.Spark;
import testing.App;

/** The full-screen VLC player a play request opens while "VLC integrado" is the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class PlayerActivityTest {

    @Test
    public void episodePlaysFullScreenWithItsControls() {
        Spark spark = Play.start();
        Play.episode(1, null);
        PlayerActivity p = Play.playing();
        View screen = p.getWindow().getDecorView();
        assertTrue(App.texts(screen).contains("La casa del puerto · VLC integrado"));
        assertTrue(App.texts(screen).contains(" / 48:00"));

        // OK on "Pausa" pauses, OK again plays.
        App.key(p, KEYCODE_DPAD_CENTER);
        assertFalse(p.player.isPlaying());
        assertTrue(App.texts(screen).contains("Reproducir"));
        App.key(p, KEYCODE_DPAD_CENTER);
        assertTrue(p.player.isPlaying());

        // "+10 s", then "−10 s".
        App.key(p, KEYCODE_DPAD_RIGHT);
        App.key(p, KEYCODE_DPAD_RIGHT);
        long before = p.player.getTime();
        App.key(p, KEYCODE_DPAD_CENTER);
        assertTrue(p.player.getTime() >= before + 10000);
        App.key(p, KEYCODE_DPAD_LEFT);
        before = p.player.getTime();
        App.key(p, KEYCODE_DPAD_CENTER);
        // The margin of 9000 rather than 10000 leaves room for the clock moving during the seek.
        assertTrue(p.player.getTime() < before - 9000);

        // "Audio" lists the stream's track; "Subtítulos" has none.
        App.key(p, KEYCODE_DPAD_RIGHT);
        App.key(p, KEYCODE_DPAD_RIGHT);
        App.key(p, KEYCODE_DPAD_CENTER);
        assertTrue(Play.texts(Play.dialog()).contains("Track 1"));
        assertTrue(Play.click(Play.dialog(), "Track 1"));
        App.key(p, KEYCODE_DPAD_RIGHT);
        App.key(p, KEYCODE_DPAD_CENTER);
        assertEquals("No hay pistas disponibles", ShadowToast.getTextOfLatestToast());

        // The second row: "Pantalla" with its modes, then "Información".
        App.key(p, KEYCODE_DPAD_DOWN);
        App.key(p, KEYCODE_DPAD_CENTER);
        assertTrue(Play.click(Play.dialog(), "4:3"));
        // In 4:3 mode the video is as wide as four thirds of the frame's height, using integer
        // division; a 720 px tall frame gives 960.
        assertEquals(p.videoFrame.getHeight() * 4 / 3, p.video.getLayoutParams().width);
        App.key(p, KEYCODE_DPAD_LEFT);
        App.key(p, KEYCODE_DPAD_CENTER);
        assertTrue(Play.texts(Play.dialog()).contains("Motor: VLC integrado"));
        Play.click(Play.dialog(), "Cerrar");

        // Back closes the player and the host shows its pages again.
        App.key(p, KEYCODE_BACK);
        assertTrue(p.isFinishing());
        Play.closed();
        // After the host returns, Bridge.active and Spark.t1 are both false and the host's main
        // pager is showing again.
        assertFalse(Bridge.active);
        assertFalse(Spark.t1);
        assertTrue(App.shown(spark.findViewById(R.id.main_vp)));
    }

    @Test
    public void positionIsCheckpointedAndResumed() {
        Spark spark = Play.start();
        Play.episode(2, null);
        PlayerActivity p = Play.playing();
        // Checkpoints every 10 s reach the host's history item.
        Play.idle(Duration.ofSeconds(25));
        // At 10 s checkpoints, the last save trails the playing time by more than 5 s but is at
        // least 15 s in.
        assertTrue(spark.g0.lastPosition >= 15000 && spark.g0.lastPosition < p.player.getTime() - 5000);
        assertEquals(46 * 60000, spark.g0.duration);
        // Pausing saves the position at once (the first OK shows the hidden controls).
        App.key(p, KEYCODE_DPAD_CENTER);
        App.key(p, KEYCODE_DPAD_CENTER);
        assertEquals(p.player.getTime(), spark.g0.lastPosition);
        App.key(p, KEYCODE_BACK);
        Play.closed();

        // Playing it again offers to go on from where it stopped, and the player seeks there.
        Play.episode(2, null);
        assertTrue(Play.texts(Play.dialog()).contains("Continuar viendo"));
        // Play.click matches on a prefix, so any position from 0:20 to 0:29 satisfies it.
        assertTrue(Play.click(Play.dialog(), "▶ Continuar desde 0:2"));
        PlayerActivity again = Play.playing();
        assertTrue(again.player.getTime() >= 25000);
        assertFalse(again.resumePending);
    }

    @Test
    public void aSilentStreamTimesOutAndAnUnseekableOneGivesUpItsPosition() throws Exception {
        Play.start();
        // A loopback socket with a backlog of 1 accepts the connection but never answers, so the
        // player waits for data until its timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Play.request("http://127.0.0.1:" + silent.getLocalPort() + "/stream");
            PlayerActivity p = Play.opened();
            // The failure dialog is still absent at 44 s and present by 46 s, which places the
            // timeout between the two.
            Play.idle(Duration.ofSeconds(44));
            assertFalse(p.ready);
            assertTrue(Play.dialog() == null);
            Play.idle(Duration.ofSeconds(2));
            assertTrue(Play.texts(Play.dialog()).contains("La emisión no está disponible"));
            Play.click(Play.dialog(), "Volver al listado");
            assertTrue(p.isFinishing());
            Play.closed();
        }

        // A live stream can't seek to a kept position: after 15 s the player gives it up.
        Play.request("https://provider.example/stream/noticias-ibericas");
        PlayerActivity live = Play.opened();
        // The position and resumePending are set by hand before the player is ready; the pending
        // resume survives 12 s and is dropped, with a toast, by 18 s.
        live.getIntent().putExtra("position", 60000);
        live.resumePending = true;
        App.waitFor(() -> live.ready);
        Play.idle(Duration.ofSeconds(12));
        assertTrue(live.resumePending);
        Play.idle(Duration.ofSeconds(6));
        assertFalse(live.resumePending);
        assertEquals("No se pudo recuperar la posición de este contenido", ShadowToast.getTextOfLatestToast());
    }
}
