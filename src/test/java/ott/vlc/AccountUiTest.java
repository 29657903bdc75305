/*
 * Tests check the account badge and the "Mi cuenta" dialog against AuthSession.authInfo after a
 * demo sign-in, and call AccountData190.from directly on hand-built AuthInfo objects. Expiry dates
 * appear as dd/MM/yyyy in the Europe/Madrid zone, and madridDay builds the expected strings the
 * same way, so they do not depend on the machine's zone. The UI test finds the badge and the
 * account row by view tag, opens the dialog, and follows its manage button to the user page.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.data.AuthSession;
import app.menu.SettingsFragmentTest;
import com.mdprime.ottgold.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import testing.App;

/** The add-on's "Mi cuenta" dialog and the home page's subscription badge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class AccountUiTest {

    /**
     * Takes epoch milliseconds and formats the Madrid calendar day of that instant as dd/MM/yyyy.
     */
    static String madridDay(long time) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return format.format(new Date(time));
    }

    @Test
    public void myAccountDialogAndHomeBadgeShowTheSignedInAccount() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        String day = madridDay(AuthSession.authInfo.user.EndTime);
        TopNav43.go(spark, R.id.rb_home);
        App.settle();
        View badge = spark.getWindow().getDecorView().findViewWithTag("ott190_subscription");
        assertTrue(App.shown(badge));
        // The badge text has two lines: the plan, then "Caduca el" with the Madrid day.
        assertEquals("Paquete: Premium\nCaduca el " + day, ((TextView) badge).getText().toString());

        SettingsFragmentTest.press(spark, spark.getWindow().getDecorView().findViewWithTag("ott43_account"));
        String dialog = App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog text is passed as the message, so a failed prefix match prints what was
        // actually shown.
        assertTrue(dialog, dialog.startsWith("Mi cuenta\nEstado: ACTIVA\nUsuario\ndemo1\nPaquete contratado\nPremium\nFecha de caducidad\n" + day));
        SettingsFragmentTest.click("Gestionar cuenta");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PrefKeys.userIndex, spark.viewPager.getCurrentItem());
    }

    @Test
    public void statusFollowsTheAccountAndExpiryOverridesIt() {
        AuthSession.AuthInfo info = new AuthSession.AuthInfo();
        info.user = new AuthSession.AuthInfo.User();
        info.user.user_name = "demo1";
        info.user.user_status = 0;
        // EndTime is given in seconds here. The expected reminder date below uses the same instant
        // times 1000, which is 1_800_000_000_000 ms.
        info.user.EndTime = 1_800_000_000L; // seconds
        long now = 1_700_000_000_000L;
        // user_status 0 gives INACTIVA, -1 gives PENDIENTE and 1 gives ACTIVA while now is before
        // the expiry.
        assertEquals("INACTIVA", AccountData190.from(info, now).status);
        info.user.user_status = -1;
        assertEquals("PENDIENTE", AccountData190.from(info, now).status);
        info.user.user_status = 1;
        AccountData190.Info active = AccountData190.from(info, now);
        assertEquals("ACTIVA", active.status);
        assertEquals("Caduca el " + madridDay(1_800_000_000_000L), active.reminder);
        // With now exactly equal to the expiry instant the account already counts as expired, and
        // CADUCADA replaces ACTIVA.
        AccountData190.Info expired = AccountData190.from(info, 1_800_000_000_000L);
        assertTrue(expired.expired);
        assertEquals("CADUCADA", expired.status);
        // An EndTime of 0 yields the no-expiry text instead of a date.
        info.user.EndTime = 0;
        assertEquals("Sin fecha de caducidad", AccountData190.from(info, now).expiry);
        // A code of -12 makes the info invalid even though the user fields are unchanged.
        info.code = -12;
        assertFalse(AccountData190.from(info, now).valid);
    }
}
