/*
 * Builds a dialog whose whole view is made in code rather than from a layout. Callers assign the
 * Builder's public fields, call build() once they are all set, and may then focus closeButton.
 * build() stacks the optional icon, the title, the message and the close button in one vertical
 * layout and returns the dialog unshown.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mdprime.ottgold.R;

/**
 * The "about" dialog: icon, title, message and one close button, built in code in the style of
 * the app's other dialogs.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        public Context context;
        public String title;
        public String message;
        public int iconRes;
        public String closeText;
        public DialogInterface.OnClickListener closeListener;
        /** Set by build(), so the caller can focus it once the dialog shows. */
        public Button closeButton;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Resolves the string resource at once through the context given to the constructor; the
         * other fields are assigned directly.
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public AboutDialog build() {
            final AboutDialog dialog = new AboutDialog(context, R.style.Dialog);
            // 24 dp in pixels: at density 2.0 this is 48 px. The same value pads the layout, its
            // half spaces the message, and five times it sets the button's minimum width.
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setBackgroundColor(context.getResources().getColor(R.color.background));
            layout.setPadding(padding, padding, padding, padding);
            // An iconRes of 0 means no icon, so the title becomes the first view.
            if (iconRes != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(iconRes);
                layout.addView(icon);
            }
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(context.getResources().getColor(R.color.white));
            titleView.setTextSize(20);
            titleView.setGravity(Gravity.CENTER);
            layout.addView(titleView);
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextColor(context.getResources().getColor(R.color.white));
            messageView.setTextSize(16);
            messageView.setPadding(0, padding / 2, 0, padding / 2);
            layout.addView(messageView);
            // Each build() call replaces this field, so after several builds it holds only the
            // latest dialog's button.
            closeButton = new Button(context);
            closeButton.setText(closeText);
            closeButton.setTextColor(context.getResources().getColor(R.color.white));
            closeButton.setAllCaps(false);
            closeButton.setBackgroundResource(R.drawable.focus_bg);
            closeButton.setMinWidth(5 * padding);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A listener takes over closing: it receives BUTTON_POSITIVE, and the dialog
                    // is not dismissed here.
                    if (closeListener != null) closeListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    else dialog.dismiss();
                }
            });
            layout.addView(closeButton);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
