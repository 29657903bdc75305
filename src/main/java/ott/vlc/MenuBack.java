/*
 * Handles the Back key on a screen that shows a content pager beside a sidebar rail, in two steps
 * per press. On the first key down it records which area held focus for that activity; on key up
 * it acts on that record: from a text field it finishes input and moves to the sidebar only if no
 * view keeps focus, from content it moves focus to the sidebar, and from the sidebar it opens an
 * exit confirmation. Per-activity state lives in two weak-keyed maps, and destroy must run when an
 * activity goes away to drop both entries and dismiss an open dialog.
 */
package ott.vlc;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.mdprime.ottgold.R;

import java.util.Locale;
import java.util.WeakHashMap;

public final class MenuBack {
    /**
     * Holds at most one confirmation panel per activity, so repeated Back presses on the sidebar
     * reuse the showing dialog instead of stacking new ones.
     */
    static final WeakHashMap<Activity,Panels> dialogs = new WeakHashMap<Activity,Panels>();
    // Back-press mode recorded on key down: 1 = text field focused, 2 = content focused, 3 = sidebar focused
    static final WeakHashMap<Activity,Integer> armed = new WeakHashMap<Activity,Integer>();
    /**
     * Walks up the parent chain from v; returns true when v is root itself, and false for a null v
     * or a view detached from root.
     */
    static boolean inside(View v, View root) {
        while (v != null) {
            if (v == root) return true;
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return false;
    }
    static View sidebar(Activity activity) { return activity.findViewById(R.id.main_rb); }
    /**
     * isShown is true only when the view and all its ancestors are visible, so a hidden pager or
     * rail makes the whole handler step aside.
     */
    static boolean showing(Activity activity) {
        View content = activity.findViewById(R.id.main_vp), rail = sidebar(activity);
        return content != null && content.isShown() && rail != null && rail.isShown();
    }
    /**
     * Returns false only for other keys, or when the screen is not showing and no press is armed,
     * letting default Back handling run; every other Back event is consumed.
     */
    public static boolean key(final Activity activity, KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        Integer mode = armed.get(activity);
        // Checking mode too means a key up whose down was armed is still consumed even if the
        // sidebar hid between down and up.
        if (!showing(activity) && mode == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Holding Back sends repeats; only the first down records the mode, so the area
            // focused at the start of the press decides the action.
            if (event.getRepeatCount() == 0) {
                View focus = activity.getCurrentFocus();
                armed.put(activity, focus instanceof EditText ? 1 :
                    inside(focus, sidebar(activity)) ? 3 : 2);
            }
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        // The arm is cleared before acting so each press acts once; an up with no recorded down,
        // or a canceled one, does nothing.
        armed.remove(activity);
        if (mode == null || event.isCanceled() || !showing(activity) || activity.isFinishing())
            return true;
        if (mode == 1) {
            BrowseState.finishInput(activity, event);
            Bridge.quietInput(activity, false);
            // If focus landed somewhere after finishing input, it is kept; only when no view holds
            // focus does focus fall back to the sidebar.
            if (activity.getCurrentFocus() != null) return true;
            focusSidebar(activity);
        } else if (mode == 2) {
            focusSidebar(activity);
        } else {
            confirm(activity);
        }
        return true;
    }
    /**
     * Tries TopNav43.focusSelected first; otherwise focuses the first checked, visible and enabled
     * RadioButton among the rail's direct children, and finally the home button if it is shown.
     */
    static void focusSidebar(final Activity activity) {
        if (TopNav43.focusSelected(activity)) return;
        Bridge.quietInput(activity, false);
        View bar = sidebar(activity);
        if (bar instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) bar;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                if (child instanceof RadioButton && ((RadioButton) child).isChecked() &&
                    child.isShown() && child.isEnabled()) {
                    child.requestFocus();
                    return;
                }
            }
        }
        View home = activity.findViewById(R.id.rb_home);
        if (home != null && home.isShown()) home.requestFocus();
    }
    /**
     * Chooses by the default locale's language: "pt" gives pt, "en" gives en, and any other
     * language, such as "fr", gives the Spanish text.
     */
    static String words(String es,String pt,String en) {
        String locale = Locale.getDefault().getLanguage();
        return "pt".equals(locale) ? pt : "en".equals(locale) ? en : es;
    }
    static void confirm(final Activity activity) {
        Panels existing = dialogs.get(activity);
        if (existing != null && existing.dialog.isShowing()) return;
        final Panels panel = new Panels(activity, words("Salir de OTT","Sair do OTT","Exit OTT"),
            words("¿Quieres cerrar la aplicación? La reproducción se detendrá.","Deseja fechar o aplicativo? A reprodução será interrompida.","Close the app? Playback will stop."));
        dialogs.put(activity,panel);
        Button cancel = panel.add(words("Seguir en la aplicación","Continuar no aplicativo","Stay in the app"), new Runnable() {
            public void run() { panel.dialog.dismiss(); focusSidebar(activity); }
        });
        panel.add(words("Salir","Sair","Exit"), new Runnable() {
            // finishAffinity finishes this activity and those below it in the same task that share
            // its affinity.
            public void run() { panel.dialog.dismiss(); LiveBrowse.close(true); activity.finishAffinity(); }
        });
        panel.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Runs for either button and any other dismissal, clearing both entries so the next
            // Back press starts fresh.
            public void onDismiss(DialogInterface box) { dialogs.remove(activity); armed.remove(activity); }
        });
        panel.show(cancel);
    }
    public static void destroy(Activity activity) {
        armed.remove(activity);
        Panels panel = dialogs.remove(activity);
        if (panel != null && panel.dialog.isShowing()) panel.dialog.dismiss();
    }
}
