/*
 * Passes bytes read from the chosen backup file to restoreBytes on the UI thread. busy is cleared
 * first because restoreBytes calls job, which refuses work while busy; if the activity is
 * finishing, the password is zeroed instead.
 */
package ott.vlc;

class ReadResultRunnable implements Runnable {
    final SupportActivity activity;

    private final byte[] bytes;

    ReadResultRunnable(SupportActivity activity, byte[] bytes) {
        this.activity = activity;

        this.bytes = bytes;
    }

    @Override
    public void run() {
        activity.busy = false; if (!activity.isFinishing()) activity.restoreBytes(bytes); else activity.wipePassword();
    }
}
