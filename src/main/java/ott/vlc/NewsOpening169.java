/*
 * Shows a modal loading card with a cancel button while a page is starting, and ties it to that
 * one start attempt. The State is kept as a tag on page.body under KEY so finish and abandon can
 * find it, and it copies page.openTicket when created. Every 250 ms run checks that the page is
 * still current, the ticket unchanged and starting still set, and closes the card once the attempt
 * has ended. Cancelling through the button, Back or an unexpected dismissal increments the ticket
 * and clears starting.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class NewsOpening169 {
    /**
     * Tag key under which the active State is kept on page.body.
     */
    static final int KEY = 2131718505;
    static final int BG = -15657962;
    static final int WHITE = -724243;
    static final int GOLD = -1589911;

    public static void start(News112.Page page) {
        // Closes any earlier card first, so a new start replaces it rather than stacking a second
        // one.
        finish(page);
        if (!page.current() || !page.starting) {
            return;
        }
        State state = new State(page);
        page.body.setTag(KEY, state);
        // If building or showing the dialog throws, the state is closed, which clears the tag and
        // removes any posted check.
        try {
            state.show();
        } catch (RuntimeException ignored) {
            state.close();
        }
    }

    public static void finish(News112.Page page) {
        Object value = page.body.getTag(KEY);
        if (value instanceof State) {
            ((State) value).close();
        }
    }

    /**
     * Ends the attempt the way a dismissal does: if this state still owns it, the ticket moves on
     * and starting clears, but no cancellation message is shown.
     */
    public static void abandon(News112.Page page) {
        Object value = page.body.getTag(KEY);
        if (value instanceof State) {
            ((State) value).cancel(false);
        }
    }

    static final class State implements Runnable {
        final News112.Page page;
        /**
         * openTicket value at creation; once the page's value differs, this card no longer belongs
         * to the current attempt.
         */
        final int ticket;
        final Dialog dialog;
        final float scale;
        boolean closed;

        State(News112.Page page) {
            this.page = page;
            ticket = page.openTicket;
            dialog = new Dialog(page.activity);
            // Scale relative to a 1920-pixel-wide screen, never below 0.25; e.g. 1280 pixels gives
            // 0.667, so px(48) is 32.
            scale = Math.max(.25F, page.activity.getResources()
                    .getDisplayMetrics().widthPixels / 1920F);
        }

        /**
         * Rounded scaled size, at least 1 pixel so strokes and padding never vanish.
         */
        int px(float dp) {
            return Math.max(1, Math.round(dp * scale));
        }

        TextView text(String message, int textDp, int color) {
            TextView view = new TextView(page.activity);
            view.setText(message);
            view.setTextColor(color);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(textDp));
            view.setGravity(Gravity.CENTER);
            return view;
        }

        void show() {
            dialog.setOwnerActivity(page.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Cancelable, so Back reaches the cancel listener below; outside touches are ignored.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            Activity activity = page.activity;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(px(48), px(36), px(48), px(30));
            GradientDrawable card = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{-14343394, BG});
            card.setCornerRadius(px(24));
            card.setStroke(px(1), -9084098);
            content.setBackground(card);

            Activity ringPage = page.activity;
            LoadingRing176 ring = new LoadingRing176(ringPage);
            content.addView(ring, new LinearLayout.LayoutParams(
                    px(64), px(64)));

            TextView title = text("Cargando contenido", 31, WHITE);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding(0, px(22), 0, px(8));
            content.addView(title);

            content.addView(text("Espere un momento.", 25, -2829100));

            Activity buttonPage = page.activity;
            Button cancel = new Button(buttonPage);
            cancel.setText("Cancelar");
            cancel.setAllCaps(false);
            cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(23));
            // Pressed and focused states draw dark text on the gold background and any other state
            // draws white text on the dark one; the empty state set comes last because the first
            // matching entry wins.
            ColorStateList textColor = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_focused},
                            new int[0]
                    },
                    new int[]{BG, BG, WHITE});
            cancel.setTextColor(textColor);
            cancel.setPadding(px(12), 0, px(12), 0);
            cancel.setIncludeFontPadding(false);
            cancel.setGravity(Gravity.CENTER);
            cancel.setMinWidth(0);
            cancel.setMinimumWidth(0);
            if (Build.VERSION.SDK_INT >= 21) {
                cancel.setBackgroundTintList(null);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                cancel.setDefaultFocusHighlightEnabled(false);
            }
            cancel.setMinHeight(0);
            cancel.setMinimumHeight(0);
            cancel.setFocusable(true);
            cancel.setFocusableInTouchMode(true);
            StateListDrawable buttonBackground = new StateListDrawable();
            GradientDrawable focused = new GradientDrawable();
            focused.setColor(GOLD);
            focused.setCornerRadius(px(12));
            focused.setStroke(px(3), GOLD);
            GradientDrawable normal = new GradientDrawable();
            normal.setColor(-15000548);
            normal.setCornerRadius(px(12));
            normal.setStroke(px(1), -8949400);
            // As with the text colours, pressed and focused share the gold shape, and the empty
            // set, added last, is the default.
            buttonBackground.addState(new int[]{android.R.attr.state_pressed},
                    focused);
            buttonBackground.addState(new int[]{android.R.attr.state_focused},
                    focused);
            buttonBackground.addState(new int[0], normal);
            cancel.setBackground(buttonBackground);

            LinearLayout.LayoutParams buttonParams =
                    new LinearLayout.LayoutParams(px(230), px(48));
            buttonParams.topMargin = px(26);
            content.addView(cancel, buttonParams);
            // The button cancels rather than dismisses, so it goes through the cancel listener and
            // the status message is set.
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.cancel();
                }
            });

            dialog.setContentView(content);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface cancelled) {
                    cancel(true);
                }
            });
            // A dismissal that close did not start still ends the attempt, without the message;
            // close sets closed before dismissing, so its own dismissal does not re-enter.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dismissed) {
                    if (!closed) {
                        cancel(false);
                    }
                }
            });
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                // Width is the smaller of 780 scaled pixels and 90% of the screen; e.g. 1920
                // pixels gives min(780, 1728) = 780.
                window.setLayout(Math.min(px(780),
                        Math.round(page.activity.getResources().getDisplayMetrics().widthPixels
                                * .90F)), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = .60F;
                window.setAttributes(attributes);
            }
            // Focus starts on the button, so the centre key cancels without moving first.
            cancel.requestFocus();
            // Starts the 250 ms check loop in run.
            page.body.postDelayed(this, 250L);
        }

        /**
         * The page is changed only while this state's ticket is still current and starting is set;
         * otherwise only the card closes. wasCancelled is true only from the cancel listener, and
         * only then is the status text changed.
         */
        void cancel(boolean wasCancelled) {
            if (closed) {
                return;
            }
            if (page.openTicket == ticket && page.starting) {
                page.openTicket++;
                page.starting = false;
                if (wasCancelled && page.current()) {
                    page.status.setText("Carga cancelada. Puedes elegir otro título.");
                }
            }
            close();
        }

        /**
         * Idempotent; the tag is cleared only if it still points at this state, so a newer State
         * stored there is kept.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            page.body.removeCallbacks(this);
            if (page.body.getTag(KEY) == this) {
                page.body.setTag(KEY, null);
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public void run() {
            if (closed) {
                return;
            }
            // A page that is no longer current or a finishing activity ends the attempt; a changed
            // ticket or cleared starting means the attempt already ended elsewhere, so only the
            // card closes.
            if (!page.current() || page.activity.isFinishing()) {
                cancel(false);
                return;
            }
            if (page.openTicket != ticket || !page.starting) {
                close();
                return;
            }
            page.body.postDelayed(this, 250L);
        }
    }
}
