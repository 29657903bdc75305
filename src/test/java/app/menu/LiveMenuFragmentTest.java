/*
 * Drives Spark's live TV page with D-pad key events on a TV configuration after demo1 signs in.
 * Helpers open the tab, walk the group list to an index, read the channel ids or a drawn row, hold
 * OK for a long press and click dialog buttons by label. Spark.restrictionUnlocked and
 * LiveMenuFragment.restrictedWarnCount are static, so live() resets them before each sign-in and
 * no test inherits an unlock. Tests cover group icons, channel rows, guide days, playing marks,
 * the parental lock, favourites and their per-account order, search, the preview panel and
 * catch-up playback.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import app.adapter.ChannelListAdapter;
import com.mdprime.ottgold.R;
import data.ChannelRegistry;
import data.EpgHelper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.EpgBeans;
import testing.App;

/** The live TV page as Spark builds it: groups, channels, EPG, playing, parental lock, favourites, search, preview panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class LiveMenuFragmentTest {
    /**
     * Positions in the group list as demo1 sees it: three built-in groups, then the provider's;
     * index 4 is the sports group, which no test names.
     */
    static final int FAVORITES = 0, CATCH_UP = 1, ALL = 2, NOTICIAS = 3, CINE = 5, INFANTIL = 6, ADULTOS = 7;

    /** Signs demo1 in and opens the live tab; focus stays on the bar's live entry. */
    static LiveMenuFragment live(Spark spark) {
        // Both values are static and would otherwise carry one test's unlock or warning count into
        // the next.
        Spark.restrictionUnlocked = false;
        LiveMenuFragment.restrictedWarnCount = 0;
        App.login(spark, "demo1", "demo1234");
        return open(spark);
    }

    /** Opens the live tab from the bar of a signed-in app; focus stays on the bar's live entry. */
    static LiveMenuFragment open(Spark spark) {
        spark.menuButton.requestFocus();
        // OK on the bar's live entry opens the tab; spark.menuFragment is read only afterwards.
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        LiveMenuFragment live = spark.menuFragment;
        // Groups arrive after the tab opens, so the helper returns only once the list has items.
        App.waitFor(() -> live.groupListView.getCount() > 0);
        return live;
    }

    /** From the bar down into the groups, to the group at index, and right into its channels. */
    static void group(Spark spark, LiveMenuFragment live, int index, boolean enter) {
        spark.menuButton.requestFocus();
        // The first down leaves the bar for the group list, then the loops step one row at a time;
        // index must lie within the list, or the loop stepping down never reaches it and never
        // ends.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        while (live.groupListView.getSelectedItemPosition() < index) App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        while (live.groupListView.getSelectedItemPosition() > index) App.key(spark, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(index, live.groupListView.getSelectedItemPosition());
        // With enter false, focus stays on the group row, which the restricted-group and count
        // checks rely on.
        if (enter) App.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    static List<Integer> chids(LiveMenuFragment live) {
        List<Integer> out = new ArrayList<>();
        // Reads every adapter item, not just the rows on screen, so long lists are counted in
        // full.
        for (int i = 0; i < live.channelListView.getCount(); i++) out.add(((ChannelBean) live.channelListView.getItemAtPosition(i)).getChid());
        return out;
    }

    static View row(LiveMenuFragment live, int chid) {
        // Only rows currently laid out are searched, and each row's tag must be its ChannelBean; a
        // channel scrolled out of view ends in the AssertionError.
        for (int i = 0; i < live.channelListView.getChildCount(); i++) {
            View row = live.channelListView.getChildAt(i);
            if (((ChannelBean) row.getTag()).getChid() == chid) return row;
        }
        throw new AssertionError("no row " + chid);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void longPress(Spark spark) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time with a second of main-looper time between them, longer
        // than the long-press timeout, so the key counts as a long press instead of a click.
        spark.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        spark.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        App.settle();
    }

    /** Clicks the button with this text in the dialog on top. */
    static Dialog choose(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case, and the
        // first match is clicked, so a label must not also appear inside another button's text.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // On failure the message lists every text in the dialog.
        assertFalse(label + " in " + App.texts(dialog.getWindow().getDecorView()), found.isEmpty());
        found.get(0).performClick();
        App.settle();
        return dialog;
    }

    static String lastToast() {
        // String.valueOf turns "no toast yet" (null) into the string "null", so equality checks
        // fail with a message instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupsShowTheBuiltInOnesFirstAndTheLockedOneWithItsIcon() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        assertEquals("Favoritos\nCatch-up\nTodos\nNoticias\nDeportes\nCine\nInfantil\nAdultos\n", App.texts(live.groupListView));
        // A 0 marks a group whose icon must be hidden; for the others the shown drawable must come
        // from the named mipmap, read back through the shadow's source resource id.
        int[] icons = {R.mipmap.group_type_favorite, R.mipmap.group_type_playback, R.mipmap.group_type_all, 0, 0, 0, 0, R.mipmap.group_type_lock_0};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = live.groupListView.getChildAt(i).findViewById(R.id.group_type_icon);
            assertEquals(icons[i] != 0, icon.isShown());
            if (icons[i] != 0) assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        group(spark, live, CATCH_UP, false);
        // Catch-up lists only 101, 102, 201, 202, 301 and 401, from four of the provider's groups.
        assertEquals(List.of(101, 102, 201, 202, 301, 401), chids(live));
        group(spark, live, ALL, false);
        // Every channel of the open groups, by name and without numbers; the restricted group's stay out.
        assertEquals(15, live.channelListView.getCount());
        assertEquals("Actualidad 360", text(live.channelListView.getChildAt(0), R.id.channel_name));
        // 501 is in the restricted group, whose channels are 501 to 503.
        assertFalse(chids(live).contains(501));
    }

    @Test
    public void channelRowsShowNumberNameAndTheProgrammeOnNow() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        group(spark, live, NOTICIAS, true);
        assertEquals(List.of(101, 102, 103, 104), chids(live));
        // The rows ask for their channels' EPG; once it is in, the group's rows show the programme on now.
        App.waitFor(() -> {
            for (int chid : new int[] {101, 102, 103, 104}) {
                ChannelBean channel = ChannelRegistry.channelsById.get(chid);
                // A channel with epgSameAs above 0 reads another channel's guide, so the wait
                // checks the guide that row will show.
                if (EpgHelper.programName(channel.getEpgSameAs() > 0 ? channel.getEpgSameAs() : chid).isEmpty()) return false;
            }
            return true;
        });
        // Entering the group again after the wait means the rows are checked as drawn with the
        // guide loaded.
        group(spark, live, NOTICIAS, true);
        for (int chid : new int[] {101, 102, 103, 104}) {
            ChannelBean channel = ChannelRegistry.channelsById.get(chid);
            String name = text(row(live, chid), R.id.channel_name);
            // The row's name starts with the channel's sid and ends with its name's init.
            assertTrue(name, name.startsWith(String.valueOf(channel.getSid())) && name.endsWith(channel.getName().getInit()));
            String now = EpgHelper.programName(channel.getEpgSameAs() > 0 ? channel.getEpgSameAs() : chid);
            assertFalse(now.isEmpty());
            assertEquals(now, text(row(live, chid), R.id.program_item));
        }
    }

    @Test
    public void epgShowsTheSelectedChannelsDaysWithPastOnesOnlyForCatchUp() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        group(spark, live, NOTICIAS, true);
        // Entering Noticias selects its first channel, 101, and the guide adapter follows the
        // selection.
        App.waitFor(() -> live.epgAdapter != null && live.epgAdapter.chid == 101);
        // Catch-up: yesterday, today and tomorrow in full, today opened.
        assertEquals(3, live.epgAdapter.getGroupCount());
        assertTrue(live.epgListView.isShown());
        // Group 1 is today, between yesterday and tomorrow.
        assertTrue(live.epgListView.isGroupExpanded(1));
        for (int day = 0; day < 3; day++) {
            // A catch-up day lists every programme stored for it in epgByDay.
            assertEquals(live.epgAdapter.epgByDay.get(live.epgAdapter.dayKeys.get(day)).size(), live.epgAdapter.getChildrenCount(day));
        }
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        // Two downs move from 101 to 103, a channel without catch-up.
        App.waitFor(() -> live.epgAdapter.chid == 103);
        // No catch-up: today and tomorrow, only the programmes still to start.
        assertEquals(2, live.epgAdapter.getGroupCount());
        long now = System.currentTimeMillis();
        for (int day = 0; day < 2; day++) {
            int upcoming = 0;
            for (EpgBeans.EpgBean programme : live.epgAdapter.epgByDay.get(live.epgAdapter.dayKeys.get(day))) {
                // getTime is the start, so programmes starting at or after now are the ones a
                // channel without catch-up keeps.
                if (programme.getTime() >= now) upcoming++;
            }
            assertEquals(upcoming, live.epgAdapter.getChildrenCount(day));
        }
    }

    @Test
    public void okOnAChannelGoesToThePreviewFirstAndMarksItPlaying() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        group(spark, live, NOTICIAS, true);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        // One down selects 102; OK shows the preview video with its loading text rather than
        // opening a full-screen player.
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        View video = spark.getWindow().getDecorView().findViewWithTag("ott101_video");
        assertTrue(App.shown(video));
        assertTrue(App.texts(video).contains("Cargando canal"));
        assertEquals(102, ChannelListAdapter.playingChid);
        // Only the row of ChannelListAdapter.playingChid shows its started marker.
        assertTrue(row(live, 102).findViewById(R.id.channel_started).isShown());
        assertFalse(row(live, 101).findViewById(R.id.channel_started).isShown());
    }

    @Test
    public void restrictedGroupAsksForTheParentalPasswordUntilTheRightOne() {
        Spark spark = App.start();
        // The parental password is stored under PasswordCallback.KEY before the sign-in.
        util.Prefs.putString(PasswordCallback.KEY, "1234");
        LiveMenuFragment live = live(spark);
        group(spark, live, ADULTOS, false);
        // Selecting the locked group without entering it keeps its channels hidden and shows the
        // restricted-group toast; OK then opens the prompt.
        assertFalse(live.channelListView.isShown());
        assertEquals(spark.getString(R.string.Click_Restricted_Group), lastToast());
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(App.texts(prompt.getWindow().getDecorView()).contains("Contraseña parental"));
        // The prompt focuses its EditText, so the dialog's current focus is the password field.
        EditText password = (EditText) prompt.getCurrentFocus();
        password.setText("0000");
        choose(spark.getString(R.string.ok));
        // A wrong password keeps the prompt open with the error text and leaves the session
        // locked.
        assertTrue(prompt.isShowing());
        assertTrue(App.texts(prompt.getWindow().getDecorView()).contains(spark.getString(R.string.password_err)));
        assertFalse(Spark.restrictionUnlocked);
        password.setText("1234");
        choose(spark.getString(R.string.ok));
        assertFalse(prompt.isShowing());
        assertTrue(Spark.restrictionUnlocked);
        assertTrue(live.channelListView.isShown());
        assertEquals(List.of(501, 502, 503), chids(live));
    }

    @Test
    public void adultChannelInAnOpenGroupAsksOnceAndUnlocksTheSession() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        group(spark, live, CINE, true);
        // Three downs reach Cine's fourth channel, an adult one in an open group; OK asks for the
        // password before anything plays.
        for (int i = 0; i < 3; i++) App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertFalse(App.shown(spark.getWindow().getDecorView().findViewWithTag("ott101_video")));
        choose(spark.getString(R.string.ok));
        // No parental password set yet: the empty one opens it; the channel then plays.
        assertTrue(Spark.restrictionUnlocked);
        assertTrue(App.shown(spark.getWindow().getDecorView().findViewWithTag("ott101_video")));
        // Unlocked for the session: the restricted group opens without asking.
        group(spark, live, ADULTOS, false);
        assertTrue(live.channelListView.isShown());
        // The latest dialog is still the first prompt, so opening the locked group showed no new
        // one.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressAddsFavouritesThatTheFavouritesGroupListsAndOrders() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        group(spark, live, NOTICIAS, true);
        longPress(spark);
        // The long-press dialog is titled with the selected channel's name.
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Noticias Ibéricas"));
        choose("Añadir a favoritos");
        assertEquals("Añadido a favoritos", lastToast());
        // Two downs move from 101 to 103, the second channel to add.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        longPress(spark);
        choose("Añadir a favoritos");
        group(spark, live, FAVORITES, true);
        // Favourites are listed in the order they were added.
        assertEquals(List.of(101, 103), chids(live));
        // After each move the selection stays on 103, so every later long press acts on it: top
        // gives 103, 101, down gives 101, 103, up gives 103, 101, and removing it leaves 101.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        longPress(spark);
        choose("Mover al principio");
        assertEquals(List.of(103, 101), chids(live));
        assertEquals("Favorito en posición 1", lastToast());
        longPress(spark);
        choose("Bajar una posición");
        assertEquals(List.of(101, 103), chids(live));
        longPress(spark);
        choose("Subir una posición");
        assertEquals(List.of(103, 101), chids(live));
        longPress(spark);
        choose("Quitar de favoritos");
        assertEquals(List.of(101), chids(live));
        assertEquals("Quitado de favoritos", lastToast());
    }

    @Test
    public void favouritesOrderIsKeptPerAccount() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        group(spark, live, NOTICIAS, true);
        longPress(spark);
        choose("Añadir a favoritos");
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        longPress(spark);
        choose("Añadir a favoritos");
        group(spark, live, FAVORITES, true);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        longPress(spark);
        choose("Mover al principio");
        assertEquals(List.of(103, 101), chids(live));
        // Signs out and in as prueba, then as demo1 again: both see 101 and 103, prueba in the
        // order they were added and demo1 in the order it set.
        for (String user : new String[] {"prueba", "demo1"}) {
            spark.userButton.requestFocus();
            App.settle();
            spark.findViewById(R.id.logout).performClick();
            // The sign-in result is reset so the next read comes from this sign-in.
            util.Prefs.putInt(org.welbenix.android.PrefKeys.LOGIN_RESULT, -65535);
            App.login(spark, user, user.equals("demo1") ? "demo1234" : "prueba1234");
            spark.menuButton.requestFocus();
            App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
            // The same fragment object is reused after the new sign-in, so the wait reads its
            // group list.
            App.waitFor(() -> ChannelRegistry.groups != null && live.groupListView.getCount() > 0);
            group(spark, live, FAVORITES, true);
            // The favourites stay; their order is the account's own.
            assertEquals(user.equals("prueba") ? List.of(101, 103) : List.of(103, 101), chids(live));
        }
    }

    /** The window has the focus, as on the TV, so the add-on's search keys are routed. */
    static void windowFocus(Spark spark) {
        ((ShadowViewRootImpl) Shadow.extract(spark.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
    }

    static void search(Spark spark, LiveMenuFragment live) {
        windowFocus(spark);
        // OK on the bar's search entry focuses the search input; a second OK on the input shows
        // the keyboard.
        spark.getWindow().getDecorView().findViewWithTag("ott43_search").requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(live.channelSearchInput.isFocused());
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(live.searchKeyboardShown);
    }

    static String status(LiveMenuFragment live) {
        // The status line is found by its tag inside the page's root view.
        return ((TextView) live.rootView.findViewWithTag("channel_search_status")).getText().toString();
    }

    @Test
    public void searchFromTheBarFindsOpenChannelsByName() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        search(spark, live);
        live.channelSearchInput.setText("tv");
        App.waitFor(() -> status(live).contains("encontrados"));
        // Level 0 channels only (not Pasión TV), by number.
        assertEquals("2 canales encontrados", status(live));
        assertEquals(List.of(303, 402), chids(live));
        // Down from the input moves focus into the results with the first row selected.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(live.channelListView.hasFocus());
        assertEquals(0, live.channelListView.getSelectedItemPosition());
    }

    @Test
    public void searchNeedsTwoLettersShowsAtMost200AndDropsOlderQueries() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        search(spark, live);
        // A single letter shows the minimum-length message and hides the list.
        live.channelSearchInput.setText("t");
        App.settle();
        assertTrue(status(live).startsWith("Escribe al menos 2 letras"));
        assertFalse(live.channelListView.isShown());
        // A query whose worker has already answered is dropped once a newer one is typed.
        live.channelSearchInput.setText("tv");
        // 400 ms of main-looper time, then a real one-second sleep, lets the "tv" worker answer
        // before "cine" is typed; the status must still read as searching and end with cine's 301
        // and 302, not tv's results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        SystemClock.sleep(1000);
        live.channelSearchInput.setText("cine");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buscando…", status(live));
        App.waitFor(() -> status(live).contains("encontrados"));
        assertEquals(List.of(301, 302), chids(live));
        List<ChannelBean> many = new ArrayList<>();
        for (int i = 1; i <= 250; i++) {
            // Builds channels 1001 to 1250 named "Canal 1" to "Canal 250" and puts them in
            // ChannelRegistry.channels, so "canal" matches all 250.
            ChannelBean channel = com.alibaba.fastjson.JSON.parseObject("{\"chid\":" + (1000 + i) + ",\"name\":{\"init\":\"Canal " + i + "\"}}", ChannelBean.class);
            many.add(channel);
        }
        ChannelRegistry.channels = many;
        live.channelSearchInput.setText("canal");
        App.waitFor(() -> status(live).contains("encontrados"));
        // The count reports all 250 matches while the list holds only the first 200.
        assertEquals("250 canales encontrados · Se muestran 200; concreta la búsqueda", status(live));
        assertEquals(200, live.channelListView.getCount());
    }

    @Test
    public void previewPanelFollowsTheSelectedChannelAndWatchesOrSavesIt() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        View root = live.rootView;
        View watch = root.findViewById(R.id.ott_watch), favorite = root.findViewById(R.id.ott_favorite);
        // Before any channel is selected, Watch is disabled and the empty-guide view shows.
        assertFalse(watch.isEnabled());
        assertTrue(App.shown(root.findViewById(R.id.ott_epg_empty)));
        group(spark, live, NOTICIAS, true);
        // Entering Noticias selects 101; the panel fills once Watch is enabled and the empty-guide
        // view is hidden.
        App.waitFor(() -> watch.isEnabled() && !root.findViewById(R.id.ott_epg_empty).isShown());
        assertEquals(text(row(live, 101), R.id.channel_name), text(root, R.id.ott_channel_title));
        assertEquals("Noticias", text(root, R.id.ott_folder_title));
        assertNotNull(((ImageView) root.findViewById(R.id.ott_channel_logo)).getDrawable());
        // A channel not yet saved shows the outline star label.
        assertEquals("☆ Favorito", text(root, R.id.ott_favorite));
        // The now/next guide of the preview box.
        App.waitFor(() -> App.texts(root.findViewById(R.id.ott_preview)).contains("AHORA · " + EpgHelper.programName(101)));
        assertTrue(App.texts(root.findViewById(R.id.ott_preview)).contains("DESPUÉS · "));
        favorite.performClick();
        choose("Añadir a favoritos");
        assertTrue(ChannelRegistry.favoriteIds.contains("101"));
        // The label changes to the filled star once 101 is in ChannelRegistry.favoriteIds.
        App.waitFor(() -> text(root, R.id.ott_favorite).equals("★ Guardado"));
        watch.performClick();
        App.settle();
        assertTrue(App.shown(spark.getWindow().getDecorView().findViewWithTag("ott101_video")));
    }

    @Test
    public void outsideGuideFillsInAChannelTheProviderHasNoProgrammesFor() {
        Spark spark = App.start();
        LiveMenuFragment live = live(spark);
        group(spark, live, INFANTIL, true);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        // Two downs reach 403; the wait needs the guide adapter on 403 and its row's programme
        // line shown.
        App.waitFor(() -> live.epgAdapter != null && live.epgAdapter.chid == 403 && row(live, 403).findViewById(R.id.program_item).isShown());
        String now = text(row(live, 403), R.id.program_item);
        // The programme on now must be one of the titles from the outside guide, since the
        // provider has none for 403.
        assertTrue(now, List.of("Exploradores del bosque", "La isla de los piratas", "Dinosaurios en casa", "Ciencia divertida",
                "Cine infantil: El dragón de papel", "Dibujos de la tarde").contains(now));
        assertTrue(live.epgListView.isShown());
        assertTrue(live.epgAdapter.getGroupCount() > 0);
    }

    /** Opens the EPG's day and puts the list's selection on its programme at index. */
    static EpgBeans.EpgBean programme(LiveMenuFragment live, int day, int index) {
        // The day is expanded and laid out before the flat position is taken, because children of
        // a collapsed group have no place in the flat list.
        live.epgListView.expandGroup(day);
        App.settle();
        live.epgListView.setSelection(live.epgListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(day, index)));
        App.settle();
        return (EpgBeans.EpgBean) live.epgAdapter.getChild(day, index);
    }

    /** The player's clock, "position / length", in seconds each. */
    static int[] clock(android.app.Activity player) {
        // Takes the first "m:ss / m:ss" text in the player window and converts each side to
        // seconds, e.g. "1:05 / 45:00" gives 65 and 2700.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+):(\\d+) / (\\d+):(\\d+)").matcher(App.texts(player.getWindow().getDecorView()));
        assertTrue(m.find());
        return new int[] {Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4))};
    }

    @Test
    public void okOnAnEndedCatchUpProgrammePlaysItsRecordingAndOnOneToComeDoesNothing() {
        Spark spark = ott.vlc.Play.start();
        // open() skips the reset and sign-in that live() performs.
        LiveMenuFragment live = open(spark);
        group(spark, live, CATCH_UP, true);
        App.waitFor(() -> live.epgAdapter != null && live.epgAdapter.chid == 101);
        // From the channel to the preview's Watch button, then down into the EPG.
        App.key(spark, KeyEvent.KEYCODE_DPAD_RIGHT);
        while (!live.epgListView.hasFocus()) App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        // Tomorrow's first programme is still to come: OK does nothing.
        programme(live, 2, 0);
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        // No player was opened for a programme yet to come.
        assertNull(ott.vlc.Play.opened());
        // Yesterday's first programme has ended: OK plays its recording, whose clock runs and moves with the keys.
        EpgBeans.EpgBean ended = programme(live, 0, 0);
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        android.app.Activity player = ott.vlc.Play.playing();
        assertEquals(ended.getPlaybackUrl(), player.getIntent().getStringExtra("url"));
        int[] start = clock(player);
        // The length shown equals the programme's end minus its start, in seconds.
        assertEquals((ended.getEndTime() - ended.getTime()) / 1000, start[1]);
        App.key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        // After two rights and OK the position is at least ten seconds past where it started.
        assertTrue(clock(player)[0] >= start[0] + 10);
    }
}
