package ott.vlc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.io.Serializable;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.welbenix.android.Spark;
import testing.App;

/** Drives playback as the app does: the host's play request, the VLC player it starts, and the way back. */
public final class Play {
    public static ActivityController<Spark> host;
    public static ActivityController<PlayerActivity> player;

    /** Starts Spark as App.start() does, keeping its controller, and signs in demo1. */
    public static Spark start() {
        stubserver.StubServer.start();
        // Players and sessions of an earlier test in this JVM are gone with their activities.
        Bridge.active = false;
        LiveBrowse.close(false);
        Mini101.close(null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        host = Robolectric.buildActivity(Spark.class).setup();
        App.trackFocus(host.get());
        App.settle();
        App.login(host.get(), "demo1", "demo1234");
        // The live and VOD lists load after the login.
        App.waitFor(() -> app.data.ChannelData.groups != null && app.data.ChannelData.groups.size() > 0);
        return host.get();
    }

    /** The five episodes of "La casa del puerto" (chid 6001): sources 600101 to 600105. */
    static final String[] EPISODES = {"t1e01", "t1e02", "t1e03", "t2e01", "t2e02"};

    /** The play request of an episode (1 to 5), as the VOD page's episode list sends it. */
    public static void episode(int number, Serializable tracks) {
        Bundle data = new Bundle();
        data.putInt("chid", 6001);
        data.putString("name", "La casa del puerto");
        data.putString("subId", String.valueOf(600100 + number));
        data.putString("subTitle", EPISODES[number - 1]);
        data.putString("url", "https://provider.example/stream/la-casa-del-puerto-" + EPISODES[number - 1]);
        data.putString("type", "VOD");
        data.putString("menuType", "VOD");
        if (tracks != null) data.putSerializable("subtitles", tracks);
        Message message = Message.obtain();
        message.what = 80;
        message.setData(data);
        Spark.playerHandler.sendMessage(message);
        App.settle();
    }

    /** A play request of a VOD title with only an address. */
    public static void request(String url) {
        Bundle data = new Bundle();
        data.putInt("chid", 7000);
        data.putString("name", "Prueba");
        data.putString("subId", "700001");
        data.putString("url", url);
        data.putString("type", "VOD");
        Message message = Message.obtain();
        message.what = 80;
        message.setData(data);
        Spark.playerHandler.sendMessage(message);
        App.settle();
    }

    /** The titles of a VOD folder as the provider answers them. */
    public static java.util.List<org.welbenix.android.beans.ChannelBean> folder(int id) throws Exception {
        try (java.io.InputStream in = new java.net.URL(app.data.ChannelData.groups.get(id).url).openStream()) {
            return com.alibaba.fastjson.JSON.parseArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), org.welbenix.android.beans.ChannelBean.class);
        }
    }

    /** Opens the engine chooser from the settings row and picks an entry (none: leaves it open). */
    public static Dialog choose(Spark spark, String entry) {
        spark.findViewById(com.mdprime.ottgold.R.id.player_bg).requestFocus();
        App.key(spark, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog chooser = dialog();
        if (entry != null) click(chooser, entry);
        return chooser;
    }

    /** The activity the host started comes to the front (null when none was started). */
    public static PlayerActivity opened() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    public static PlayerActivity open(Intent intent) {
        host.pause();
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        host.stop();
        App.trackFocus(player.get());
        return player.get();
    }

    /** Opens the player and waits until it plays. */
    public static PlayerActivity playing() {
        PlayerActivity opened = opened();
        App.waitFor(() -> opened.ready);
        idle(Duration.ofSeconds(1));
        return opened;
    }

    /** The finished player goes and the host is back in front. */
    public static void closed() {
        player.pause().stop().destroy();
        host.restart().start().resume();
        App.settle();
    }

    public static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String texts(Dialog dialog) {
        return dialog == null ? "" : App.texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the button whose text starts with label in the view tree. */
    public static boolean click(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label) && view.isShown()) {
            view.performClick();
            App.settle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }

    public static boolean click(Dialog dialog, String label) {
        return dialog != null && click(dialog.getWindow().getDecorView(), label);
    }
}
