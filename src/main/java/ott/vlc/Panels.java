/*
 * Builds a dimmed dialog with a rounded, bordered panel inside a ScrollView. The panel holds a
 * bold heading, a status line, and the buttons that add appends. The constructor lays out the
 * panel. add creates each button, runs its Runnable on click, and calls paint on every focus
 * change. show opens the dialog, sizes its window and sets focus. Text sizes and button height
 * scale with ScreenTune.dialogScale(). Call show after all buttons are added, because it measures
 * body to cap the window height.
 */
package ott.vlc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dialog chrome with a title, a status line and a column of focusable choice buttons.
 * Button height follows ScreenTune's dialog scale.
 */
final class Panels {
    final Dialog dialog;
    final LinearLayout body;
    final TextView status;
    /**
     * Every button created by add, in the order added.
     */
    final ArrayList<Button> choices = new ArrayList<Button>();
    final Context context;

    Panels(Context c, String title, String subtitle) {
        context = c;
        dialog = new Dialog(c, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scroller = new ScrollView(c);
        scroller.setFillViewport(false);
        body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff191919);
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), 0xff9a7b4f);
        // body draws the visible rounded frame, because show makes the window's own background
        // transparent.
        body.setBackgroundDrawable(background);
        scroller.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroller);

        TextView heading = new TextView(c);
        Language.set(heading, title);
        heading.setTextColor(0xffe7dfd0);
        heading.setTextSize(21f * ScreenTune.dialogScale());
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        heading.setPadding(0, 0, 0, dp(8));
        body.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        status = new TextView(c);
        Language.set(status, subtitle);
        status.setTextColor(0xffe7dfd0);
        status.setTextSize(14f * ScreenTune.dialogScale());
        status.setPadding(0, 0, 0, dp(12));
        body.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    int dp(int value) {
        // The cast truncates. At density 2.75, dp(1) is 2 and dp(18) is 49.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    Button add(String label, Runnable action) {
        final Button button = new Button(context);
        Language.set(button, label);
        button.setAllCaps(false);
        button.setTextColor(0xffe7dfd0);
        button.setTextSize(17f * ScreenTune.dialogScale());
        button.setGravity(Gravity.CENTER);
        // Both minimums are zeroed so the fixed height from the layout params, not a theme
        // minimum, sets the button height.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // Labels may wrap onto a second line.
        button.setMaxLines(2);
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        button.setFocusable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                action.run();
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focused) {
                // Swaps between the focused and unfocused backgrounds so remote or keyboard focus
                // is visible.
                paint(button, focused);
            }
        });
        // The listener fires only on focus changes, so the unfocused look is applied here first.
        paint(button, false);
        // The height is 52dp times the dialog scale, never below 52dp. A scale of 1.3 gives
        // ceil(67.6), so 68dp. A scale of 0.8 stays at 52dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp((int) Math.ceil(Math.max(1.0F, ScreenTune.dialogScale()) * 52.0F)));
        params.topMargin = dp(8);
        body.addView(button, params);
        choices.add(button);
        return button;
    }

    void paint(Button button, boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(focused ? 0xff413526 : 0xff2e271e);
        background.setCornerRadius(dp(10));
        background.setStroke(dp(focused ? 2 : 1), focused ? 0xffe7bd69 : 0xff453828);
        button.setBackgroundDrawable(background);
    }

    void show(Button focus) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Clears the window background so only body's rounded drawable shows.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.70f;
            // The width is the screen width minus 48dp, clamped to 200–520dp. For example, a
            // 360dp-wide screen gives 312dp.
            attrs.width = Math.min(dp(520), Math.max(dp(200),
                    context.getResources().getDisplayMetrics().widthPixels - dp(48)));
            attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attrs);
            int maxHeight = context.getResources().getDisplayMetrics().heightPixels - dp(40);
            // Measures body at the chosen width with no height limit to get its full content
            // height.
            body.measure(View.MeasureSpec.makeMeasureSpec(attrs.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // If the content is taller than the screen minus 40dp, the window height is fixed so
            // the ScrollView scrolls instead of overflowing.
            if (body.getMeasuredHeight() > maxHeight) {
                window.setLayout(attrs.width, maxHeight);
            }
        }
        // Focus is requested after show, once the views are attached; a null argument keeps the
        // default focus.
        if (focus != null) focus.requestFocus();
    }
}
