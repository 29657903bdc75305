/*
 * Tests the main activity's top bar: a gold highlight that follows the open page rather than the
 * focus, the account panel, the favourites and search entries, and the bar held hidden until a
 * saved account's login ends. signedIn() starts the app against the stub servers, logs in and
 * waits for channel groups, and press() focuses a view and sends D-pad centre. gold() needs both
 * the GoldMenu140.painted mark and a Nav139 background, so a view with only one of the two does
 * not count.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.data.AuthSession;
import com.mdprime.ottgold.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import testing.App;

/** The add-on's top bar: the gold highlight, its own entries and the startup gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class TopBarTest {

    static Spark signedIn() {
        // Favourite channels are kept in a static set; another test may have left one.
        data.ChannelRegistry.favoriteIds.clear();
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        // The bar's entries open pages that use the channel groups, so the test waits for them
        // after login.
        App.waitFor(() -> data.ChannelRegistry.groups != null);
        return spark;
    }

    static View entry(Spark spark, String tag) {
        return spark.getWindow().getDecorView().findViewWithTag(tag);
    }

    static void press(Spark spark, View item) {
        item.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static boolean gold(View item) {
        // A view missing from painted yields null, which Boolean.TRUE.equals treats as false.
        return Boolean.TRUE.equals(GoldMenu140.painted.get(item)) && item.getBackground() instanceof Nav139;
    }

    @Test
    public void theGoldHighlightFollowsTheOpenPage() {
        Spark spark = signedIn();
        press(spark, spark.vodButton);
        assertTrue(gold(spark.vodButton));
        assertFalse(gold(spark.homeButton));
        // Moving left only moves focus to menuButton, and vodButton stays gold until centre opens
        // the menu page.
        App.key(spark, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(spark.menuButton.isFocused());
        assertTrue(gold(spark.vodButton));
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(gold(spark.menuButton));
        assertFalse(gold(spark.vodButton));
        // The account entry stands for the user and history pages.
        press(spark, spark.historyButton);
        assertTrue(gold(entry(spark, "ott43_account")));
    }

    @Test
    public void myAccountShowsTheAccountAndOpensItsPages() {
        Spark spark = signedIn();
        View account = entry(spark, "ott43_account");
        assertEquals("Mi cuenta", ((TextView) account).getText().toString());
        press(spark, account);
        Dialog panel = ShadowDialog.getLatestDialog();
        String shown = App.texts(panel.getWindow().getDecorView());
        // The check stops at the expiry label and leaves its value unchecked.
        assertTrue(shown, shown.startsWith("Mi cuenta\nEstado: ACTIVA\nUsuario\ndemo1\nPaquete contratado\nPremium\nFecha de caducidad\n"));
        ResumeTest.button(panel, "Historial").performClick();
        App.settle();
        // Choosing Historial closes the panel and moves the pager to the history page.
        assertFalse(panel.isShowing());
        assertEquals(PrefKeys.historyIndex, spark.viewPager.getCurrentItem());

        press(spark, account);
        ResumeTest.button(ShadowDialog.getLatestDialog(), "Gestionar cuenta").performClick();
        App.settle();
        assertEquals(PrefKeys.userIndex, spark.viewPager.getCurrentItem());
    }

    @Test
    public void favouritesAndSearchOpenTheLivePage() {
        Spark spark = signedIn();
        // One favourite is saved so the favourites entry has a channel to select.
        data.ChannelRegistry.favoriteIds.add("101");
        data.ChannelRegistry.save();
        press(spark, entry(spark, "ott43_top_favorites"));
        App.waitFor(() -> TopNav43.favoritesSelected(spark));
        assertEquals(0, spark.viewPager.getCurrentItem());
        assertTrue(gold(entry(spark, "ott43_top_favorites")));
        assertFalse(gold(spark.menuButton));

        // Going home first means the pager's return to page 0 comes from the search entry.
        press(spark, spark.homeButton);
        press(spark, entry(spark, "ott43_search"));
        assertEquals(0, spark.viewPager.getCurrentItem());
        // The search field takes focus only after the page change settles, so the test waits for
        // it.
        App.waitFor(() -> spark.findViewById(R.id.group_ch_search).isFocused());
    }

    @Test
    public void theBarWaitsForTheSavedAccountsLogin() {
        // The saved account is stored before the activity exists, so its startup reads it.
        stubserver.StubServer.start();
        util.Prefs.putInt(PrefKeys.stateKey, 0);
        util.Prefs.putInt(PrefKeys.LOGIN_MODE, 1);
        util.Prefs.putString(PrefKeys.USERNAME, "demo1");
        util.Prefs.putString(PrefKeys.PASSWORD, "demo1234");
        // Only create runs here, so the bar can be checked before start and resume.
        ActivityController<Spark> controller = Robolectric.buildActivity(Spark.class).create();
        Spark spark = controller.get();
        View bar = spark.findViewById(R.id.main_rb);
        // While startup is pending the bar is fully transparent.
        assertEquals(0f, bar.getAlpha(), 0f);
        assertTrue(StartupReady188.pending(spark));
        controller.start().resume().visible();
        // Focus tracking is attached after the window is visible, as App.start does.
        App.trackFocus(spark);
        App.waitFor(() -> !StartupReady188.pending(spark));
        assertEquals(1f, bar.getAlpha(), 0f);
        assertNotNull(AuthSession.authInfo);
        assertEquals(PrefKeys.homeIndex, spark.viewPager.getCurrentItem());
    }
}
