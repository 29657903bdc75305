/*
 * Builds the prompt entirely in code: Builder.create lays out a vertical column of title, masked
 * password field, error line and a right-aligned Cancel/OK row inside a Dialogs window, and wires
 * OK to compare the typed text with the stored password. The caller sets positiveListener on the
 * Builder and then shows the dialog that create returns. OK reads the field when it is pressed, so
 * a value set after create still takes effect.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import app.menu.PasswordCallback;
import ott.vlc.Language;
import util.Prefs;

/**
 * The parental prompt of restricted live groups and channels: it asks for the parental password
 * (the one the settings page changes, PasswordCallback.KEY in the host prefs). The right password
 * closes it and runs the positive listener; a wrong one shows the error line and it stays open.
 * Cancel and Back close it without unlocking.
 */
public class Dialogs extends Dialog {

    /**
     * theme is the style resource applied to the dialog window; Builder passes R.style.Dialog.
     */
    public Dialogs(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each create call builds a new dialog from this builder's context; positiveListener may stay
     * null, and then a correct password only closes the prompt.
     */
    public static class Builder {
        public Context context;
        public DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Dialogs create() {
            final Dialogs dialog = new Dialogs(context, R.style.Dialog);
            // Every size in the layout derives from 24 dp in pixels. At density 2.0 this gives 48
            // px padding, a 816 px minimum width (17 times), 240 px minimum button width (5 times)
            // and 24 px gaps (half).
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(context.getResources().getColor(R.color.background));
            layout.setPadding(padding, padding, padding, padding);
            layout.setMinimumWidth(padding * 17);
            TextView title = new TextView(context);
            Language.set(title, "Contraseña parental");
            title.setTextColor(context.getResources().getColor(R.color.white));
            title.setTextSize(20);
            layout.addView(title);
            final EditText password = new EditText(context);
            password.setHint(R.string.password_hint);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setSingleLine(true);
            password.setTextColor(context.getResources().getColor(R.color.white));
            password.setHintTextColor(context.getResources().getColor(R.color.text_secondary));
            layout.addView(password);
            // The error line starts empty and only gets text after a wrong entry.
            final TextView error = new TextView(context);
            error.setTextColor(context.getResources().getColor(R.color.error));
            layout.addView(error);
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.RIGHT);
            buttons.setPadding(0, padding / 2, 0, 0);
            Button cancel = button(context.getString(R.string.cancel), padding);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel() rather than dismiss(), so positiveListener is not run and any
                    // cancel listener on the dialog is.
                    dialog.cancel();
                }
            });
            buttons.addView(cancel);
            Button ok = button(context.getString(R.string.ok), padding);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored password is read on each press with "" as default, and only the
                    // typed text is trimmed. With no password set, an empty or all-space entry
                    // therefore matches.
                    if (!Prefs.getString(PasswordCallback.KEY, "").equals(password.getText().toString().trim())) {
                        Language.set(error, context.getString(R.string.password_err));
                        password.requestFocus();
                        // On a mismatch the dialog stays open with the typed text kept and the
                        // focus back in the field.
                        return;
                    }
                    // The prompt is dismissed before the listener runs, which receives this dialog
                    // and BUTTON_POSITIVE.
                    dialog.dismiss();
                    if (positiveListener != null) positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            buttons.addView(ok);
            layout.addView(buttons);
            dialog.setContentView(layout);
            password.requestFocus();
            // With the field focused, this asks for the on-screen keyboard to open when the window
            // is shown.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return dialog;
        }

        /**
         * Shared styling for both buttons; the left margin of half the padding spaces each button
         * from the view before it in the row.
         */
        Button button(String text, int padding) {
            Button button = new Button(context);
            button.setText(text);
            button.setTextColor(context.getResources().getColor(R.color.white));
            button.setAllCaps(false);
            button.setBackgroundResource(R.drawable.focus_bg);
            button.setMinWidth(5 * padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = padding / 2;
            button.setLayoutParams(params);
            return button;
        }
    }
}
