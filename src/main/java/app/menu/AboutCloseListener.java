package app.menu;

import android.content.DialogInterface;

/**
 * Close of the "about" dialog: dismisses it and gives focus back to the settings row.
 */
public class AboutCloseListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    public AboutCloseListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (fragment.aboutUsBg != null) fragment.aboutUsBg.requestFocus();
    }
}
