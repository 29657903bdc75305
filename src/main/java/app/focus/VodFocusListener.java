/*
 * Handles focus on the VOD navigation button. When the button gains focus, it highlights the
 * button and may stop playback. It then either sends focus to the user button or switches the
 * pager to the VOD page and shows that page's content if it is hidden. Losing focus restores the
 * plain background.
 */
package app.focus;

import android.view.View;
import android.widget.RelativeLayout;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.AppConfig;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;

import ott.vlc.Mini101;
import ott.vlc.TopNav43;

public class VodFocusListener implements View.OnFocusChangeListener {

    public final Spark spark;

    public VodFocusListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onFocusChange(View theView, boolean theHasFocus) {
        boolean debug = AppConfig.debug;
        Log.i(Strings.get(""), Strings.get("")+ theHasFocus);
        if (theHasFocus) {
            // Here the button background changes before the playback check, the reverse of the
            // order used by the history and menu listeners.
            TopNav43.background(spark.vodButton, R.mipmap.vod_on_bg);
            if(!Spark.keepPlaying && !Mini101.keepSource(spark)){
                spark.stopSource();
            }
            // Only a stored state of exactly 0 opens the VOD page, because the default of -65535
            // is nonzero.
            int selected = util.Prefs.getInt(PrefKeys.stateKey, -65535);
            if (selected != 0) {
                spark.userButton.requestFocus();
            } else {
                spark.viewPager.setCurrentItem(PrefKeys.vodIndex, false);
                // Unlike the history and menu pages, the VOD page is not refreshed before its
                // visibility check.
                RelativeLayout content = spark.vodPage.content;
                // A missing layout counts as visible.
                if ((content != null ? content.getVisibility() : View.VISIBLE) != View.VISIBLE) {
                    spark.vodPage.show(0);
                }
            }
        } else {
            TopNav43.background(spark.vodButton, R.mipmap.vod_off_bg);
        }
    }
}
