/*
 * Tests cover the update flow from the settings row and the maintenance screen, the install
 * intent, and the manifest checks in UpdateInfo.parse. The UI tests poll the latest showing dialog
 * through dialogTexts until the expected heading appears, because the check and the download
 * finish later. They then confirm that the static AppUpdates.checking and downloading flags are
 * back to false. The manifest test starts from one accepted manifest and changes a single field at
 * a time to a value that parse must reject with IllegalArgumentException.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import app.menu.SettingsFragmentTest;
import com.mdprime.ottgold.R;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.welbenix.android.Spark;
import testing.App;

/** The update row and the maintenance screen's update check against downloads.example. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class AppUpdatesTest {

    /**
     * Returns an empty string when there is no dialog or the latest one is dismissed, so waitFor
     * conditions can call startsWith without a null check.
     */
    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : App.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void updateRowOffersTheNewVersionAndRefusesAnApkNotSignedWithThePinnedCertificate() {
        Spark spark = SettingsFragmentTest.settings();
        SettingsFragmentTest.press(spark, spark.findViewById(R.id.update_bg));
        App.waitFor(() -> dialogTexts().startsWith("Nueva versión disponible"));
        assertTrue(dialogTexts().contains("1.1\nMejoras en la guía deportiva y en Novedades."));
        SettingsFragmentTest.click("Descargar actualización");
        // The downloaded file fails the certificate check. The dialog switches to the failure
        // message, and no update.apk is left in files/updates.
        App.waitFor(() -> dialogTexts().startsWith("No se pudo actualizar"));
        assertFalse(new File(spark.getFilesDir(), "updates/update.apk").exists());
        assertFalse(AppUpdates.downloading);
    }

    @Test
    public void maintenanceScreenChecksForUpdatesToo() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        SettingsFragmentTest.find(support.body, "Buscar actualización").performClick();
        App.waitFor(() -> dialogTexts().startsWith("Nueva versión disponible"));
        assertFalse(AppUpdates.checking);
    }

    @Test
    public void installerGetsTheApkThroughTheFileProvider() throws Exception {
        Spark spark = App.start();
        // The shadow package manager is told the app may request package installs before install
        // is called.
        shadowOf(spark.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(spark.getFilesDir(), "updates/update.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        AppUpdates.install(spark, apk, null);
        Intent view = shadowOf(spark).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The APK is handed over as a content URI from the app's provider, whose files segment
        // maps to getFilesDir, not as a file path.
        assertEquals("content://com.mdprime.ottgold.provider/files/updates/update.apk", view.getData().toString());
    }

    /**
     * A manifest that parse accepts: version code 2, name 1.1, an https .apk under /descargas/ on
     * the allowed host, a 64-character hash and a size of 1 500 000 bytes.
     */
    static JSONObject manifest() throws Exception {
        return new JSONObject().put("versionCode", 2).put("versionName", "1.1")
                .put("apkUrl", "https://downloads.example/descargas/app.apk")
                .put("sha256", "AB" + "0".repeat(62)).put("size", 1_500_000);
    }

    @Test
    public void manifestIsCheckedBeforeAnythingIsDownloaded() throws Exception {
        UpdateInfo info = UpdateInfo.parse(manifest().toString());
        // parse lowercases the hash and leaves notes empty when the manifest has none.
        assertEquals("ab" + "0".repeat(62), info.sha);
        assertEquals("", info.notes);
        // Each entry breaks one rule: version code 0, an 81-character name, plain http, another
        // host, an explicit port, user info, a path outside /descargas/, a non-.apk file, a
        // 63-character hash, a size of 999 999, and 209 715 201 bytes, one byte over 200 MiB.
        Object[][] refused = {
                {"versionCode", 0}, {"versionName", "x".repeat(81)},
                {"apkUrl", "http://downloads.example/descargas/app.apk"},
                {"apkUrl", "https://other.example/descargas/app.apk"},
                {"apkUrl", "https://downloads.example:8443/descargas/app.apk"},
                {"apkUrl", "https://u@downloads.example/descargas/app.apk"},
                {"apkUrl", "https://downloads.example/otros/app.apk"},
                {"apkUrl", "https://downloads.example/descargas/app.zip"},
                {"sha256", "0".repeat(63)}, {"size", 999_999}, {"size", 200L * 1024 * 1024 + 1}};
        for (Object[] change : refused) {
            try {
                // manifest() builds a fresh object on each pass, so put changes only the one field
                // under test.
                UpdateInfo.parse(manifest().put((String) change[0], change[1]).toString());
                fail("accepted " + change[0] + "=" + change[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The bar stops at 99 % until the download is verified.
        assertEquals(50, UpdateProgress99.percentage(50, 100));
        // Even a finished 100 of 100 reports 99, and a total of 0 yields 0.
        assertEquals(99, UpdateProgress99.percentage(100, 100));
        assertEquals(0, UpdateProgress99.percentage(10, 0));
    }
}
