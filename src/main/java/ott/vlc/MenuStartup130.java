/*
 * attach starts startup tracking, installs the top nav and hides the rail through zero alpha while
 * keeping its layout; release refreshes account UI, completes startup, reinstalls the nav and
 * makes the rail opaque again.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.mdprime.ottgold.R;

public final class MenuStartup130 {
    public static void attach(Activity activity) {
        StartupReady188.begin(activity);
        TopNav43.install(activity);
        View rail = activity.findViewById(R.id.main_rb);
        if (rail != null) rail.setAlpha(0f);
    }
    public static void release(Activity activity) {
        AccountUi190.refresh(activity);
        StartupReady188.complete(activity);
        TopNav43.install(activity);
        View rail = activity.findViewById(R.id.main_rb);
        if (rail != null) rail.setAlpha(1f);
    }
}
