/*
 * Handles focus changes on the history navigation button. When the button gains focus, it may stop
 * playback and highlights the button. It then either passes focus on to the user button or shows
 * and refreshes the history page. Losing focus restores the plain background.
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

public class HistoryFocusListener implements View.OnFocusChangeListener {

    public final Spark spark;

    public HistoryFocusListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onFocusChange(View theView, boolean theHasFocus) {
        boolean debug = AppConfig.debug;
        Log.i(Strings.get(""), Strings.get("")+ theHasFocus);
        if (theHasFocus) {
            // Playback keeps running when the static keepPlaying flag is set or when
            // Mini101.keepSource returns true for this Spark.
            if(!Spark.keepPlaying && !Mini101.keepSource(spark)){
                spark.stopSource();
            }
            TopNav43.background(spark.historyButton, R.mipmap.history_on_bg);
            // The default of -65535 is nonzero, so the history page opens only when the stored
            // state is exactly 0.
            int selected = util.Prefs.getInt(PrefKeys.stateKey, -65535);
            if (selected != 0) {
                spark.userButton.requestFocus();
            } else {
                spark.viewPager.setCurrentItem(PrefKeys.historyIndex, false);
                spark.historyPage.refresh();
                RelativeLayout content = spark.historyPage.content;
                // A missing layout counts as visible.
                if ((content != null ? content.getVisibility() : View.VISIBLE) != View.VISIBLE) {
                    spark.historyPage.show(0);
                }
            }
        } else {
            TopNav43.background(spark.historyButton, R.mipmap.history_off_bg);
        }
    }
}
