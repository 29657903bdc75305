/*
 * Handles focus on the home navigation button. Gaining focus highlights the button, moves the
 * shared view pager to the home page without animation and then calls Home43.resumed. Losing focus
 * restores the plain background.
 */
package app.focus;

import android.view.View;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.AppConfig;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;

import ott.vlc.Home43;
import ott.vlc.TopNav43;

public class HomeFocusListener implements View.OnFocusChangeListener {

    public final Spark spark;

    public HomeFocusListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onFocusChange(View theView, boolean theHasFocus) {
        boolean debug = AppConfig.debug;
        Log.i(Strings.get(""), Strings.get("") + theHasFocus);
        if (theHasFocus) {
            TopNav43.background(spark.homeButton, R.mipmap.home_on_bg);
            spark.viewPager.setCurrentItem(PrefKeys.homeIndex, false);
            // This call runs after the pager switch, so the home page is already current when it
            // is made.
            Home43.resumed(spark);
        } else {
            TopNav43.background(spark.homeButton, R.mipmap.home_off_bg);
        }
    }
}
