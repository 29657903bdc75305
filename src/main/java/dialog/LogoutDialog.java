/*
 * Builds the logout confirmation as a plain AlertDialog. Callers fill the Builder's public fields,
 * and build() copies the message, the two labels and their listeners into a new dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The logout confirmation: a message with a positive and a negative button.
 */
public class LogoutDialog extends AlertDialog {

    public LogoutDialog(Context context) {
        super(context);
    }

    public static class Builder {
        public Context context;
        public String message;
        public String positiveText;
        public String negativeText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Reads the fields only at this call, so changing them afterwards leaves a built dialog as
         * it was.
         */
        public LogoutDialog build() {
            LogoutDialog dialog = new LogoutDialog(context);
            dialog.setMessage(message);
            dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            return dialog;
        }
    }
}
