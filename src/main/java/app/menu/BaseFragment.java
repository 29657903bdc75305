package app.menu;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.welbenix.android.SpkApplication;

/**
 * The host's pages: live TV, VOD, settings and the two pages of the user tab.
 */
public class BaseFragment extends Fragment implements View.OnKeyListener {

    /** Switches the user tab between its pages (nav.PageIds); the main activity sets it. */
    public interface Pages {
        void setPage(int page);
    }

    public static Pages pages;

    /** Keys a page does not handle itself go on to the activity. */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getAppContext() {
        return SpkApplication.getContext();
    }

    public String text(int resId) {
        return getAppContext().getString(resId);
    }
}
