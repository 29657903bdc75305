/*
 * Robolectric tests that open the sports guide dialog on a TV-shaped device and drive it with
 * D-pad keys. The guide's Screen object, found through SportsGuide.screens, is read for its state:
 * editions, selected day, page, filters and status. Sports144.ui(screen).focus maps control ids
 * such as "day:0", "next" and "event:<id>" to views. Helpers look up a control there or by its
 * shown text, focus it and press OK. The tests check which days, pages, filters and featured event
 * the guide shows, and how a chosen event's channel is played or reported. Pure rule tests cover
 * the Madrid day boundary, state labels, featured choice and channel matching.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.mdprime.ottgold.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welbenix.android.Spark;
import testing.App;

/**
 * The sports guide against the stub server's schedule (stubs/data/sports.json: events placed from
 * the server's clock today, a fixed list with 30 youth matches tomorrow), driven by remote keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class SportsGuideTest {

    /** Signs in and opens the guide from the home card "Guía deportiva"; waits for the schedule. */
    static SportsGuide.Screen open(Spark spark) {
        // The guide needs a signed-in user, and the home page must be selected for the GUIDE card
        // to exist and take focus.
        App.login(spark, "demo1", "demo1234");
        TopNav43.go(spark, R.id.rb_home);
        spark.findViewById(HomeCards96.GUIDE).requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        SportsGuide.Screen screen = SportsGuide.screens.get(spark);
        assertNotNull(screen);
        // The schedule loads asynchronously. Tests start only once a download has finished and
        // filled at least one edition.
        App.waitFor(() -> !screen.busy && screen.editions != null && screen.editions.length() > 0);
        return screen;
    }

    /** Moves the focus to the guide's button with this id and presses OK on it. */
    static void ok(SportsGuide.Screen screen, String id) {
        // Controls are found by their id in the focus map, not by their text.
        View target = Sports144.ui(screen).focus.get(id);
        assertNotNull(id, target);
        target.requestFocus();
        App.key(screen.dialog, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Moves the focus to the view showing this text in a dialog and presses OK on it. */
    static void ok(Dialog dialog, String text) {
        View target = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, target);
        target.requestFocus();
        App.key(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // A matching label that cannot take focus stands for its parent, which is what gets
            // focused and pressed.
            return view.isFocusable() ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Days after today of the schedule edition that holds this event. */
    static int dayOf(SportsGuide.Screen screen, String id) {
        // Only today and the next two days are searched; an event in any other edition fails the
        // test.
        for (int offset = 0; offset < 3; offset++) {
            // Editions are keyed by the day text SportsData.day gives for the current time plus
            // the offset, for example "2026-01-16".
            JSONArray rows = screen.editions.optJSONArray(SportsData.day(System.currentTimeMillis(), offset));
            for (int i = 0; rows != null && i < rows.length(); i++) {
                if (id.equals(rows.optJSONObject(i).optString("id"))) return offset;
            }
        }
        throw new AssertionError(id + " is in no edition");
    }

    /** Picks a day in the date picker ("Hoy", "Mañana", ...) by keys, from the shown day's row. */
    static void pickDay(SportsGuide.Screen screen, int offset) {
        int shown = 0;
        while (!SportsData.day(System.currentTimeMillis(), shown).equals(screen.selected)) shown++;
        // The "day:0" control opens the date picker dialog, which the screen exposes as picker.
        ok(screen, "day:0");
        Dialog picker = screen.picker;
        assertTrue(picker.isShowing());
        assertTrue(App.texts(picker.getWindow().getDecorView()).contains("Hoy\n"));
        // Moves one row per day of difference, down for later days and up for earlier ones, then
        // confirms.
        for (int i = shown; i < offset; i++) App.key(picker, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = shown; i > offset; i--) App.key(picker, KeyEvent.KEYCODE_DPAD_UP);
        App.key(picker, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(picker.isShowing());
        assertEquals(SportsData.day(System.currentTimeMillis(), offset), screen.selected);
    }

    static void showDayOf(SportsGuide.Screen screen, String id) {
        int offset = dayOf(screen, id);
        // The picker is opened only when the event's day is not already shown.
        if (!SportsData.day(System.currentTimeMillis(), offset).equals(screen.selected)) pickDay(screen, offset);
    }

    /** The ids of the event cards on the shown page, in order. */
    static List<String> cards(SportsGuide.Screen screen) {
        ArrayList<String> ids = new ArrayList<>();
        // Event cards are focus-map keys with the prefix "event:". The first six characters are
        // dropped to leave the event id, in the order the map yields them.
        for (String key : Sports144.ui(screen).focus.keySet()) if (key.startsWith("event:")) ids.add(key.substring(6));
        return ids;
    }

    static JSONObject row(SportsGuide.Screen screen, String id) {
        // Looks the id up among the rows of the shown day only, so an event of another day fails
        // here.
        for (JSONObject row : SportsData.rows(screen.editions, screen.selected, "")) if (id.equals(row.optString("id"))) return row;
        throw new AssertionError(id);
    }

    /** The card (its frame) of an event on the shown page. */
    static ViewGroup card(SportsGuide.Screen screen, String id) {
        View target = Sports144.ui(screen).focus.get("event:" + id);
        assertNotNull(id, target);
        // The focus-map view sits inside the card, so its parent is the frame holding the card's
        // texts and images.
        return (ViewGroup) target.getParent();
    }

    static int images(View view) {
        // Counts every ImageView in the subtree that already has a drawable. Tests use this to
        // wait until crests or art have loaded.
        int count = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? 1 : 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += images(((ViewGroup) view).getChildAt(i));
        return count;
    }

    static String texts(SportsGuide.Screen screen) {
        return App.texts(screen.root);
    }

    // ---- jobs ----

    @Test
    public void homeCardAndBarEntryOpenTheGuideWithTheServersEvents() {
        Spark spark = App.start();
        SportsGuide.Screen screen = open(spark);
        assertTrue(screen.dialog.isShowing());
        assertTrue(texts(screen).contains("GUÍA DEPORTIVA"));
        assertTrue(screen.status.getText().toString().startsWith("Guía actualizada a las "));
        // Today's events come from the server (the bundled schedule holds none).
        assertFalse(cards(screen).isEmpty());
        for (String id : cards(screen)) assertTrue(id, id.startsWith("ev-"));
        App.key(screen.dialog, KeyEvent.KEYCODE_BACK);
        assertFalse(screen.dialog.isShowing());
        // Closing the guide puts the focus back on the card that opened it.
        assertTrue(spark.findViewById(HomeCards96.GUIDE).isFocused());

        View entry = spark.findViewById(R.id.top_guide);
        entry.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        SportsGuide.Screen again = SportsGuide.screens.get(spark);
        // Each opening creates a new Screen; the previous one is not reused.
        assertNotSame(screen, again);
        assertTrue(again.dialog.isShowing());
        // While the guide shows, its bar entry is the active one.
        assertTrue(GoldMenu140.active(spark, entry));
    }

    @Test
    public void dayPickerShowsTomorrowsEdition() {
        SportsGuide.Screen screen = open(App.start());
        pickDay(screen, 1);
        assertTrue(cards(screen).contains("ev-1007"));
        assertTrue(cards(screen).contains("ev-3001"));
        // The shown day's label reads "Mañana" after picking offset 1.
        assertTrue(find(screen.root, "Mañana") != null);
    }

    @Test
    public void pagesHoldThirtyEvents() {
        SportsGuide.Screen screen = open(App.start());
        pickDay(screen, 1);
        List<String> first = cards(screen);
        // Tomorrow holds more than 30 events, so the first page is full and the pager reads "1 /
        // 2".
        assertEquals(30, first.size());
        assertTrue(texts(screen).contains("1 / 2\n"));
        ok(screen, "next");
        assertEquals(1, screen.page);
        List<String> second = cards(screen);
        assertTrue(second.size() >= 2);
        // The second page repeats no card of the first page, and it offers a "previous" control.
        assertTrue(Collections.disjoint(first, second));
        assertTrue(texts(screen).contains("2 / 2\n"));
        assertNotNull(Sports144.ui(screen).focus.get("previous"));
    }

    @Test
    public void sportChipKeepsOneSport() {
        SportsGuide.Screen screen = open(App.start());
        pickDay(screen, 1);
        // After a day change the focus is on the "Todos" chip; the next chip is Fútbol.
        assertEquals("sport:", screen.dialog.getCurrentFocus().getTag());
        App.key(screen.dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(screen.dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Fútbol", screen.sport);
        List<String> ids = cards(screen);
        assertTrue(ids.contains("ev-1008"));
        assertFalse(ids.contains("ev-1007"));
        // Every remaining card's sport maps to the chosen group through GuideModel144.group.
        for (String id : ids) assertEquals("Fútbol", GuideModel144.group(row(screen, id).optString("sport")));
    }

    @Test
    public void stateFilterKeepsEventsInThatState() {
        SportsGuide.Screen screen = open(App.start());
        pickDay(screen, 1);
        ok(screen, "state");
        ok(Sports144.ui(screen).activePanel, "Ahora en directo");
        assertEquals("Ahora en directo", screen.eventFilter);
        // Tomorrow has no live events, so the filter empties the page and shows the empty-state
        // text.
        assertTrue(cards(screen).isEmpty());
        assertTrue(texts(screen).contains("Sin eventos publicados para esta fecha o filtro"));
        ok(screen, "state");
        ok(Sports144.ui(screen).activePanel, "Próximamente");
        // Próximamente fills a full first page of 30.
        assertEquals(30, cards(screen).size());
        // The postponed match of tomorrow is in no state but its own.
        assertFalse(cards(screen).contains("ev-1009"));
    }

    @Test
    public void featuredEventIsALiveOrUpcomingEventOfTheDay() {
        SportsGuide.Screen screen = open(App.start());
        pickDay(screen, 1);
        View channels = Sports144.ui(screen).focus.get("hero:channels");
        assertNotNull(channels);
        String text = texts(screen);
        assertTrue(text.contains("Próximamente | EVENTO DESTACADO\n"));
        // Tomorrow's 30 youth matches never feature.
        String title = text.substring(text.indexOf("EVENTO DESTACADO\n") + 17).split("\n")[0];
        assertFalse(title, title.startsWith("Juvenil"));
        boolean listed = false;
        // The featured title must also be the event of one of the listed cards.
        for (String id : cards(screen)) listed |= row(screen, id).optString("event").equals(title);
        assertTrue(title, listed);
    }

    @Test
    public void cardsShowCrestsArtAndState() throws Exception {
        SportsGuide.Screen screen = open(App.start());
        // Every card of today shows "● EN DIRECTO" exactly when its event is live.
        for (String id : cards(screen)) {
            JSONObject row = row(screen, id);
            // A card shows the live badge exactly when eventState gives "Ahora en directo" for its
            // row.
            boolean live = screen.eventState(row).equals("Ahora en directo");
            assertEquals(id, live, App.texts(card(screen, id)).contains("● EN DIRECTO"));
        }
        // The basketball match shows both crests (bundled local boards) around "VS".
        showDayOf(screen, "ev-1003");
        ViewGroup basket = card(screen, "ev-1003");
        assertTrue(App.texts(basket).contains("Baloncesto · Liga Endesa\n"));
        assertTrue(App.texts(basket).contains(row(screen, "ev-1003").optString("time") + " | 1 canal"));
        // Crests load after the card is drawn, so the test waits for two images rather than
        // checking at once.
        App.waitFor(() -> images(basket) >= 2);
        // A women's league keeps its own crests, though the names drop the women's tag.
        assertEquals("basket:lf-endesa", LocalBoards206.scope(new JSONObject().put("sport", "Baloncesto").put("competition", "Liga Femenina Endesa")));
        // The athletics meeting gets its board art from media-host.example.
        showDayOf(screen, "ev-1007");
        ViewGroup meeting = card(screen, "ev-1007");
        // The card line joins the start time and the channel count.
        assertTrue(App.texts(meeting).contains("19:00 | 1 canal"));
        App.waitFor(() -> images(meeting) >= 1);
    }

    @Test
    public void moreInformationShowsTheEventsDetails() {
        SportsGuide.Screen screen = open(App.start());
        pickDay(screen, 1);
        ok(screen, "hero:details");
        Dialog panel = Sports144.ui(screen).activePanel;
        assertTrue(panel.isShowing());
        String details = App.texts(panel.getWindow().getDecorView());
        String text = texts(screen);
        String title = text.substring(text.indexOf("EVENTO DESTACADO\n") + 17).split("\n")[0];
        assertTrue(details.startsWith(title + "\n"));
        assertTrue(details.contains("Canales anunciados: "));
        assertTrue(details.contains("Ver opciones de canales\n"));
        ok(panel, "Volver");
        assertFalse(panel.isShowing());
        assertTrue(screen.dialog.isShowing());
    }

    @Test
    public void replaysListTheDaznReplays() {
        SportsGuide.Screen screen = open(App.start());
        showDayOf(screen, "ev-2001");
        ok(screen, "sport:Repeticiones");
        assertEquals("Repeticiones", screen.sport);
        String text = texts(screen);
        assertTrue(text.contains("Repeticiones DAZN\n"));
        assertTrue(text.contains("Repetición · Próximamente | EVENTO DESTACADO"));
        List<String> ids = cards(screen);
        assertTrue(ids.contains("ev-2001"));
        for (String id : ids) assertTrue(id, id.startsWith("ev-20"));
        // DAZN 1 is the user's Deportes Uno by the alias dictionary.
        assertTrue(App.texts(card(screen, "ev-2001")).contains("| 1 canal"));
    }

    @Test
    public void refreshDownloadsTheScheduleAgain() {
        SportsGuide.Screen screen = open(App.start());
        JSONObject before = screen.editions;
        long polled = screen.lastPoll;
        ok(screen, "refresh");
        assertTrue(screen.busy);
        App.waitFor(() -> !screen.busy);
        // A refresh replaces the editions object and moves lastPoll forward, rather than keeping
        // the old data.
        assertNotSame(before, screen.editions);
        assertTrue(screen.lastPoll > polled);
        assertTrue(screen.status.getText().toString().startsWith("Guía actualizada a las "));
    }

    @Test
    public void choosingAnEventHandsItsChannelToTheLiveListOrSaysItIsNotInTheList() {
        SportsGuide.Screen screen = open(App.start());
        // Channel matching needs the user's channel list, so the test waits until the alias
        // resolves before choosing events.
        App.waitFor(() -> !SportsData.options("M+ Deportes").isEmpty());
        showDayOf(screen, "ev-1006");
        ok(screen, "event:ev-1006");
        Dialog panel = Sports144.ui(screen).activePanel;
        assertTrue(panel.isShowing());
        String text = App.texts(panel.getWindow().getDecorView());
        assertTrue(text.startsWith("Canal Lejano\n"));
        // An event whose only channel matches nothing opens a panel saying so instead of playing.
        assertTrue(text.contains("No disponible en tu lista de canales."));
        ok(panel, "Volver");

        showDayOf(screen, "ev-1007");
        ok(screen, "event:ev-1007");
        // "M+ Deportes" is the user's Deportes Uno (chid 201): armed for the player and handed on.
        assertEquals(201, GuidePlayback109.channel);
        assertEquals("Deportes Uno", screen.playing);
        assertTrue(screen.dialog.isShowing());
    }

    @Test
    public void failedPlayBringsTheGuideBack() {
        Spark spark = App.start();
        // The host's own player: the guide steps aside while the channel starts.
        spark.getSharedPreferences("ott_vlc", 0).edit().putBoolean("default_vlc_v41", true).putBoolean("enabled", false).commit();
        SportsGuide.Screen screen = open(spark);
        App.waitFor(() -> !SportsData.options("M+ Deportes").isEmpty());
        showDayOf(screen, "ev-1007");
        String day = screen.selected;
        ok(screen, "event:ev-1007");
        // With these preferences set, choosing the event hides the guide while the channel starts.
        assertFalse(screen.dialog.isShowing());
        // Nothing played within 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        App.settle();
        assertTrue(screen.dialog.isShowing());
        // The guide comes back on the same day, with a status line naming the channel that failed.
        assertEquals(day, screen.selected);
        assertTrue(screen.status.getText().toString().startsWith("No se pudo reproducir Deportes Uno."));
    }

    // ---- rules ----

    @Test
    public void dayRollsOverAtMadridMidnight() {
        // 23:30 UTC is 00:30 in Madrid in winter and 01:30 in summer.
        assertEquals("2026-01-16", SportsData.day(java.time.Instant.parse("2026-01-15T23:30:00Z").toEpochMilli(), 0));
        assertEquals("2026-01-15", SportsData.day(java.time.Instant.parse("2026-01-15T22:30:00Z").toEpochMilli(), 0));
        // 23:30 UTC on 28 March is 00:30 on the 29th in Madrid, and offset 1 then gives the 30th.
        assertEquals("2026-03-30", SportsData.day(java.time.Instant.parse("2026-03-28T23:30:00Z").toEpochMilli(), 1));
        SportsGuide.Screen screen = open(App.start());
        long now = System.currentTimeMillis();
        assertEquals("Ayer", screen.dateLabel(SportsData.day(now, -1)));
        // The shown day has passed: back to today on its first page when the guide regains focus.
        screen.selected = SportsData.day(now, -1);
        screen.page = 1;
        Sports144.ui(screen).onWindowFocusChanged(true);
        App.settle();
        assertEquals(SportsData.day(now, 0), screen.selected);
        assertEquals(0, screen.page);
        assertNotNull(find(screen.root, "Hoy"));
        screen.selected = SportsData.day(now, 1);
        // checkDay leaves a future day selected.
        screen.checkDay();
        assertEquals(SportsData.day(now, 1), screen.selected);
    }

    @Test
    public void stateLabelsFollowTheClockAndTheFeedsStatus() throws Exception {
        // The clock is fixed at 21:00 on 2026-02-10, and every case below is judged against it.
        long now = EventTiming177.parse("2026-02-10", "21:00");
        String[][] cases = {
            {"{\"time\":\"21:30\",\"endTime\":\"23:00\"}", "Próximamente"},
            {"{\"time\":\"20:00\",\"endTime\":\"22:00\"}", "Ahora en directo"},
            {"{\"time\":\"18:00\",\"endTime\":\"20:00\"}", "Finalizado"},
            // An end before the start is on the next day.
            {"{\"time\":\"20:30\",\"endTime\":\"00:30\"}", "Ahora en directo"},
            {"{\"time\":\"20:00\",\"endTime\":\"22:00\",\"status\":\"Aplazado\"}", "Aplazado"},
            {"{\"time\":\"20:00\",\"endTime\":\"22:00\",\"status\":\"cancelled\"}", "Cancelado"},
            {"{\"time\":\"12:00\",\"sport\":\"Fútbol\"}", EventTiming177.ESTIMATED_END},
            {"{\"time\":\"20:30\",\"sport\":\"Fútbol\"}", "Inicio anunciado · 20:30"},
            {"{\"event\":\"Sin hora\"}", "Horario pendiente"},
        };
        for (String[] c : cases) {
            // A distinct id is added from each case's text, so no two rows share one.
            JSONObject row = new JSONObject(c[0]).put("id", "rule-" + c[0].hashCode());
            assertEquals(c[0], c[1], EventTiming177.state("2026-02-10", row, now));
        }
        // Without a state filter the guide hides the ended, postponed and cancelled events.
        for (String state : Arrays.asList("Finalizado", "Aplazado", "Cancelado", EventTiming177.ESTIMATED_END)) {
            assertFalse(GuideFlow192.visible(state, ""));
        }
        assertTrue(GuideFlow192.visible("Finalizado", "Finalizado"));
        assertTrue(GuideFlow192.visible("Próximamente", ""));
    }

    static Featured148.Entry entry(String title, String competition, String sport, String start, String end, String state) {
        return new Featured148.Entry(title, competition, sport, 0, "2026-02-10", start, end, state);
    }

    @Test
    public void featuredChoicePrefersMajorLiveThenSoonThenEarliest() {
        long now = EventTiming177.parse("2026-02-10", "21:00");
        Featured148.Entry youth = entry("Juvenil A vs Juvenil B", "Torneo Juvenil", "Fútbol", "20:30", "22:00", "Ahora en directo");
        Featured148.Entry major = entry("Club A vs Club B", "LaLiga", "Fútbol", "20:00", "22:00", "Ahora en directo");
        Featured148.Entry minor = entry("Ana vs Eva", "Torneo local", "Tenis", "20:30", "23:00", "Ahora en directo");
        Featured148.Entry soon = entry("Club C vs Club D", "Copa regional", "Baloncesto", "21:05", "23:00", "Próximamente");
        Featured148.Entry later = entry("Club E vs Club F", "LaLiga", "Fútbol", "22:00", "23:45", "Próximamente");
        Featured148.Entry latest = entry("Club G vs Club H", "LaLiga", "Fútbol", "23:00", "23:50", "Próximamente");
        Featured148.Entry ended = entry("Club I vs Club J", "LaLiga", "Fútbol", "18:00", "19:45", "Finalizado");
        // Among live events the LaLiga match, at index 2, wins over the youth and local ones.
        assertEquals(2, Featured148.select(Arrays.asList(youth, minor, major, soon, later), now));
        // Live or starting within ten minutes beats a bigger event later on.
        assertEquals(1, Featured148.select(Arrays.asList(youth, soon, later), now));
        // With nothing live or close, the earliest upcoming event (22:00, index 1) wins. A
        // finished event is never chosen.
        assertEquals(1, Featured148.select(Arrays.asList(latest, later, ended), now));
        // Only a youth match and a finished one remain, so nothing is featured and the result is
        // -1.
        assertEquals(-1, Featured148.select(Arrays.asList(youth, ended), now));
    }

    @Test
    public void channelsMatchTheUsersVisibleChannelsByNameOrAlias() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        App.waitFor(() -> !SportsData.options("M+ LaLiga").isEmpty());
        List<SportsData.Option> total = SportsData.options("Fútbol Total");
        assertEquals(1, total.size());
        assertEquals("Deportes", total.get(0).folder);
        // Both names resolve to the same channel, chid 202, in the "Deportes" folder.
        assertEquals(202, ChannelTools.chid(total.get(0).channel));
        assertEquals(202, ChannelTools.chid(SportsData.options("M+ LaLiga").get(0).channel));
        // A disabled alias and a channel nobody carries match nothing.
        assertTrue(SportsData.options("Eurosport 1").isEmpty());
        assertTrue(SportsData.options("Canal Lejano").isEmpty());
        // The list text splits into names, and for this text only "M+ LaLiga" and "Deportes Uno"
        // are returned.
        assertEquals(Arrays.asList("M+ LaLiga", "Deportes Uno"), SportsData.channels("M+ LaLiga, Deportes Uno / Canal Lejano"));
        // A hidden folder's channels are not offered.
        spark.getSharedPreferences("ott76_folders", 0).edit().putStringSet(Folders.key(0), new HashSet<>(Collections.singleton("2"))).commit();
        assertTrue(SportsData.options("Fútbol Total").isEmpty());
    }
}
