/*
 * Highlights the user navigation button when it gains focus and moves the shared view pager to the
 * user page. Losing focus restores the plain background.
 */
package app.focus;

import android.view.View;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.AppConfig;

import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;

import ott.vlc.TopNav43;

public class UserFocusListener implements View.OnFocusChangeListener {

    public final Spark spark;

    public UserFocusListener(Spark spark) {
        this.spark = spark;
    }

    @Override
    public void onFocusChange(View theView, boolean theHasFocus) {
        boolean debug = AppConfig.debug;
        Log.i(Strings.get(""), Strings.get("")+ theHasFocus);
        if (theHasFocus) {
            TopNav43.background(spark.userButton, R.mipmap.user_on_bg);
            // The history, menu and VOD listeners call userButton.requestFocus when the stored
            // state is nonzero, so this switch is where those redirects end up.
            spark.viewPager.setCurrentItem(PrefKeys.userIndex, false);
        } else {
            TopNav43.background(spark.userButton, R.mipmap.user_off_bg);
        }
    }
}
