/*
 * Click listener that calls TopNav43.go with R.id.rb_menu for its activity, whichever view was
 * clicked.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

import com.mdprime.ottgold.R;

class MenuClick implements View.OnClickListener {
    private final Activity activity;

    MenuClick(Activity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View view) {
        TopNav43.go(activity, R.id.rb_menu);
    }
}
