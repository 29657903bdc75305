package ott.vlc;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

/**
 * Screen mode of the full-screen VLC player: keeps the status and navigation bars hidden and lets
 * the user choose how the video fills its frame. The fit maths are VideoSize's.
 */
public final class ScreenMode {
    static final String[] MODES = {"Ajustar · imagen completa", "Rellenar · recorta los bordes",
            "Estirar · ocupa todo el marco", "16:9", "4:3"};
    /**
     * One state per player; weak keys let a finished player go. A player with no state fits.
     */
    static final WeakHashMap<Activity, State> states = new WeakHashMap<Activity, State>();

    static final class State {
        int mode;
        Panels panel;
    }

    /**
     * Adds the "Pantalla" button to the given row of the player's controls.
     */
    public static void install(final PlayerActivity player, LinearLayout row) {
        row.addView(player.button("Pantalla", new Runnable() {
            @Override public void run() { choose(player); }
        }));
        hide(player);
    }

    /**
     * Lists the modes with the current one focused. Auto-hide stops while the list is open; a
     * pick applies at once through VideoOutput.fullSize.
     */
    static void choose(final PlayerActivity player) {
        if (player.closing) return;
        player.handler.removeCallbacks(player.hide);
        State known = states.get(player);
        if (known == null) states.put(player, known = new State());
        final State state = known;
        final Panels panel = new Panels(player, "Pantalla", "Elige cómo ocupa el vídeo la pantalla");
        Button current = null;
        for (int i = 0; i < MODES.length; i++) {
            final int mode = i;
            Button item = panel.add(MODES[i], new Runnable() {
                @Override public void run() {
                    state.mode = mode;
                    panel.dialog.dismiss();
                    VideoOutput.fullSize(player);
                    player.show();
                }
            });
            if (i == state.mode) current = item;
        }
        state.panel = panel;
        panel.show(current);
    }

    /**
     * Sticky immersive mode: the bars stay hidden and a swipe only shows them for a moment. Run
     * again whenever the player resumes or gets its window focus back.
     */
    public static void hide(Activity player) {
        player.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void destroy(Activity player) {
        State state = states.remove(player);
        if (state != null && state.panel != null) state.panel.dialog.dismiss();
    }

    /**
     * Video rectangle for the mode of the player that owns frame: 0 fits with the sample aspect
     * ratio, 1 covers the frame at that ratio (edges cropped), 2 stretches to the frame, 3 and 4
     * fit a fixed 16:9 or 4:3. For example, 4:3 video in a 1920x1080 frame fits as 1440x1080 and
     * covers as 1920x1440.
     */
    static int[] sizes(View frame, int frameW, int frameH, int videoW, int videoH, int sarNum, int sarDen) {
        State state = states.get(frame.getContext());
        int mode = state == null ? 0 : state.mode;
        if (mode == 2) return new int[] {Math.max(1, frameW), Math.max(1, frameH)};
        if (mode == 3) return VideoSize.fit(frameW, frameH, 16, 9, 0, 0);
        if (mode == 4) return VideoSize.fit(frameW, frameH, 4, 3, 0, 0);
        int[] fit = VideoSize.fit(frameW, frameH, videoW, videoH, sarNum, sarDen);
        if (mode != 1) return fit;
        // The fitted rectangle touches one side; scaling it to the other side covers the frame.
        double scale = Math.max(frameW / (double) fit[0], frameH / (double) fit[1]);
        return new int[] {(int) Math.round(fit[0] * scale), (int) Math.round(fit[1] * scale)};
    }
}
