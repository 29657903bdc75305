/*
 * Tests the repeated-login code (-210) received by the host, first while a VLC player is in front
 * and then after it has closed. Only the first case produces an alert, and the second only a
 * toast.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welbenix.android.Spark;
import testing.App;

/** The provider's repeated-login code (-210) reported to the host while the VLC player plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class RepeatedLogin136Test {

    @Test
    public void theRepeatedLoginCodeStopsThePlayerWithANotice() {
        Spark spark = Play.start();
        Play.episode(1, null);
        PlayerActivity p = Play.playing();
        // With the player in front, a -210 from the host gives an alert titled "Conexión
        // repetida". It also releases the player and writes the code into its status.
        Spark.A(spark, -210);
        App.settle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Conexión repetida", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(notice)).getTitle().toString());
        assertNull(p.player);
        assertTrue(App.texts(p.status).contains("(-210)"));

        // With no player in front the code is only a message.
        Play.closed();
        // Once the player has closed, the same call leaves only a toast that names the code.
        Spark.A(spark, -210);
        assertEquals("El proveedor ha detectado otra conexión con este usuario (-210).", ShadowToast.getTextOfLatestToast());
    }
}
