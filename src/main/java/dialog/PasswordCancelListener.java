package dialog;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel of the password change: closes the dialog and changes nothing.
 */
public class PasswordCancelListener implements View.OnClickListener {
    final Dialog dialog;

    public PasswordCancelListener(PasswordDialog.Builder builder, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
