/*
 * Offers a report through the system share chooser as plain text; if no activity can receive it,
 * the report is copied to the clipboard instead.
 */
package ott.vlc;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class ShareReportListener implements DialogInterface.OnClickListener {
    final SupportActivity activity;

    private final String report;

    ShareReportListener(SupportActivity activity, String report) {
        this.activity = activity;

        this.report = report;
    }

    @Override
    public void onClick(DialogInterface dialog, int result) {
        try {
                    // createChooser wraps the send intent, so the user picks a target each time.
                    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, report), "Compartir informe"));
                } catch (ActivityNotFoundException missing) { activity.clipboard(report); }
    }
}
