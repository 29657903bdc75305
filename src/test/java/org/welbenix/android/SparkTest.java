/*
 * Robolectric tests drive the main activity with D-pad key events on a TV-sized landscape
 * configuration. Each test starts it with App.start and signs in with App.login before using any
 * page other than the user page. A test focuses a bar button, presses centre and reads the pager's
 * current item to see which page opened. The last test presses Back and reads the texts of the
 * latest dialog.
 */
package org.welbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.mdprime.ottgold.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import testing.App;

/** The main activity: its top bar, its pages and Back on the bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class SparkTest {

    @Test
    public void startsWithTheTopBarAndShowsTheLivePageAfterLogin() {
        Spark spark = App.start();
        assertTrue(App.shown(spark.findViewById(R.id.main_rb)));
        // Not signed in: the user page with the login form.
        assertEquals(PrefKeys.userIndex, spark.viewPager.getCurrentItem());
        assertTrue(App.shown(spark.findViewById(R.id.username_login_submit_btn)));

        // Until this call the pager sits on PrefKeys.userIndex, as asserted above, and the rest of
        // the test runs signed in.
        App.login(spark, "demo1", "demo1234");
        spark.menuButton.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        // The live page is pager item 0, and the menu button selects it.
        assertEquals(0, spark.viewPager.getCurrentItem());
        assertTrue(App.shown(spark.findViewById(R.id.live_menu)));
        assertTrue(App.shown(spark.findViewById(R.id.group_listview)));
    }

    @Test
    public void movingAlongTheBarOpensEachPage() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        spark.homeButton.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrefKeys.homeIndex, spark.viewPager.getCurrentItem());
        // Right from the home button focuses the menu button, and a second Right reaches the VOD
        // button, so the bar runs home, live, VOD from left to right.
        App.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(spark.menuButton.isFocused());
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, spark.viewPager.getCurrentItem());
        App.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrefKeys.vodIndex, spark.viewPager.getCurrentItem());
    }

    @Test
    public void backOnTheHomeBarAsksToLeaveTheApp() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        spark.homeButton.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        App.key(spark, KeyEvent.KEYCODE_BACK);
        // ShadowDialog.getLatestDialog returns the last dialog Robolectric saw created, so the
        // assertions below read the prompt that Back opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(App.texts(dialog.getWindow().getDecorView()).contains("Salir de OTT"));
    }
}
