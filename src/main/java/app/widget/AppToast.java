package app.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds a toast made for the app; callers show it through {@link #toast}.
 */
public class AppToast {
    public Toast toast;

    public static AppToast makeText(Context context, CharSequence text, int duration) {
        AppToast appToast = new AppToast();
        appToast.toast = Toast.makeText(context, text, duration);
        return appToast;
    }
}
