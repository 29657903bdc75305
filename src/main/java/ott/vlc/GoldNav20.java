/*
 * Takes over D-pad UP for an activity: a first press while focus is inside the visible search
 * field moves focus to the visible Home tab and hides the keyboard. That press is marked, so its
 * repeats and its release are consumed too. Nothing is taken while this activity's Mini101 session
 * has a full flow.
 */
package ott.vlc;

import android.app.Activity;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mdprime.ottgold.R;

import java.util.WeakHashMap;

/**
 * A D-pad UP press on the focused top search field moves focus to the Home tab
 * and hides the soft keyboard; the matching key release is consumed as well.
 */
public final class GoldNav20 {
    /**
     * Activities whose current UP press was taken over; weak keys let finished activities drop
     * out.
     */
    private static final WeakHashMap<Activity, Boolean> armed = new WeakHashMap<>();

    public static boolean key(Activity activity, KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP) {
            return false;
        }
        // A release is consumed only when its press was marked, and removing the mark ends that
        // gesture.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return armed.remove(activity) != null;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (event.getRepeatCount() != 0) {
            return armed.containsKey(activity);
        }
        // Clears a mark left by a press whose release never arrived, so each fresh press starts
        // unmarked.
        armed.remove(activity);

        Mini101.Session session = Mini101.session;
        if (session != null && session.activity == activity && session.flow.full) {
            return false;
        }
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            View search = activity.findViewById(R.id.grouch_ch_search_v);
            if (search != null && search.isShown() && TopNav43.inside(focused, search)) {
                View home = activity.findViewById(R.id.rb_home);
                if (home != null && home.isShown()) {
                    // The token is taken before focus moves, from the field the keyboard was
                    // serving.
                    IBinder token = focused.getWindowToken();
                    if (home.requestFocus()) {
                        armed.put(activity, Boolean.TRUE);
                        Object service = activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (service instanceof InputMethodManager) {
                            ((InputMethodManager) service).hideSoftInputFromWindow(token, 0);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
