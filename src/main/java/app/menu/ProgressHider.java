/*
 * Runnable that hides the fragment's loading spinner, reached through the holder's outer fragment
 * reference.
 */
package app.menu;

import android.view.View;

public class ProgressHider implements Runnable {
    public final VodFragment.LoadCallback holder;

    public ProgressHider(VodFragment.LoadCallback holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        this.holder.outer.loadingProgress.setVisibility(View.GONE);
    }
}
