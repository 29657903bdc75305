/*
 * Removes the confirmed favorite by position from the shared list and saves the remaining list
 * through saveFavorites.
 */
package ott.vlc;

import android.content.DialogInterface;

import java.util.ArrayList;

class FavoriteRemoveListener implements DialogInterface.OnClickListener {
    final SupportActivity activity;

    private final ArrayList ids;

    private final int index;

    private final String orderKey;

    FavoriteRemoveListener(SupportActivity activity, ArrayList ids, int index, String orderKey) {
        this.activity = activity;

        this.ids = ids;

        this.index = index;

        this.orderKey = orderKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int result) {
        // index is an int, so remove drops the element at that position, not an element equal to
        // it.
        ids.remove(index); activity.saveFavorites(ids, orderKey);
    }
}
