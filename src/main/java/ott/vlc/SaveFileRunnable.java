/*
 * Opens the backup save picker with request code 41, so onActivityResult writes the pending sealed
 * bytes; nothing happens once the activity is finishing.
 */
package ott.vlc;

class SaveFileRunnable implements Runnable {
    final SupportActivity activity;

    SaveFileRunnable(SupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) activity.saveFile(41, "application/octet-stream", "OTT-GOLD-copia.ottbackup");
    }
}
