package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.mdprime.ottgold.R;
import data.ChannelRegistry;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welbenix.android.Spark;
import ott.CacheCleaner;
import ott.vlc.TopNav43;
import testing.App;

/** The settings page's own rows, driven by the remote. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class SettingsFragmentTest {

    /** Starts the app, signs in and opens the settings tab. */
    public static Spark settings() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        TopNav43.go(spark, R.id.rb_setting);
        App.settle();
        return spark;
    }

    /** Focuses a row and presses OK on it. */
    public static void press(Activity activity, View row) {
        row.requestFocus();
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The shown view whose text starts with the given one. */
    public static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button of the latest dialog that starts with the given text. */
    public static void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + App.texts(dialog.getWindow().getDecorView()), button);
        button.performClick();
        App.settle();
    }

    static Intent boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void autoStartRowDecidesWhetherBootOpensTheApp() {
        Spark spark = settings();
        TextView text = spark.findViewById(R.id.poweron_text);
        assertEquals("Inicio automático: desactivado", text.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertNull(boot());
        press(spark, spark.findViewById(R.id.auto_start_bg));
        assertEquals("Inicio automático: activado", text.getText().toString());
        assertEquals(Spark.class.getName(), boot().getComponent().getClassName());
        press(spark, spark.findViewById(R.id.auto_start_bg));
        assertNull(boot());
    }

    @Test
    public void rowsShowTheEngineAndTheDeviceAndHideWhatThisBuildLeavesOut() {
        Spark spark = settings();
        assertTrue(App.shown(spark.findViewById(R.id.player_bg)));
        assertEquals("VLC integrado", ((TextView) spark.findViewById(R.id.player_text)).getText().toString());
        assertTrue(((TextView) spark.findViewById(R.id.system_info_txt)).getText().toString()
                .startsWith(Build.BRAND + Build.MODEL + Build.VERSION.RELEASE));
        // The parental password row needs a zone code: none here.
        assertFalse(App.shown(spark.findViewById(R.id.change_lock)));
    }

    @Test
    public void languageRowSwitchesTheAppAndComesBackToTheRow() {
        Spark spark = settings();
        press(spark, spark.findViewById(R.id.lang_bg));
        click("Português");
        App.settle();
        Activity now = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(now != spark);
        App.settle();
        assertEquals(now.findViewById(R.id.lang_bg), now.getWindow().getDecorView().findFocus());
        assertEquals("Português", ((TextView) now.findViewById(R.id.lang_text)).getText().toString());
        assertEquals("Versão atual: 1.0", ((TextView) now.findViewById(R.id.update_text)).getText().toString());
    }

    @Test
    public void vodOrientationRowTogglesAndAsksForARestart() {
        Spark spark = settings();
        TextView text = spark.findViewById(R.id.vod_group_text);
        assertEquals("Vertical", text.getText().toString());
        press(spark, spark.findViewById(R.id.vod_group_bg));
        assertEquals("Horizontal", text.getText().toString());
        assertEquals("Se ha elegido «Horizontal». Reinicia la aplicación para aplicar el cambio.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearDataEmptiesCachesAndListsAndTheLivePageReloadsThem() throws Exception {
        Spark spark = settings();
        App.waitFor(() -> ChannelRegistry.groups != null && !CacheCleaner.busy);
        Thread.sleep(1000); // lets any other list request of the login land first
        App.settle();
        File old = new File(spark.getCacheDir(), "old.tmp");
        File fresh = new File(spark.getCacheDir(), "fresh.tmp");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        old.setLastModified(System.currentTimeMillis() - 120_000);
        press(spark, spark.findViewById(R.id.clear_data_bg));
        assertEquals("Datos borrados", ShadowToast.getTextOfLatestToast());
        assertNull(ChannelRegistry.groups);
        assertNull(app.data.ChannelData.groups);
        App.waitFor(() -> "Caché limpiada · Todo listo".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        TopNav43.go(spark, R.id.rb_menu);
        App.waitFor(() -> ChannelRegistry.groups != null && app.data.ChannelData.groups != null);
    }

    @Test
    public void logoutRowIsTheBottomOneAndReturnsToTheLoginForm() {
        Spark spark = settings();
        View logout = spark.findViewById(R.id.settings_logout);
        logout.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(logout.isFocused());
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        click("Sí");
        assertNull(app.data.AuthSession.token);
        assertTrue(spark.findViewById(R.id.et_username).getGlobalVisibleRect(new android.graphics.Rect()));
    }

    @Test
    public void upFromAutoStartReachesThePlaybackDiagnosticRow() {
        Spark spark = settings();
        View autoStart = spark.findViewById(R.id.auto_start_bg);
        autoStart.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("ott_playback_diagnostic230", spark.getCurrentFocus().getTag());
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Diagnóstico de reproducción", shadowOf(dialog).getTitle().toString());
        assertTrue(App.texts(dialog.getWindow().getDecorView()).contains("Miniatura: sin sesión activa"));
    }
}
