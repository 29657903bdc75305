package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import app.menu.SettingsFragmentTest;
import com.mdprime.ottgold.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.welbenix.android.Spark;
import testing.App;

/** The TV screen adjustment: margins and text size, previewed and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class ScreenTuneTest {

    static void key(Dialog dialog, int code) {
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        App.settle();
    }

    /** With real text measuring, as the start command draws: the horizontal margin is applied and saved, and the page settles. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenRowShrinksThePagesIntoTheMarginsAndSavesThem() {
        Spark spark = SettingsFragmentTest.settings();
        SettingsFragmentTest.press(spark, spark.getWindow().getDecorView().findViewWithTag("ott_screen_settings"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A page that keeps laying out again fails here instead of running for ever.
        int[] layouts = {0};
        spark.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (++layouts[0] > 200) throw new AssertionError("the page never settles");
        });
        key(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        View pages = spark.findViewById(R.id.main_vp);
        assertEquals(0.96f, pages.getScaleX(), 0.001f);
        assertEquals(1f, pages.getScaleY(), 0.001f);
        SettingsFragmentTest.click("Guardar ajustes");
        assertEquals(2, spark.getSharedPreferences("ott_tv_display", Context.MODE_PRIVATE).getInt("horizontal", -1));
        assertEquals(100, spark.getSharedPreferences("ott_tv_display", Context.MODE_PRIVATE).getInt("text", -1));
        assertEquals(0.96f, pages.getScaleX(), 0.001f);
        layouts[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, layouts[0]);
    }

    @Test
    public void marginsTakeAPercentOfEachSide() {
        ScreenConfig config = new ScreenConfig(5, 8, 120);
        assertEquals(0.9f, config.sx(), 0.0001f);
        assertEquals(0.84f, config.sy(), 0.0001f);
        assertEquals(1.2f, config.font(), 0.0001f);
        // A view at the frame's left edge moves in by the margin; one further in moves in less.
        assertEquals(64f, config.tx(1280, 0), 0.001f);
        assertEquals(54f, config.tx(1280, 100), 0.001f);
        assertEquals(57.6f - 8f, config.ty(720, 50), 0.001f);
        ScreenConfig none = ScreenTune.read(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(1f, none.sx(), 0f);
        assertEquals(0f, none.tx(1280, 300), 0f);
        assertEquals(1f, none.font(), 0f);
    }
}
