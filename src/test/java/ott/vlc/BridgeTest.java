/*
 * Tests switch the playback engine through the settings chooser and then request episode 1 with
 * Play.episode, checking where the stream URL ends up for each engine. Play.opened returns the VLC
 * player's request, so null means the request stayed in the main activity. The chosen engine is
 * stored under Spark.SP_PLAYER and shown in the player_text view. The second test unregisters
 * PlayerActivity so VLC cannot start, then checks the switch to ExoPlayer.
 */
package ott.vlc;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;
import com.mdprime.ottgold.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.welbenix.android.Spark;
import testing.App;
import util.Prefs;

/** The engine chooser of the settings page and where a play request goes with each engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class BridgeTest {
    /**
     * The URL that episode 1 is expected to play. Each engine must receive exactly this string.
     */
    static final String URL = "https://provider.example/stream/la-casa-del-puerto-t1e01";

    static String engine(Spark spark) {
        return ((TextView) spark.findViewById(R.id.player_text)).getText().toString();
    }

    @Test
    public void settingsChooseTheEngineThatPlays() {
        Spark spark = Play.start();
        spark.settingButton.requestFocus();
        App.key(spark, KEYCODE_DPAD_CENTER);
        assertEquals("VLC integrado", engine(spark));
        Dialog chooser = Play.choose(spark, null);
        String texts = Play.texts(chooser);
        // The current engine is marked with a check and two spaces before its name.
        assertTrue(texts.contains("✓  VLC integrado") && texts.contains("ExoPlayer") && texts.contains("Android"));
        Play.click(chooser, "Información de LibVLC");
        assertTrue(Play.texts(Play.dialog()).contains("LibVLC 3.6.5"));
        Play.click(Play.dialog(), "Volver");

        // Android: Spark's own VideoView plays full screen.
        Play.click(chooser, "Android");
        assertEquals("Android", engine(spark));
        // Choosing Android stores 0. The -1 is only the default returned when nothing is saved.
        assertEquals(0, Prefs.getInt(Spark.SP_PLAYER, -1));
        Play.episode(1, null);
        assertNull(Play.opened());
        assertTrue(Spark.t1 && App.shown(spark.findViewById(R.id.play_layout)));
        assertEquals(URL, shadowOf(Spark.F1).getVideoURIString());
        App.key(spark, KEYCODE_BACK);
        assertFalse(Spark.t1);

        // ExoPlayer.
        Play.choose(spark, "ExoPlayer");
        assertEquals("ExoPlayer", engine(spark));
        Play.episode(1, null);
        assertNull(Play.opened());
        assertEquals(View.GONE, Spark.F1.getVisibility());
        assertEquals(URL, Spark.H1.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(Spark.H1.getPlayWhenReady());
        App.key(spark, KEYCODE_BACK);

        // VLC integrado again once its engine loads: the VLC player opens.
        Play.choose(spark, "VLC integrado");
        // Choosing VLC is confirmed only after its engine loads, so the test waits for the saved
        // toast before reading the label.
        App.waitFor(() -> "Reproductor guardado: VLC integrado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VLC integrado", engine(spark));
        Play.episode(1, null);
        assertEquals(URL, Play.opened().url);
    }

    @Test
    public void aVlcThatCannotStartFallsBackToExoPlayer() {
        Spark spark = Play.start();
        // With checkActivities on, starting an activity that no longer resolves throws.
        // PlayerActivity is removed next, so launching VLC fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(spark.getPackageManager()).removeActivity(new ComponentName(spark, PlayerActivity.class));
        Play.episode(1, null);
        assertEquals("No se pudo iniciar VLC. Se usará ExoPlayer.", ShadowToast.getTextOfLatestToast());
        // The failure also leaves the bridge disabled and its active flag cleared.
        assertFalse(Bridge.enabled(spark));
        assertFalse(Bridge.active);
        assertEquals(1, Spark.J1);
        assertTrue(Spark.t1);
        assertEquals(URL, Spark.H1.getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
