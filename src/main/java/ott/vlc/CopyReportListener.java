/*
 * Dialog button handler that copies a report string to the clipboard through the activity, which
 * also shows a short confirmation toast.
 */
package ott.vlc;

import android.content.DialogInterface;

class CopyReportListener implements DialogInterface.OnClickListener {
    final SupportActivity activity;

    private final String report;

    CopyReportListener(SupportActivity activity, String report) {
        this.activity = activity;

        this.report = report;
    }

    @Override
    public void onClick(DialogInterface dialog, int result) {
        activity.clipboard(report);
    }
}
