/*
 * Signs accounts in through App.login and checks what the app stores and shows for each answer. An
 * active account leaves stateKey at 0 and opens the account page. Expired and disabled accounts
 * leave LOGIN_RESULT at -12, no AuthSession.authInfo and the disabled-or-expired message; a wrong
 * password leaves -10. The last test waits for the groups and guide that reach ChannelRegistry and
 * EpgHelper after a sign-in.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.data.AuthSession;
import com.mdprime.ottgold.R;
import data.ChannelRegistry;
import data.EpgHelper;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.EpgBeans;
import testing.App;

/** Login against the provider's stand-in and the lists it hands on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class LoginTest {

    @Test
    public void activeAccountSignsInAndShowsTheAccountPage() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        // A default of -65535 cannot be mistaken for the expected 0, so a missing key fails the
        // check.
        assertEquals(0, util.Prefs.getInt(PrefKeys.stateKey, -65535));
        TextView name = spark.findViewById(R.id.username);
        assertNotNull(name);
        assertEquals("demo1", name.getText().toString());
        assertTrue(App.shown(spark.findViewById(R.id.service_name)));
    }

    @Test
    public void expiredAndDisabledAccountsStayOutWithTheProvidersMessage() {
        Spark spark = App.start();
        for (String user : new String[] {"caducado", "bloqueado"}) {
            // Resetting the result before each attempt makes sure the -12 read below was written
            // by this attempt and not the previous pass of the loop.
            util.Prefs.putInt(PrefKeys.LOGIN_RESULT, -65535);
            App.login(spark, user, user + "1234");
            assertEquals(-12, util.Prefs.getInt(PrefKeys.LOGIN_RESULT, 0));
            assertNull(AuthSession.authInfo);
            TextView error = spark.findViewById(R.id.login_error);
            assertTrue(App.shown(error));
            assertEquals(spark.getString(R.string.disabled_or_expired_err), error.getText().toString());
        }
        util.Prefs.putInt(PrefKeys.LOGIN_RESULT, -65535);
        App.login(spark, "demo1", "wrong-password");
        // A wrong password is told apart from expired and disabled accounts: -10 instead of -12.
        assertEquals(-10, util.Prefs.getInt(PrefKeys.LOGIN_RESULT, 0));
    }

    @Test
    public void liveListsAndEpgComeFromTheProvider() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        // The lists fill after the sign-in returns, so the checks wait until the registry holds
        // groups.
        App.waitFor(() -> ChannelRegistry.groups != null && !ChannelRegistry.groups.isEmpty());
        assertTrue(ChannelRegistry.groups.containsKey(5));
        assertTrue(ChannelRegistry.groups.get(5).restrictedAccess);
        // Group 5 must be marked restricted and channel 304 must carry level 18, the values the
        // parental lock later works from.
        assertEquals(18, ChannelRegistry.channelsById.get(304).getLevel());

        // loadEpg gives null or an empty map until the guide for 101 is in; once it is, its first
        // list of programmes must hold entries and programmeName must be non-empty.
        App.waitFor(() -> EpgHelper.loadEpg(101) != null && !EpgHelper.loadEpg(101).isEmpty());
        HashMap<Long, List<EpgBeans.EpgBean>> epg = EpgHelper.loadEpg(101);
        assertFalse(epg.values().iterator().next().isEmpty());
        assertFalse(EpgHelper.programName(101).isEmpty());
    }
}
