/*
 * Drives the Spark activity with D-pad key events after a sign-in, opening the history and apps
 * tabs by focusing bar buttons and pressing OK. The history test puts a channel entry straight
 * into the shared PlaybackState history and plays a film by posting a message to Spark's player
 * handler, so two entries are listed and the film's can be replayed. The apps test registers two
 * packages with the shadow package manager, only one with a launcher activity, and checks that
 * only that one is listed and that OK starts its main component.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import androidx.recyclerview.widget.RecyclerView;
import com.mdprime.ottgold.R;
import data.EpgHelper;
import data.PlaybackState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.HistoryBean;
import testing.App;

/** The history page replays what was played; the apps page lists and opens the launchable apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class HistoryAndAppsTest {

    @Test
    public void historyListsWhatWasPlayedAndReplaysIt() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        // The history row for channel 101 is later compared with that channel's current programme,
        // so the registry must be filled before playback starts.
        App.waitFor(() -> data.ChannelRegistry.channelsById != null);
        // A channel watched in an earlier session, then a film played now through the title dialog's request.
        HistoryBean channel = new HistoryBean();
        channel.type = PrefKeys.ListType.CHANNEL;
        channel.chid = 101;
        channel.name = "Canal 101";
        channel.address = "https://provider.example/live/101";
        PlaybackState.history.add(channel);
        // The bundle carries the title's id 5001, its name, episode id and title, stream url and a
        // VOD type; the replay check below expects the same url and id back.
        Bundle data = new Bundle();
        data.putInt("chid", 5001);
        data.putString("name", "El faro del sur");
        data.putString("subId", "500101");
        data.putString("subTitle", "El faro del sur");
        data.putString("url", "https://provider.example/stream/el-faro-del-sur");
        data.putString("type", "VOD");
        Message message = Message.obtain();
        message.what = 80;
        message.setData(data);
        Spark.playerHandler.sendMessage(message);
        App.settle();
        // getNextStartedActivity pops the intent from the shadow's queue, so the replay assertion
        // further down sees only the intent the history click starts.
        assertNotNull(shadowOf(spark).getNextStartedActivity());
        ott.vlc.Bridge.returned(spark);
        // The channel row's expected second line comes from EpgHelper.currentProgram(101), which
        // has nothing to give until the guide for 101 is loaded.
        App.waitFor(() -> EpgHelper.loadEpg(101) != null && !EpgHelper.loadEpg(101).isEmpty());

        spark.historyButton.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrefKeys.historyIndex, spark.viewPager.getCurrentItem());
        String listed = App.texts(spark.historyPage.frame);
        // Each row is expected as its name on one line and a second line below; for the channel
        // that line is the programme on now.
        assertTrue(listed, listed.contains("Canal 101\n" + EpgHelper.currentProgram(101)));
        assertTrue(listed, listed.contains("El faro del sur\n"));

        // Two downs from the bar land on the film's entry, as the replay intent's url and chid
        // 5001 confirm.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent again = shadowOf(spark).getNextStartedActivity();
        assertNotNull(again);
        assertEquals("https://provider.example/stream/el-faro-del-sur", again.getStringExtra("url"));
        assertEquals(5001, spark.g0.chid);
    }

    @Test
    public void appsPageListsLaunchableAppsAndOpensOne() {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        android.content.ComponentName main = new android.content.ComponentName("org.example.tv", "org.example.tv.Main");
        // The first package gets an activity and a MAIN/LAUNCHER filter; the second is installed
        // with no activity, so it must stay off the list.
        shadowOf(pm).installPackage(installed("org.example.tv", "Tele Ejemplo"));
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter());
        shadowOf(pm).installPackage(installed("org.example.service", "Sin lanzador"));

        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        spark.appsButton.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrefKeys.appsIndex, spark.viewPager.getCurrentItem());
        String listed = App.texts(spark.appsPage.frame);
        // The exact text proves the list holds a single entry: the package with a launcher
        // activity, under its nonLocalizedLabel.
        assertEquals("Tele Ejemplo\n", listed);

        // One down from the bar reaches the only row; OK must start an intent aimed at the
        // registered main component.
        App.key(spark, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent opened = shadowOf(spark).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(main, opened.getComponent());
    }

    /**
     * Fills only what the shadow package manager needs to install a package: the name on both
     * PackageInfo and its ApplicationInfo, a plain label so no string resource is needed, and a
     * sourceDir path.
     */
    static android.content.pm.PackageInfo installed(String name, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + name + ".apk";
        return info;
    }

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER is the pair a launcher query matches, so an activity with
     * this filter counts as launchable.
     */
    static android.content.IntentFilter filter() {
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
