/*
 * Handles the action menu for one favorite: choice 0 moves it up, 1 moves it down, and 2 asks for
 * confirmation before handing removal to FavoriteRemoveListener. ids is the caller's list, changed
 * in place and then saved through saveFavorites under the given order key.
 */
package ott.vlc;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;

class FavoriteActionListener implements DialogInterface.OnClickListener {
    final SupportActivity activity;

    private final int index;

    private final ArrayList ids;

    private final String orderKey;

    FavoriteActionListener(SupportActivity activity, int index, ArrayList ids, String orderKey) {
        this.activity = activity;

        this.index = index;

        this.ids = ids;

        this.orderKey = orderKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int choice) {
        if (choice == 2) {
                                new AlertDialog.Builder(activity).setTitle("Eliminar favorito")
                                    .setMessage("¿Quitar este canal de favoritos?").setNegativeButton("Cancelar", null)
                                    .setPositiveButton("Eliminar", new FavoriteRemoveListener(activity, ids, index, orderKey)).show();
                                return;
                            }
                            // Moving the first item up or the last item down gives an index
                            // outside the list and is ignored; for example, index 0 with Subir
                            // gives -1.
                            int other = index + (choice == 0 ? -1 : 1);
                            if (other < 0 || other >= ids.size()) return;
                            Collections.swap(ids, index, other);
                            activity.saveFavorites(ids, orderKey);
    }
}
