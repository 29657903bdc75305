/*
 * One test starts the app, waits until the XMLTV guide in Guide.data holds programmes for a known
 * channel, and checks name matching and the now and next lookups of GuideData. find returns the
 * same list for a name that differs in case and carries an HD tag. It returns nothing for a
 * channel the guide lacks.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testing.App;

/** The XMLTV guide the live page's preview box falls back on (guide.example). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class GuideTest {

    @Test
    public void liveMenuLoadsTheXmltvGuideAndFindsNowAndNextByChannelName() {
        App.start();
        App.waitFor(() -> !Guide.data.find("Aventura Kids").isEmpty());
        // Any of the channel's display names, accents, case and quality tags aside.
        List<GuideData.Program> programmes = Guide.data.find("AVENTURA KIDS HD");
        assertEquals(Guide.data.find("Aventura Kids"), programmes);
        long now = System.currentTimeMillis();
        // Both lookups use the same list and the same instant, so the next programme must start
        // exactly where the current one ends.
        GuideData.Program current = GuideData.current(programmes, now), next = GuideData.next(programmes, now);
        assertNotNull(current);
        // Whatever the clock reads when the test runs, the current programme must be one of these
        // titles.
        assertTrue(List.of("Exploradores del bosque", "La isla de los piratas", "Dinosaurios en casa", "Ciencia divertida",
                "Cine infantil: El dragón de papel", "Dibujos de la tarde").contains(current.title));
        assertEquals(current.end, next.start);
        assertTrue(Guide.data.find("Noticias Ibéricas").isEmpty());
    }
}
