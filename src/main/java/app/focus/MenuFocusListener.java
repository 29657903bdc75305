/*
 * Handles focus on the menu navigation button and shares state with the other listeners through
 * static Spark fields. When the button gains focus, it may stop playback, highlights the button
 * and records focus state 100. If the stored state is 0, it then sets the menu background to match
 * the theme, shows pager page 0, refreshes the menu page and reveals its content if hidden. Any
 * other stored state sends focus to the user button.
 */
package app.focus;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.AppConfig;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;

import ott.vlc.Mini101;
import ott.vlc.TopNav43;

public class MenuFocusListener implements View.OnFocusChangeListener {

    public final Spark spark;

    public MenuFocusListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onFocusChange(View theView, boolean theHasFocus) {
        boolean debug = AppConfig.debug;
        // This logs the focusState value left by an earlier event, because the assignment below
        // runs after the log.
        Log.i(Strings.get(""), Strings.get("")+ theHasFocus + Strings.get("") + Spark.focusState);
        if (theHasFocus) {
            if(!Spark.keepPlaying && !Mini101.keepSource(spark)){
                spark.stopSource();
            }
            TopNav43.background(spark.menuButton, R.mipmap.menu_on_bg);
            Spark.focusState = 100;
            int selected = util.Prefs.getInt(PrefKeys.stateKey, -65535);
            // The default of -65535 is nonzero, so any stored state other than 0 redirects focus.
            if (selected != 0) {
                spark.userButton.requestFocus();
            } else {
                if (spark.menuPage.background != null) {
                    if (Spark.isPlainTheme()) {
                        spark.menuPage.background.setBackgroundColor(0xFFFFFF);
                    } else {
                        TopNav43.background(spark.menuPage.background, R.mipmap.loginsuccess_2);
                    }
                }
                ViewPager viewPager = spark.viewPager;
                String stateKey = PrefKeys.stateKey;
                viewPager.setCurrentItem(0, false);
                spark.menuPage.refresh();
                RelativeLayout content = spark.menuPage.content;
                // A missing layout counts as visible.
                if ((content != null ? content.getVisibility() : View.VISIBLE) != View.VISIBLE) {
                    spark.menuPage.show(0);
                }
            }
        } else {
            TopNav43.background(spark.menuButton, R.mipmap.menu_off_bg);
        }
    }
}
