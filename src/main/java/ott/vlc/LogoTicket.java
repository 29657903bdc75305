/*
 * Stores a fresh object under one view tag, and compares by identity so a later callback can tell
 * whether a newer assign replaced it.
 */
package ott.vlc;

import android.view.View;

import com.mdprime.ottgold.R;

final class LogoTicket {
    static final int KEY = R.id.ott72_logo_request;

    static Object assign(View target) {
        Object ticket = new Object();
        target.setTag(KEY, ticket);
        return ticket;
    }

    static boolean matches(View target, Object ticket) {
        return target != null && target.getTag(KEY) == ticket;
    }
}
