/*
 * UI-thread completion step for a background task: clears the activity's busy flag and shows the
 * result message unless the activity is finishing.
 */
package ott.vlc;

class JobResultRunnable implements Runnable {
    final SupportActivity activity;

    private final String msg;

    JobResultRunnable(SupportActivity activity, String msg) {
        this.activity = activity;

        this.msg = msg;
    }

    @Override
    public void run() {
        activity.busy = false; if (!activity.isFinishing()) activity.state.setText(msg);
    }
}
