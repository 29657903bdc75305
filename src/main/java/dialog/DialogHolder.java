package dialog;

import android.app.Dialog;

/**
 * The dialog a channel card opened last, so other code can find, focus or close it.
 */
public class DialogHolder {
    public static final DialogHolder holder = new DialogHolder();

    public Dialog dialog;
}
