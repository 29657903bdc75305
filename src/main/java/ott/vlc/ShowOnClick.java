/*
 * Click listener that opens the diagnostic dialog for the activity given to its constructor.
 */
package ott.vlc;

import android.app.Activity;
import android.view.View;

class ShowOnClick implements View.OnClickListener {
    private final Activity activity;

    ShowOnClick(Activity activity) {
        this.activity = activity;
    }

    public void onClick(View ignored) {
        Diagnostic230.show(activity);
    }
}
