/*
 * Tests the maintenance screen reached from the settings page's row tagged ott99_tools. open()
 * checks that the settings activity started SupportActivity and builds it from that same intent,
 * keeping the settings activity in spark so a test can check what it later receives. The helpers
 * drive whichever AlertDialog appeared last, and each settles the main looper after its click so
 * the next step sees the dialog or state that click produced. The tests cover the listed sections,
 * favourite reordering and removal, resuming and removing history titles, the backup password
 * length rule and copying the diagnostics report.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import app.menu.SettingsFragmentTest;
import com.mdprime.ottgold.R;
import data.ChannelRegistry;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welbenix.android.Spark;
import testing.App;

/** The maintenance screen, opened from the settings page's "Mantenimiento y ayuda" row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class SupportActivityTest {
    Spark spark;

    SupportActivity open() {
        spark = SettingsFragmentTest.settings();
        SettingsFragmentTest.press(spark, spark.getWindow().getDecorView().findViewWithTag("ott99_tools"));
        // The intent the settings activity started is reused to build the screen, so whatever it
        // carries reaches SupportActivity as in the app.
        Intent started = shadowOf(spark).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SupportActivity.class, started).setup().get();
    }

    static void tap(SupportActivity support, String button) {
        SettingsFragmentTest.find(support.body, button).performClick();
        App.settle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String items() {
        return Arrays.toString(shadowOf(latest()).getItems());
    }

    static void choose(int item) {
        shadowOf(latest()).clickOnItem(item);
        App.settle();
    }

    static void confirm() {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle();
    }

    @Test
    public void opensWithItsSectionsAndTheNewsOfThisVersion() {
        SupportActivity support = open();
        String texts = App.texts(support.body);
        for (String section : new String[] {"Mantenimiento y ayuda", "Buscar actualización", "Novedades de esta versión",
                "Gestionar favoritos", "Gestionar historial", "Crear copia cifrada", "Restaurar copia",
                "Restaurar con código", "Diagnóstico y conexión", "Volver"}) {
            // App.texts ends each TextView's text with a newline, so appending one makes the match
            // end where a view's text ends, not partway through a longer label.
            assertTrue(section, texts.contains(section + "\n"));
        }
        tap(support, "Novedades de esta versión");
        assertEquals("Novedades", shadowOf(latest()).getTitle().toString());
        tap(support, "Volver");
        assertTrue(support.isFinishing());
    }

    @Test
    public void favouritesAreReorderedAndRemoved() {
        SupportActivity support = open();
        // Names are looked up by id from channelsById further down, so the registry must be loaded
        // first.
        App.waitFor(() -> ChannelRegistry.channelsById != null);
        // A HashSet has no fixed order, so the test reads which favourite is listed first instead
        // of assuming it.
        ChannelRegistry.favoriteIds = new HashSet<>(Arrays.asList("101", "102"));
        ChannelRegistry.save();
        App.settle();
        tap(support, "Gestionar favoritos");
        String first = ChannelTools.name(ChannelRegistry.channelsById.get(101));
        String second = ChannelTools.name(ChannelRegistry.channelsById.get(102));
        boolean firstTop = items().startsWith("[1. " + first);
        // Channel 102 is picked in both branches: index 1 when 101 is on top, index 0 otherwise.
        choose(firstTop ? 1 : 0);
        choose(0); // Subir: the second in the list goes first
        // The reorder finishes while busy is set, and reopening the list earlier could show the
        // old order.
        App.waitFor(() -> !support.busy);
        tap(support, "Gestionar favoritos");
        // In either branch the two names swap places: first, second becomes second, first, and
        // second, first becomes first, second.
        assertEquals(firstTop ? "[1. " + second + ", 2. " + first + "]" : "[1. " + first + ", 2. " + second + "]", items());
        // After the swap, index 0 holds 102 when 101 was first and 101 otherwise, so the favourite
        // left is the one checked below.
        choose(0);
        choose(2); // Eliminar de favoritos
        confirm();
        App.waitFor(() -> !support.busy);
        assertEquals(new HashSet<>(Arrays.asList(firstTop ? "101" : "102")), BackupStore.favorites(support));
        // The registry's static set must agree with what BackupStore.favorites reads back.
        assertEquals(ChannelRegistry.favoriteIds, BackupStore.favorites(support));
    }

    @Test
    public void continueWatchingListResumesAndRemovesTitles() {
        SupportActivity support = open();
        Progress record = new Progress();
        record.scope = Resume.scope();
        record.type = "VOD";
        record.chid = 5001;
        record.name = "El faro del sur";
        record.address = "https://provider.example/stream/el-faro-del-sur";
        record.position = 600_000;
        record.duration = 6_120_000;
        // keyFor receives the whole record, so it runs after the other fields are filled.
        record.key = Progress.keyFor(record);
        Resume.save(support, record);
        tap(support, "Gestionar historial");
        // The one saved title is the only entry, so index 0 selects it.
        assertEquals("[El faro del sur]", items());
        choose(0);
        choose(0); // Continuar reproducción
        // Resuming acts on the settings activity held in spark, so the test waits there rather
        // than on the support screen.
        App.waitFor(() -> spark.g0 != null);
        assertEquals("El faro del sur", spark.g0.name);

        tap(support, "Gestionar historial");
        choose(0);
        choose(1); // Quitar del historial
        confirm();
        assertEquals("Título eliminado del historial.", support.state.getText().toString());
        assertTrue(Resume.all(support, Resume.scope()).isEmpty());
    }

    @Test
    public void backupPasswordNeedsSixTo256Characters() {
        SupportActivity support = open();
        // Lengths 5 and 257 lie just outside the accepted range of 6 to 256.
        for (String password : new String[] {"12345", "x".repeat(257)}) {
            tap(support, "Crear copia cifrada");
            ((EditText) shadowOf(latest()).getView()).setText(password);
            confirm();
            assertEquals("Usa entre 6 y 256 caracteres.", shadowOf(latest()).getMessage().toString());
            // busy staying false shows that a rejected password starts no backup work.
            assertFalse(support.busy);
        }
    }

    @Test
    public void diagnosticsShowTheLocalReportAndCopyIt() {
        SupportActivity support = open();
        tap(support, "Diagnóstico y conexión");
        AlertDialog report = latest();
        assertEquals("Diagnóstico y conexión", shadowOf(report).getTitle().toString());
        String text = App.texts(report.getWindow().getDecorView());
        // The event count after APP_STARTED is left unchecked; the text is the failure message.
        assertTrue(text, text.contains("OTT GOLD · informe local") && text.contains("Recuento de eventos:\nAPP_STARTED × "));
        // The neutral button copies the report, checked through the clipboard below.
        report.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        App.settle();
        ClipboardManager clipboard = (ClipboardManager) support.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("OTT GOLD · informe local"));
    }
}
