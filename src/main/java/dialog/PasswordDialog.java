package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import app.menu.PasswordCallback;

/**
 * The parental password change dialog. The settings page fills it with dialog_new_pwd_layout and
 * wires its buttons to PasswordOkListener and PasswordCancelListener over the builder's inputs.
 */
public class PasswordDialog extends Dialog {

    public PasswordDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        public Context context;
        public PasswordCallback callback;
        public EditText oldPasswordInput;
        public EditText newPasswordInput;

        public Builder(Context context) {
            this.context = context;
        }
    }
}
