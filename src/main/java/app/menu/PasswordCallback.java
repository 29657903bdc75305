package app.menu;

import android.widget.Toast;

import org.welbenix.android.Spark;

import util.Prefs;

/**
 * The parental password behind the settings page's change dialog, kept in the host prefs under
 * SP_PARENTAL_PASSWORD; while none has been set it is empty.
 */
public class PasswordCallback {
    public static final String KEY = "SP_PARENTAL_PASSWORD";

    final SettingsFragment fragment;

    public PasswordCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public boolean matches(String password) {
        return Prefs.getString(KEY, "").equals(password);
    }

    /** Stores the new password and gives focus back to the row that opened the dialog. */
    public void changed(String password) {
        Prefs.putString(KEY, password);
        Spark.showToastText("Contraseña parental cambiada", Toast.LENGTH_SHORT);
        if (fragment.changeLockBg != null) fragment.changeLockBg.requestFocus();
    }
}
