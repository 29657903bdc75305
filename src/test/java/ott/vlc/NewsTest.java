/*
 * Tests for the news sheet, driven through a real Spark activity. open() clears any sheet left by
 * an earlier test, signs in, waits for the channel groups, then focuses the top-bar entry tagged
 * "ott112_news" and presses OK. It returns the page only after loading has ended and at least one
 * card exists. cards() and titles() read the sheet back from its view tree. The tests share static
 * state on News112 (page, cached, checkedAt). feedRules checks the static filtering and matching
 * helpers directly, with no activity.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.mdprime.ottgold.R;
import dialog.DialogHolder;
import dialog.VodDialog;
import java.util.ArrayList;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welbenix.android.Spark;
import testing.App;

/** The "Novedades" sheet opened from the top bar, against the stub server's feed and folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class NewsTest {

    /** A sheet left showing by an earlier test's activity would keep the new one from opening. */
    static void closeStale() {
        // News112.page holds the sheet currently open, or null when none is; dismissing through
        // its dialog is what lets the next open() create a fresh page.
        News112.Page old = News112.page.get();
        if (old != null) old.d.dismiss();
    }

    /**
     * The order matters: a stale sheet is closed first, and the sign-in must finish loading
     * groupModels before the entry's OK press has a feed to show.
     */
    static News112.Page open(Spark spark) {
        closeStale();
        App.login(spark, "demo1", "demo1234");
        App.waitFor(() -> app.data.ChannelData.groupModels != null);
        View entry = spark.getWindow().getDecorView().findViewWithTag("ott112_news");
        entry.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        // The page is read right after the OK press, while it may still be loading; the lambda on
        // the next lines keeps polling this same object.
        News112.Page page = News112.page.get();
        assertTrue(News112.visible(spark));
        App.waitFor(() -> !page.loading && cards(page).size() > 0);
        return page;
    }

    /**
     * The cards come back in depth-first order of the view tree, which is their on-screen order,
     * so titles() and index lookups such as get(4) depend on it.
     */
    static ArrayList<View> cards(News112.Page page) {
        ArrayList<View> out = new ArrayList<>();
        collect(page.body, out);
        return out;
    }

    static void collect(View view, ArrayList<View> out) {
        // Any view whose tag is a JSONObject counts as a card, and the walk still descends into
        // its children.
        if (view.getTag() instanceof JSONObject) out.add(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }

    static String titles(News112.Page page) {
        StringBuilder out = new StringBuilder();
        // optString gives "" for a card without a title, so every card adds exactly one '|'; two
        // cards titled A and B give "A|B|".
        for (View card : cards(page)) out.append(((JSONObject) card.getTag()).optString("title")).append('|');
        return out.toString();
    }

    @Test
    public void theSheetListsTheFeedsFilmsAndSeries() {
        Spark spark = App.start();
        News112.Page page = open(spark);
        assertEquals("El faro del sur|Verano en Cádiz (HD)|Mi vecino el alcalde|Doñana, un año|El último tren|", titles(page));
        assertEquals("5 películas disponibles en tus carpetas visibles", page.status.getText().toString());
        // The view with this fixed id takes focus as soon as the sheet opens, and the D-pad tests
        // start from it.
        assertTrue(spark.findViewById(14751504).isFocused());

        // Right then OK switches the sheet to series. The wait checks both the kind and the first
        // title, so the assertion only runs once the series cards have replaced the films.
        App.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        App.waitFor(() -> "series".equals(page.kind) && titles(page).startsWith("La casa"));
        assertEquals("La casa del puerto|El pueblo sin nombre|", titles(page));
    }

    @Test
    public void refreshDownloadsTheFeedAgain() {
        Spark spark = App.start();
        News112.Page page = open(spark);
        long before = News112.checkedAt;
        // Advances the clock 5 ms so that a fresh download can only leave checkedAt strictly
        // greater than before.
        SystemClock.sleep(5);
        spark.findViewById(14751506).performClick();
        // Loading is already true when the click returns, so the refresh starts synchronously; the
        // wait then expects the same five cards back.
        assertTrue(page.loading);
        App.waitFor(() -> !page.loading && cards(page).size() == 5);
        assertTrue(News112.checkedAt > before);
    }

    @Test
    public void moreThanTwentyTitlesArePaged() throws Exception {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        App.waitFor(() -> app.data.ChannelData.groupModels != null);
        // A saved feed of 25 films, downloaded moments ago.
        JSONArray items = new JSONArray();
        // An empty expiresAt means the title never expires (see feedRules), so all 25 items stay
        // visible.
        for (int i = 1; i <= 25; i++)
            items.put(new JSONObject().put("id", "p" + i).put("kind", "movie").put("title", "Estreno " + i)
                    .put("folder", "Estrenos").put("enabled", true).put("expiresAt", ""));
        News112.cached = new JSONObject().put("schema", 1).put("items", items);
        // Setting checkedAt to now marks the cached feed as recent, so show() pages these 25 items
        // instead of replacing them with the server's feed.
        News112.checkedAt = SystemClock.elapsedRealtime();
        closeStale();
        News112.show(spark, null);
        News112.Page page = News112.page.get();
        // Twenty per page: 25 titles give a first page showing "1–20 de 25", then a second page of
        // the 5 remaining cards, 21 to 25.
        App.waitFor(() -> cards(page).size() == 20);
        assertTrue(App.texts(page.body).contains("1–20 de 25"));
        ResumeTest.find(page.body, "Más novedades").performClick();
        App.waitFor(() -> cards(page).size() == 5);
        assertTrue(titles(page).startsWith("Estreno 21|"));
        assertTrue(App.texts(page.body).contains("21–25 de 25"));
        ResumeTest.find(page.body, "‹  Anteriores").performClick();
        App.waitFor(() -> cards(page).size() == 20);
        // Resets the shared statics so later tests in the same JVM download the feed again.
        News112.cached = null;
        News112.checkedAt = 0;
    }

    @Test
    public void verOpensTheTitleAndBackReturnsToTheSheet() {
        Spark spark = App.start();
        News112.Page page = open(spark);
        // One press down from the initial focus lands on the first card's play button.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        View play = spark.getCurrentFocus();
        assertEquals("▶  Ver película", ((TextView) play).getText().toString());
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        App.waitFor(() -> DialogHolder.holder.dialog instanceof VodDialog && DialogHolder.holder.dialog.isShowing());
        Dialog title = DialogHolder.holder.dialog;
        assertEquals("El faro del sur", ((TextView) title.findViewById(R.id.channel_name)).getText().toString());

        // A back press is sent as a down and then an up event, the way a remote sends it;
        // afterwards the sheet is still up and focus is back on the same button.
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.settle();
        assertFalse(title.isShowing());
        assertTrue(News112.visible(spark));
        assertTrue(play.isFocused());
    }

    @Test
    public void aRestrictedTitleIsRefused() {
        Spark spark = App.start();
        News112.Page page = open(spark);
        // The fifth card is the protected title. Pressing OK on it ends with starting false, a
        // refusal message in the status, and no VodDialog showing.
        View last = cards(page).get(4);
        assertEquals("El último tren", ((JSONObject) last.getTag()).optString("title"));
        last.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        App.waitFor(() -> !page.starting);
        assertEquals("Este título está protegido. Ábrelo desde Cine y series con el control parental.", page.status.getText().toString());
        assertFalse(DialogHolder.holder.dialog instanceof VodDialog && DialogHolder.holder.dialog.isShowing());
    }

    @Test
    public void dpadWalksTheSheetAndBackClosesIt() {
        Spark spark = App.start();
        News112.Page page = open(spark);
        View opener = spark.getWindow().getDecorView().findViewWithTag("ott112_news");
        // Two presses down reach the first card, and two presses right reach the third. Three
        // presses up climb back to the top-bar opener while the sheet stays open. Back then closes
        // the sheet and returns focus to the opener.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        ArrayList<View> cards = cards(page);
        assertTrue(cards.get(0).isFocused());
        App.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(cards.get(2).isFocused());
        App.key(spark, KeyEvent.KEYCODE_DPAD_UP);
        App.key(spark, KeyEvent.KEYCODE_DPAD_UP);
        App.key(spark, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(opener.isFocused());
        assertTrue(News112.visible(spark));
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_BACK);
        assertFalse(News112.visible(spark));
        assertTrue(opener.isFocused());
    }

    @Test
    public void feedRules() {
        // Listed while enabled, of its kind and not past its day; expiring today still counts.
        assertTrue(ManualNews113.visible("movie", true, "", "2025-03-10", "movie"));
        assertTrue(ManualNews113.visible("movie", true, "2025-03-10", "2025-03-10", "movie"));
        assertFalse(ManualNews113.visible("movie", true, "2025-03-09", "2025-03-10", "movie"));
        assertFalse(ManualNews113.visible("movie", false, "", "2025-03-10", "movie"));
        assertFalse(ManualNews113.visible("series", true, "", "2025-03-10", "movie"));
        assertFalse(ManualNews113.visible("live", true, "", "2025-03-10", "live"));
        // Today is the Madrid date whatever the device's zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Kiritimati runs far ahead of Madrid, so the device's local date can differ from the
            // Madrid date; today() must still answer Madrid's.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            assertEquals(java.time.LocalDate.now(java.time.ZoneId.of("Europe/Madrid")).toString(), News112.today());
        } finally {
            TimeZone.setDefault(zone);
        }
        // A catalogue id decides alone; otherwise titles match without accents, case or trailing tags.
        assertTrue(ManualNews113.matches("5012", "Otro nombre", "5012", "", "Mi vecino el alcalde"));
        assertFalse(ManualNews113.matches("5012", "Mi vecino el alcalde", "5011", "", "Mi vecino el alcalde"));
        assertTrue(ManualNews113.matches("", "Verano en Cádiz (HD)", "1", "", "verano en cadiz"));
        assertTrue(ManualNews113.matches("null", "El pueblo sin nombre (2 nuevos episodios)", "1", "", "El pueblo sin nombre"));
        assertFalse(ManualNews113.matches("", "", "1", "", ""));
        // key() trims, lowercases, drops accents and reduces the " - " separator to a single
        // space.
        assertEquals("peliculas estrenos", ManualNews113.key(" Películas - Estrenos "));
    }
}
