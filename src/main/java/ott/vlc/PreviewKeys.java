/*
 * Installs key listeners on a preview view. bind handles LEFT and the confirm keys; restore
 * replaces it with a listener that handles only LEFT. LEFT moves focus to the channel list;
 * confirm keys either resume live playback or go fullscreen, chosen by the live flag fixed at bind
 * time.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.mdprime.ottgold.R;

/** Confirm keys resume playback or go fullscreen; LEFT moves focus back to the channel list. */
final class PreviewKeys {
    static void bind(View view, final Activity host, final boolean live) {
        view.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View focused, int code, KeyEvent event) {
                if (left(host, code, event)) return true;
                if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
                        && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
                // DOWN is consumed too, but the action waits for a non-canceled UP, so one press
                // acts once.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (live) LiveBrowse.resume(host);
                    else BrowseState.fullscreen(host);
                }
                return true;
            }
        });
    }

    static boolean left(Activity host, int code, KeyEvent event) {
        // Both DOWN and UP of LEFT are consumed, even when the list view is absent; only DOWN
        // moves focus.
        if (code != KeyEvent.KEYCODE_DPAD_LEFT) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View list = host.findViewById(R.id.channel_listview);
            if (list != null) list.requestFocus();
        }
        return true;
    }

    static void restore(View view, final Activity host) {
        // After restore, confirm keys are no longer consumed here.
        view.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View focused, int code, KeyEvent event) {
                return left(host, code, event);
            }
        });
    }
}
