/*
 * Confirmed removal of one title from the continue-watching store, deleting its e_-prefixed entry.
 */
package ott.vlc;

import android.content.DialogInterface;

class HistoryRemoveListener implements DialogInterface.OnClickListener {
    final SupportActivity activity;

    private final Progress progress;

    HistoryRemoveListener(SupportActivity activity, Progress progress) {
        this.activity = activity;

        this.progress = progress;
    }

    @Override
    public void onClick(DialogInterface dialog, int result) {
        // apply persists the removal in the background, while the status line is updated at once.
        activity.getSharedPreferences("ott_continue_v1", activity.MODE_PRIVATE).edit().remove("e_" + progress.key).apply();
                                        activity.state.setText("Título eliminado del historial.");
    }
}
