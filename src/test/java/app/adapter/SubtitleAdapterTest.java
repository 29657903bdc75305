/*
 * Plays an episode in the built-in player and drives its tracks panel with D-pad keys. ExoPlayer
 * is picked through the settings page, series 6001 is found in folder 21, and its first episode is
 * started through an EpisodeClickListener as the title dialog's list would. The test then checks
 * the panel's entries, that the last entry sets English as the preferred audio language, that the
 * panel hides itself after idle time, and that Back closes the panel alone; Spark.t1 must stay
 * true after each step.
 */
package app.adapter;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;
import ott.vlc.Play;
import testing.App;

/** The tracks panel of the built-in player: the episode's subtitles and soundtracks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class SubtitleAdapterTest {

    @Test
    public void okShowsTheTracksAChoiceAppliesAndThePanelHidesItself() throws Exception {
        Spark spark = Play.start();
        spark.settingButton.requestFocus();
        App.key(spark, KEYCODE_DPAD_CENTER);
        Play.choose(spark, "ExoPlayer");
        ChannelBean series = null;
        // If 6001 is not in the folder, series stays null and the next line fails with a
        // NullPointerException rather than an assertion message.
        for (ChannelBean title : Play.folder(21)) if (title.getChid() == 6001) series = title;
        // The episode list of the title's dialog plays the first episode.
        EpisodeAdapter episodes = new EpisodeAdapter(series.getSources(), 6001, "La casa del puerto", spark);
        new EpisodeClickListener(episodes, 0, series.getSources().get(0).getAddress(), series.getSources().get(0)).onClick(null);
        App.settle();
        assertTrue(Spark.t1);

        App.key(spark, KEYCODE_DPAD_CENTER);
        String texts = App.texts(spark.findViewById(com.mdprime.ottgold.R.id.play_layout));
        // Five entries are expected in this order: an "off" entry and two subtitle languages, then
        // the two soundtrack languages.
        assertTrue(texts, texts.contains("off\nEspañol\nEnglish\nEspañol\nEnglish"));
        // The last entry: the English soundtrack.
        for (int i = 0; i < 4; i++) App.key(spark, KEYCODE_DPAD_DOWN);
        App.key(spark, KEYCODE_DPAD_CENTER);
        // The choice is read back from Spark.H1's track selection parameters, where "en" must be
        // the first preferred audio language.
        assertEquals("en", Spark.H1.getTrackSelectionParameters().preferredAudioLanguages.get(0));

        // Five seconds after the last key the panel goes; the player plays on.
        Play.idle(Duration.ofSeconds(4));
        assertTrue(App.texts(spark.findViewById(com.mdprime.ottgold.R.id.play_layout)).contains("English"));
        Play.idle(Duration.ofSeconds(2));
        assertFalse(App.texts(spark.findViewById(com.mdprime.ottgold.R.id.play_layout)).contains("English"));
        assertTrue(Spark.t1);

        // Back closes the panel, not the player.
        App.key(spark, KEYCODE_DPAD_CENTER);
        App.key(spark, KEYCODE_BACK);
        assertFalse(App.texts(spark.findViewById(com.mdprime.ottgold.R.id.play_layout)).contains("English"));
        assertTrue(Spark.t1);
    }
}
