/*
 * Runnable that closes the Panels dialog and then switches the top navigation to the history tab
 * through TopNav43.go on the given activity.
 */
package ott.vlc;

import android.app.Activity;

import com.mdprime.ottgold.R;

class OpenHistory implements Runnable {
    private final Activity activity;
    private final Panels panels;

    OpenHistory(Panels panels, Activity activity) {
        this.panels = panels;
        this.activity = activity;
    }

    @Override
    public void run() {
        panels.dialog.dismiss();
        TopNav43.go(activity, R.id.rb_history);
    }
}
