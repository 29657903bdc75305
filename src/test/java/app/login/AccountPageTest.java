/*
 * Signs in through App.login and reads the account page's TextViews, with text() giving "(hidden)"
 * for any view not shown so a hidden field fails with a readable value. The expiry notice depends
 * on AppConfig.timeOffset: the second test shifts that static offset, calls refreshUserInfo to
 * recompute the notice, and restores the offset in finally so later tests read the unshifted
 * clock.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.mdprime.ottgold.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welbenix.android.AppConfig;
import org.welbenix.android.Spark;
import testing.App;

/** The user tab's account page, filled from the provider's login answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class AccountPageTest {

    static String text(Spark spark, int id) {
        View view = spark.findViewById(id);
        // Visibility is checked before the cast, so a hidden view is reported as "(hidden)"
        // whatever its type.
        return App.shown(view) ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Test
    public void accountPageShowsTheServersAccount() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        assertEquals("OTT GOLD", text(spark, R.id.service_name));
        assertEquals("Distribuciones Alcántara S.L.", text(spark, R.id.reseller));
        assertEquals("demo1", text(spark, R.id.username));
        assertEquals("Activa", text(spark, R.id.user_status));
        // 365 days from the server's start, read against the server's clock.
        assertEquals("Quedan 364 días", text(spark, R.id.expire_notice));
        assertEquals("+34 910 000 123", text(spark, R.id.phone));
        assertEquals("https://provider.example/", text(spark, R.id.website));
        assertTrue(App.shown(spark.findViewById(R.id.logout)));
    }

    @Test
    public void lastDayCountsHoursByTheServersClock() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        // The page is found as the fragment hosted in the user page's frame, looked up by that
        // frame's id.
        LoginSuccessFragment page = (LoginSuccessFragment) spark.getSupportFragmentManager().findFragmentById(spark.userPage.frame.getId());
        long offset = AppConfig.timeOffset;
        try {
            // (364 × 24 + 12) × 3,600,000 = 31,492,800,000 ms moves the clock 364 days and 12
            // hours on; with a little under 365 days left at sign-in, a little under 12 hours
            // remain, shown as 11 whole hours.
            AppConfig.timeOffset = offset + (364L * 24 + 12) * 3600_000L;
            page.refreshUserInfo();
            assertEquals("Quedan 11 horas", text(spark, R.id.expire_notice));
            // 400 days is past the end of the 365-day account; the notice must stop at 0 hours
            // rather than show a negative count.
            AppConfig.timeOffset = offset + 400L * 24 * 3600_000L;
            page.refreshUserInfo();
            assertEquals("Quedan 0 horas", text(spark, R.id.expire_notice));
        } finally {
            // timeOffset is static, so leaving it shifted would move every later test's clock.
            AppConfig.timeOffset = offset;
        }
    }

    @Test
    public void demoAccountShowsTheDemoService() {
        Spark spark = App.start();
        App.login(spark, "prueba", "prueba1234");
        assertEquals("prueba", text(spark, R.id.username));
        // The demo account's notice names the service instead of counting days.
        assertEquals("Servicio de prueba", text(spark, R.id.expire_notice));
    }
}
