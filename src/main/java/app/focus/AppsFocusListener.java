/*
 * Highlights the apps navigation button when it gains focus and moves the shared view pager to the
 * apps page. Losing focus restores the plain background.
 */
package app.focus;

import android.view.View;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.AppConfig;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;

import ott.vlc.TopNav43;

public class AppsFocusListener implements View.OnFocusChangeListener {

    public final Spark spark;

    public AppsFocusListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onFocusChange(View theView, boolean theHasFocus) {
        boolean debug = AppConfig.debug;
        Log.i(Strings.get(""), Strings.get("")+ theHasFocus);
        if (theHasFocus) {
            TopNav43.background(spark.appsButton, R.mipmap.apps_on_bg);
            // Passing false turns off the pager's smooth scroll, so the page switches at once.
            spark.viewPager.setCurrentItem(PrefKeys.appsIndex, false);
        } else {
            TopNav43.background(spark.appsButton, R.mipmap.apps_off_bg);
        }
    }
}
