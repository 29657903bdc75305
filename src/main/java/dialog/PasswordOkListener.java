package dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import ott.vlc.Language;

/**
 * OK of the password change: the current password must match and the new one must not be blank
 * and must have at least 4 characters, the same rule as the login password. A refusal is shown in
 * the error line and the dialog stays open; a change goes to the callback and closes the dialog.
 */
public class PasswordOkListener implements View.OnClickListener {
    static final int MIN_LENGTH = 4;

    final PasswordDialog.Builder builder;
    final TextView errorView;
    final Dialog dialog;

    public PasswordOkListener(PasswordDialog.Builder builder, TextView errorView, Dialog dialog) {
        this.builder = builder;
        this.errorView = errorView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String old = builder.oldPasswordInput.getText().toString().trim();
        String password = builder.newPasswordInput.getText().toString().trim();
        if (!builder.callback.matches(old)) {
            Language.set(errorView, builder.context.getString(R.string.password_err));
            builder.oldPasswordInput.requestFocus();
        } else if (password.isEmpty()) {
            Language.set(errorView, builder.context.getString(R.string.password_cannot_blank));
            builder.newPasswordInput.requestFocus();
        } else if (password.length() < MIN_LENGTH) {
            Language.set(errorView, String.format(builder.context.getString(R.string.password_too_short), MIN_LENGTH));
            builder.newPasswordInput.requestFocus();
        } else {
            builder.callback.changed(password);
            dialog.dismiss();
        }
    }
}
