/*
 * Highlights the settings navigation button when it gains focus and moves the shared view pager to
 * the settings page without animation. Losing focus restores the plain background.
 */
package app.focus;

import android.view.View;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.AppConfig;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;

import ott.vlc.TopNav43;

public class SettingFocusListener implements View.OnFocusChangeListener {

    public final Spark spark;

    public SettingFocusListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onFocusChange(View theView, boolean theHasFocus) {
        boolean debug = AppConfig.debug;
        Log.i(Strings.get(""), Strings.get("")+ theHasFocus);
        if (theHasFocus) {
            TopNav43.background(spark.settingButton, R.mipmap.setting_on_bg);
            // This listener does not check the stored state or stop playback, unlike the history,
            // menu and VOD listeners.
            spark.viewPager.setCurrentItem(PrefKeys.settingIndex, false);
        } else {
            TopNav43.background(spark.settingButton, R.mipmap.setting_off_bg);
        }
    }
}
