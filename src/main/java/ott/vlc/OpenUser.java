/*
 * Runnable that closes the Panels dialog and then switches the top navigation to the user tab
 * through TopNav43.go on the given activity.
 */
package ott.vlc;

import android.app.Activity;

import com.mdprime.ottgold.R;

class OpenUser implements Runnable {
    private final Activity activity;
    private final Panels panels;

    OpenUser(Panels panels, Activity activity) {
        this.panels = panels;
        this.activity = activity;
    }

    @Override
    public void run() {
        panels.dialog.dismiss();
        TopNav43.go(activity, R.id.rb_user);
    }
}
