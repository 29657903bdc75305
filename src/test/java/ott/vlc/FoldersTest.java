/*
 * Tests cover the folders row in settings: hiding a live folder, reordering folders, and refusing
 * to hide every folder. Results are checked through the live menu's group list or the stored
 * hidden set. foldersMenu waits for ChannelRegistry.groups, visits the live page, returns to
 * settings and presses the row tagged ott76_folders. The list rules of FolderChoice and
 * FolderOrderRules are tested directly on small id lists, where negative ids are treated apart
 * from the rest.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.menu.SettingsFragmentTest;
import com.mdprime.ottgold.R;
import data.ChannelRegistry;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.welbenix.android.Spark;
import testing.App;

/** The settings row ott76_folders: which folders show and in what order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class FoldersTest {

    static Spark foldersMenu() {
        Spark spark = SettingsFragmentTest.settings();
        App.waitFor(() -> ChannelRegistry.groups != null);
        TopNav43.go(spark, R.id.rb_menu);
        App.settle();
        TopNav43.go(spark, R.id.rb_setting);
        App.settle();
        SettingsFragmentTest.press(spark, spark.getWindow().getDecorView().findViewWithTag("ott76_folders"));
        return spark;
    }

    /**
     * Joins the group list's texts with a bar, so an order such as Deportes|Noticias|Cine can be
     * matched as one substring.
     */
    static String liveGroups(Spark spark) {
        return App.texts(spark.findViewById(R.id.group_listview)).replace("\n", "|");
    }

    @Test
    public void hiddenFolderLeavesTheLiveMenu() {
        Spark spark = foldersMenu();
        SettingsFragmentTest.click("Mostrar u ocultar carpetas");
        SettingsFragmentTest.click("TV en directo");
        // Visible folders are listed with a check mark, and clicking one unticks it.
        SettingsFragmentTest.click("✓  Noticias");
        SettingsFragmentTest.click("Guardar cambios");
        TopNav43.go(spark, R.id.rb_menu);
        App.settle();
        assertFalse(liveGroups(spark), liveGroups(spark).contains("Noticias"));
        assertTrue(liveGroups(spark).contains("Deportes"));
    }

    @Test
    public void folderOrderIsSavedAndShownInTheLiveMenu() {
        Spark spark = foldersMenu();
        SettingsFragmentTest.click("Ordenar: TV en directo");
        SettingsFragmentTest.click("2. Deportes");
        SettingsFragmentTest.click("↑ Subir");
        SettingsFragmentTest.click("Guardar orden");
        assertEquals("Orden guardado", ShadowToast.getTextOfLatestToast());
        TopNav43.go(spark, R.id.rb_menu);
        App.settle();
        // Moving Deportes up from second place puts it ahead of Noticias, which gives
        // Deportes|Noticias|Cine.
        assertTrue(liveGroups(spark), liveGroups(spark).contains("Deportes|Noticias|Cine"));
    }

    @Test
    public void atLeastOneFolderStaysVisibleAndSystemFoldersStayFirst() {
        HashSet<String> all = new HashSet<>(Arrays.asList("1", "2"));
        // Negative ids do not count as a kept folder: hiding 1 and 2 fails although -5 remains. A
        // list holding only -5 passes even with -5 hidden.
        assertFalse(FolderChoice.keepsOne(Arrays.asList(-5, 1, 2), all));
        assertTrue(FolderChoice.keepsOne(Arrays.asList(-5, 1, 2), Collections.singleton("1")));
        assertTrue(FolderChoice.keepsOne(Collections.singletonList(-5), Collections.singleton("-5")));
        assertEquals(Arrays.asList(-5, 1), FolderChoice.visible(Arrays.asList(2, -5, 1), all));
        // With only 1 hidden, (2, -5, 1) becomes (-5, 2): the hidden id is gone and the negative
        // id leads.
        assertEquals(Arrays.asList(-5, 2), FolderChoice.visible(Arrays.asList(2, -5, 1), Collections.singleton("1")));

        // Negative ids come first, then ids in the saved string's order, skipping x, the unknown 9
        // and the repeated 3, then the ids not named. From "3,x,9,3,-2,1" this gives -2, then 3
        // and 1, then 2.
        assertEquals(Arrays.asList(-2, 3, 1, 2), FolderOrderRules.order(Arrays.asList(1, 2, 3, -2), "3,x,9,3,-2,1"));
        // encode leaves negative ids out, so (-2, 3, 1) becomes "3,1".
        assertEquals("3,1", FolderOrderRules.encode(Arrays.asList(-2, 3, 1)));
        List<Integer> ids = Arrays.asList(1, 2, 3);
        // Moving index 2 by +1 would pass the end, so the list is unchanged and 2 is returned.
        // Moving index 1 by -1 swaps in place and returns 0, giving (2, 1, 3).
        assertEquals(2, FolderOrderRules.move(ids, 2, 1));
        assertEquals(0, FolderOrderRules.move(ids, 1, -1));
        assertEquals(Arrays.asList(2, 1, 3), ids);
    }

    @Test
    public void hidingEveryFolderIsRefused() {
        Spark spark = foldersMenu();
        SettingsFragmentTest.click("Mostrar u ocultar carpetas");
        SettingsFragmentTest.click("TV en directo");
        for (String name : new String[] {"Noticias", "Deportes", "Cine", "Infantil", "Adultos"}) SettingsFragmentTest.click("✓  " + name);
        SettingsFragmentTest.click("Guardar cambios");
        assertEquals("Deja al menos una carpeta visible en cada apartado.", ShadowToast.getTextOfLatestToast());
        // The refused save leaves the hidden set for index 0 empty.
        assertTrue(Folders.hidden(spark, 0).isEmpty());
    }
}
