package ott.vlc;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welbenix.android.Spark;
import testing.App;

/**
 * The mini player of the live list's preview box. The live list's play request carries its
 * address under hidden keys, so no link reaches the mini player: what runs is its box, the double
 * OK to full screen and its reconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class Mini101Test {

    static String status() {
        return Mini101.session.status.getText().toString();
    }

    /** Lets time pass until the box shows the text; answers the time it appeared. */
    static long until(String text) {
        long start = SystemClock.uptimeMillis();
        while (!status().startsWith(text)) {
            assertTrue(text, SystemClock.uptimeMillis() - start < 20000);
            Play.idle(Duration.ofMillis(50));
        }
        return SystemClock.uptimeMillis();
    }

    @Test
    public void aChannelOpensInThePreviewBoxAndOkTwiceGoesFullScreen() {
        Spark spark = Play.start();
        spark.menuButton.requestFocus();
        App.key(spark, KEYCODE_DPAD_CENTER);
        App.waitFor(() -> spark.menuFragment.groupListView.getCount() > 0);
        App.key(spark, KEYCODE_DPAD_DOWN);
        App.key(spark, KEYCODE_DPAD_DOWN);
        App.key(spark, KEYCODE_DPAD_RIGHT);
        App.key(spark, KEYCODE_DPAD_CENTER);
        View box = spark.findViewById(Mini101.id(spark, "ott_preview"));
        View frame = Mini101.session.frame;
        assertTrue(App.shown(frame));
        assertEquals(box.getWidth(), frame.getWidth());
        assertEquals("Cargando canal…", status());

        App.key(spark, KEYCODE_DPAD_CENTER);
        assertTrue(Mini101.session.flow.full);
        assertEquals(spark.getWindow().getDecorView().findViewById(android.R.id.content).getWidth(), frame.getWidth());
        App.key(spark, KEYCODE_BACK);
        assertFalse(Mini101.session.flow.full);
        assertEquals(box.getWidth(), frame.getWidth());

        // No link within 12 s: three reconnects, 0.75, 1.5 and 3 s after each failure, then it gives up.
        for (int attempt = 1; attempt <= 3; attempt++) {
            long failed = until("Reconectando la emisión… (" + attempt + "/3)");
            assertEquals(375L << attempt, until("Cargando canal…") - failed, 60);
        }
        until("No se ha recibido la emisión. No se pudo recuperar");
    }
}
