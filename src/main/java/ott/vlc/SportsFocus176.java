package ott.vlc;

import android.view.View;
import android.widget.Button;

/** Focus lift for the guide's buttons. */
public final class SportsFocus176 {
    static final float LIFT = 1.05f;

    private SportsFocus176() {}

    /**
     * Keeps the button's own focus listener and grows the focused button a little. Event card
     * targets ("event:" ids) cover the whole card, which shows focus itself, so they are left
     * alone.
     */
    public static void apply(Button button, String id) {
        if (id == null || id.startsWith("event:")) return;
        final View.OnFocusChangeListener own = button.getOnFocusChangeListener();
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focused) {
                if (own != null) own.onFocusChange(view, focused);
                view.animate().cancel();
                view.animate().scaleX(focused ? LIFT : 1f).scaleY(focused ? LIFT : 1f)
                        .setDuration(focused ? 140 : 110).start();
            }
        });
    }
}
