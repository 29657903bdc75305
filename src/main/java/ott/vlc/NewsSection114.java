/*
 * Dialog subclass that never opens a window: show places the content in a frame inside the
 * activity's content view, and dismiss removes it and calls the stored dismiss listener. While it
 * is visible, every global layout repositions the frame so it starts just below the R.id.main_rb
 * view, when that view is shown, and fills the remaining height. cancel only dismisses.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.mdprime.ottgold.R;

public final class NewsSection114 extends Dialog
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final Activity a;
    FrameLayout host;
    FrameLayout frame;
    View content;
    OnDismissListener dismissed;
    boolean visible;

    public NewsSection114(Activity a) {
        super(a);
        this.a = a;
    }

    /**
     * Content is only stored here and attached when show runs; show does nothing without it.
     */
    @Override public void setContentView(View view) { content = view; }

    @Override public void setOnDismissListener(OnDismissListener listener) {
        dismissed = listener;
    }

    @Override public boolean isShowing() { return visible; }

    @Override public void show() {
        if (visible || a.isFinishing() || content == null) return;
        host = (FrameLayout) a.findViewById(android.R.id.content);
        frame = new FrameLayout(a);
        frame.setFocusable(false);
        frame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        visible = true;
        // Added one pixel tall; layout then sets the real top margin and height.
        host.addView(frame, new FrameLayout.LayoutParams(-1, 1));
        host.getViewTreeObserver().addOnGlobalLayoutListener(this);
        layout();
    }

    @Override public void dismiss() {
        if (!visible) return;
        visible = false;
        if (host.getViewTreeObserver().isAlive()) {
            host.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        host.removeView(frame);
        frame.removeAllViews();
        if (dismissed != null) dismissed.onDismiss(this);
    }

    @Override public void cancel() { dismiss(); }

    @Override public void onGlobalLayout() { layout(); }

    /**
     * Example: an anchor whose top is at 100 on screen and which is 60 tall, with the host at 0,
     * gives top 164, and a host 1080 tall gives height 916. The early return matters because
     * setLayoutParams requests another layout, which calls this again.
     */
    void layout() {
        if (!visible) return;
        View calendar = a.findViewById(R.id.main_rb);
        int top = 0;
        if (calendar != null && calendar.isShown()) {
            int anchor[] = new int[2];
            int root[] = new int[2];
            calendar.getLocationOnScreen(anchor);
            host.getLocationOnScreen(root);
            top = Math.max(0,
                    anchor[1] + calendar.getHeight() - root[1] + 4);
        }
        int height = Math.max(1, host.getHeight() - top);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) frame.getLayoutParams();
        if (params.topMargin == top && params.height == height) return;
        params.topMargin = top;
        params.height = height;
        params.gravity = Gravity.TOP;
        frame.setLayoutParams(params);
    }
}
