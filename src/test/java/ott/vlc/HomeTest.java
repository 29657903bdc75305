/*
 * Tests drive the home page: tiles and cards that open other pages, the subscription badge, the
 * continue-watching row built from saved progress, and the news carousel. The last test checks the
 * carousel's data filters directly. home clears favourites, signs in, waits for
 * ChannelData.groupModels and opens the home page. view finds the Home43 root by its tag, and
 * click focuses a view and presses centre the way a remote does. The class runs under
 * Robolectric's native graphics mode. The final test calls CarouselData on JSON built by slide and
 * art.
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
import com.mdprime.ottgold.R;
import dialog.VodDialog;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import testing.App;

/** The add-on's home page: tiles, cards, the subscription badge, the continue row and the carousel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class HomeTest {

    static Spark home() {
        // Favourite channels are kept in a static set; another test may have left one.
        data.ChannelRegistry.favoriteIds.clear();
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        App.waitFor(() -> app.data.ChannelData.groupModels != null);
        spark.homeButton.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        return spark;
    }

    static Home43 view(Spark spark) {
        return (Home43) spark.getWindow().getDecorView().findViewWithTag(Home43.TAG);
    }

    /**
     * Focus comes first because the centre key goes to the focused view, so focus handling is
     * exercised as well as the click listener.
     */
    static void click(Spark spark, View view) {
        view.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void tilesAndCardsOpenTheirPages() {
        Spark spark = home();
        Home43 home = view(spark);
        assertTrue(App.texts(home).contains("TV en directo\nCine y series\nFavoritos\nGuía deportiva\nContinuar viendo"));

        click(spark, home.findViewById(Home43.id(spark, "ott43_live")));
        assertEquals(0, spark.viewPager.getCurrentItem());
        TopNav43.go(spark, R.id.rb_home);
        click(spark, home.findViewById(Home43.id(spark, "ott43_cinema")));
        assertEquals(PrefKeys.vodIndex, spark.viewPager.getCurrentItem());
        TopNav43.go(spark, R.id.rb_home);
        // The favourites tile is tested with one saved favourite, id 101. home() clears the set
        // again for the next test.
        data.ChannelRegistry.favoriteIds.add("101");
        data.ChannelRegistry.save();
        click(spark, home.findViewById(Home43.id(spark, "ott43_favorites")));
        // The favourites page opens later, so the test waits until the bar shows favourites
        // selected before checking the pager.
        App.waitFor(() -> TopNav43.favoritesSelected(spark));
        assertEquals(0, spark.viewPager.getCurrentItem());

        TopNav43.go(spark, R.id.rb_home);
        click(spark, home.findViewById(HomeCards96.GUIDE));
        // SportsGuide.screens is looked up by activity. The guide dialog is dismissed before the
        // next tile is tried.
        assertTrue(SportsGuide.screens.get(spark).dialog.isShowing());
        SportsGuide.screens.get(spark).dialog.dismiss();

        TopNav43.go(spark, R.id.rb_home);
        click(spark, home.findViewById(HomeCards96.RESUME));
        Dialog shelf = ShadowDialog.getLatestDialog();
        assertTrue(shelf.isShowing());
        assertTrue(App.texts(shelf.getWindow().getDecorView()).startsWith("Continuar viendo"));
    }

    @Test
    public void badgeShowsThePlanAndTheAccountsExpiry() {
        Spark spark = home();
        Home43 home = view(spark);
        TextView badge = (TextView) home.findViewWithTag(AccountUi190.TAG);
        assertTrue(App.shown(badge));
        // Drawn over the carousel, which covers the same corner.
        assertTrue(home.indexOfChild(badge) > home.indexOfChild(home.findViewWithTag(HomeCarouselTrial.TAG)));
        // The expected expiry is today plus 365 days in Madrid time, written dd/MM/yyyy.
        String expiry = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Madrid")).plusDays(365)
                .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("Paquete: Premium\nCaduca el " + expiry, badge.getText().toString());
    }

    @Test
    public void continueRowHoldsTheThreeNewestPendingTitlesOfTheAccount() {
        Spark spark = home();
        Home43 home = view(spark);
        // Resume.scope() names the signed-in account's progress. The save for 5022 uses another
        // scope and must not appear.
        String me = Resume.scope();
        long now = System.currentTimeMillis();
        ResumeTest.saved(spark, me, 5001, "El faro del sur", 1200000, 6120000, now - 4000);
        ResumeTest.saved(spark, me, 5002, "Verano en Cádiz", 1200000, 5700000, now - 3000);
        ResumeTest.saved(spark, me, 5011, "Boda en Almería", 600000, 5460000, now - 2000);
        ResumeTest.saved(spark, me, 5021, "La senda del río", 900000, 7440000, now - 1000);
        ResumeTest.saved(spark, me, 5012, "Mi vecino el alcalde", 5400000, 5460000, now);
        ResumeTest.saved(spark, Progress.hash("10002\nprueba"), 5022, "El último tren", 900000, 6300000, now);
        // Of the six saves, 5022 is under another scope, and 5012 stands at 5 400 000 of 5 460
        // 000, so it is not pending. The other four sort by their last argument, newest first. The
        // three newest, 5021, 5011 and 5002, are kept and 5001 drops.
        App.waitFor(() -> home.records.size() == 3);
        ArrayList<String> names = new ArrayList<>();
        for (Progress p : home.records) names.add(p.title());
        assertEquals("[La senda del río, Boda en Almería, Verano en Cádiz]", names.toString());
    }

    @Test
    public void carouselShowsTheNewsFeedAndOpensTheTitle() {
        Spark spark = home();
        HomeCarouselTrial carousel = (HomeCarouselTrial) view(spark).findViewWithTag(HomeCarouselTrial.TAG);
        // Waits until a slide is selected, with index no longer negative, and its call-to-action
        // button is on screen.
        App.waitFor(() -> carousel.index >= 0 && carousel.cta.isShown());
        assertEquals(5, carousel.items.size());
        String slide = carousel.title.getText().toString();

        // Down from the carousel moves focus to its button.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(carousel.cta.isFocused());
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VodDialog);
        Dialog title = ShadowDialog.getLatestDialog();
        assertTrue(title.isShowing());
        String name = ((TextView) title.findViewById(R.id.channel_name)).getText().toString();
        // The slide title and the dialog's name are compared through titleKey, so they need only
        // share the same key.
        assertEquals(CarouselData.titleKey(slide), CarouselData.titleKey(name));
    }

    /**
     * A minimal enabled movie slide with an empty expiresAt. Tests override single fields with
     * put.
     */
    static JSONObject slide(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("kind", "movie").put("title", title).put("enabled", true).put("expiresAt", "");
    }

    /**
     * A manifest entry giving the backdrop URL, its pixel size and a focusY of 0.4.
     */
    static JSONObject art(String id, String title, String backdrop, int width, int height) throws Exception {
        return new JSONObject().put("id", id).put("kind", "movie").put("title", title)
                .put("backdrop", backdrop).put("width", width).put("height", height).put("focusY", .4);
    }

    @Test
    public void carouselDataChecks() throws Exception {
        String art = "https://carousel-host.example/guia-data/fondos/";
        // After a, each slide tests one filter: b is disabled, c is adult, d expired the day
        // before the date passed to select, and e expires on that day. f's art has another title,
        // g's art is portrait and h's art is on another host. a repeats, and i is a live item.
        JSONArray news = new JSONArray()
                .put(slide("a", "El faro del sur"))
                .put(slide("b", "Oculta").put("enabled", false))
                .put(slide("c", "Adultos").put("adult", true))
                .put(slide("d", "Caducada").put("expiresAt", "2025-03-09"))
                .put(slide("e", "Hoy").put("expiresAt", "2025-03-10"))
                .put(slide("f", "Otro título"))
                .put(slide("g", "Vertical"))
                .put(slide("h", "Ajena"))
                .put(slide("a", "El faro del sur"))
                .put(slide("i", "Directo").put("kind", "live"));
        JSONArray manifest = new JSONArray()
                .put(art("a", "El Faro del Sur", art + "a.jpg", 1280, 720))
                .put(art("b", "Oculta", art + "b.jpg", 1280, 720))
                .put(art("c", "Adultos", art + "c.jpg", 1280, 720))
                .put(art("d", "Caducada", art + "d.jpg", 1280, 720))
                .put(art("e", "Hoy", art + "e.jpg", 1280, 720))
                .put(art("i", "Directo", art + "i.jpg", 1280, 720));
        manifest.put(art("f", "El faro del norte", art + "f.jpg", 1280, 720));
        manifest.put(art("g", "Vertical", art + "g.jpg", 720, 1280));
        manifest.put(art("h", "Ajena", "https://media.example/h.jpg", 1280, 720));
        // The date is passed as a string, so expiry is judged against a fixed day instead of the
        // clock.
        ArrayList<JSONObject> slides = CarouselData.select(new JSONObject().put("items", news), new JSONObject().put("items", manifest), "2025-03-10");
        ArrayList<String> ids = new ArrayList<>();
        for (JSONObject s : slides) ids.add(s.getString("id"));
        // Only a and e remain. e shows that expiring on the given day still counts, and the second
        // a is dropped as a repeat.
        assertEquals("[a, e]", ids.toString());
        // The kept slide takes its backdrop from the manifest entry, matched although the manifest
        // title "El Faro del Sur" differs in case.
        assertEquals(art + "a.jpg", slides.get(0).getString("backdrop"));

        assertTrue(CarouselData.validImage(art + "x.jpg"));
        // Images must use https on the carousel host, with no explicit port and no user info.
        assertFalse(CarouselData.validImage("http://carousel-host.example/x.jpg"));
        assertFalse(CarouselData.validImage("https://carousel-host.example:8443/x.jpg"));
        assertFalse(CarouselData.validImage("https://user@carousel-host.example/x.jpg"));
        assertFalse(CarouselData.validImage("https://media.example/x.jpg"));
        assertTrue(CarouselData.landscape(1920, 1080));
        assertFalse(CarouselData.landscape(1080, 1080));
        // A square image fails, and so does 900×400 although it is wider than tall, so landscape
        // needs more than width over height.
        assertFalse(CarouselData.landscape(900, 400));
        try {
            // A URL on a host that is not allowed is refused with an IOException whose message is
            // "host".
            CarouselData.get("https://media.example/guia-data/novedades.json", 1024);
            throw new AssertionError("fetched from a host that is not allowed");
        } catch (java.io.IOException expected) {
            assertEquals("host", expected.getMessage());
        }
    }
}
