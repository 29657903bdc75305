/*
 * UI-thread failure step for reading a backup file: clears busy, zeroes the stored password, and
 * reports the failure only while the activity is alive.
 */
package ott.vlc;

class ReadFailedRunnable implements Runnable {
    final SupportActivity activity;

    ReadFailedRunnable(SupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.busy = false; activity.wipePassword(); if (!activity.isFinishing()) activity.state.setText("No se pudo leer la copia.");
    }
}
