/*
 * Shows PopupWindow-style notices inside a Dialog owned by the foreground Activity. Lifecycle
 * callbacks, registered on the first resumed() call, keep a weak reference to the resumed Activity
 * and dismiss a visible notice whose owner leaves the foreground. create() hands out a Notice
 * whose showAtLocation() builds a non-focusable, non-touchable Dialog on the main thread, retrying
 * until an Activity window is attached. Static weak references track the notice requested last and
 * the one on screen, so a new notice replaces the old.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

public final class NoticeOverlay {

    static boolean registered;
    static WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Only one notice is on screen at a time, since each successful present() dismisses the
     * previous one.
     */
    static WeakReference<Notice> visible = new WeakReference<>(null);
    /** Notice solicitado que aún no se ha mostrado. */
    static WeakReference<Notice> pending = new WeakReference<>(null);
    static final Application.ActivityLifecycleCallbacks callbacks =
        new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            // Stopped and destroyed are handled like paused, so any of them releases the Activity
            // and its notice.
            @Override public void onActivityStopped(Activity a) { paused(a); }
            @Override public void onActivityDestroyed(Activity a) { paused(a); }
            @Override public void onActivityPaused(Activity a) { paused(a); }
            @Override public void onActivityResumed(Activity a) { resumed(a); }
        };

    /** Registra los callbacks la primera vez y marca la Activity en primer plano. */
    public static void resumed(Activity a) {
        if (!registered) {
            a.getApplication().registerActivityLifecycleCallbacks(callbacks);
            registered = true;
        }
        foreground = new WeakReference<>(a);
        Notice n = visible.get();
        // A notice owned by another Activity is dismissed; one not yet shown has a null owner and
        // is kept.
        if (n != null && n.owner != null && n.owner != a) n.dismiss();
    }

    public static void paused(Activity a) {
        if (foreground.get() == a) foreground = new WeakReference<>(null);
        Notice n = visible.get();
        if (n != null && n.owner == a) n.dismiss();
    }

    static Activity activity(Context context) {
        Context current = context;
        // Unwraps ContextWrapper layers until an Activity; a wrapper whose base is itself stops
        // the loop, and a non-Activity end gives null.
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) break;
            current = next;
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    static Activity target(View anchor) {
        Activity tracked = foreground.get();
        if (tracked != null && !tracked.isFinishing()) return tracked;
        // Con los callbacks registrados sólo vale la Activity seguida.
        if (registered) return null;
        // Before any resumed() call, the anchor's own Activity is accepted only while its window
        // has focus.
        tracked = activity(anchor.getContext());
        if (tracked != null && !tracked.isFinishing() && tracked.getWindow().getDecorView().hasWindowFocus())
            return tracked;
        return null;
    }

    public static PopupWindow create(View content, int width, int height) {
        return new Notice(content, width, height);
    }

    static final class Notice extends PopupWindow {
        final android.os.Handler ui =
            new android.os.Handler(android.os.Looper.getMainLooper());
        final View content;
        Activity owner;
        Dialog dialog;
        boolean cancelled;
        /**
         * Bumped by each showAtLocation() and dismiss(); a scheduled present() whose token no
         * longer matches does nothing.
         */
        int epoch;

        Notice(View content, int width, int height) {
            super(content, width, height);
            this.content = content;
        }

        @Override public void showAtLocation(final View parent, final int gravity,
                final int x, final int y) {
            Notice old = pending.get();
            // An earlier request still pending is dismissed so only the latest proceeds.
            if (old != null && old != this) old.dismiss();
            pending = new WeakReference<>(this);
            cancelled = false;
            present(parent, gravity, x, y, ++epoch, 0);
        }

        void present(final View parent, final int gravity, final int x, final int y,
                final int token, final int attempt) {
            if (cancelled || token != epoch) return;
            // Calls from other threads are replayed on the main looper with the same token and
            // attempt.
            if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                ui.post(new Runnable() { @Override public void run() {
                    present(parent, gravity, x, y, token, attempt);
                }});
                return;
            }
            final Activity activity = target(parent);
            // Waits while no Activity is usable or its decor view is not attached: retries every
            // 80 ms, at most 12 times after the first try, then stops silently.
            if (activity == null || activity.getWindow().getDecorView().getWindowToken() == null) {
                if (attempt < 12)ui.postDelayed(new Runnable() { @Override public void run() {
                    present(parent, gravity, x, y, token, attempt + 1);
                }}, 80);
                return;
            }

            try {
                Notice previous = visible.get();
                if (previous != null && previous != this) previous.dismiss();
                // The content is detached from any earlier parent, since a view that already has a
                // parent cannot be added again.
                if (content.getParent() instanceof ViewGroup)
                    ((ViewGroup) content.getParent()).removeView(content);
                dialog = new Dialog(activity);
                dialog.setOwnerActivity(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setContentView(content);
                Window w = dialog.getWindow();
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Not cancelable and undimmed; NOT_FOCUSABLE and NOT_TOUCHABLE let keys and
                // touches reach the Activity underneath.
                w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                WindowManager.LayoutParams p = w.getAttributes();
                p.gravity = gravity; p.x = x; p.y = y; p.dimAmount = 0f;
                p.windowAnimations = getAnimationStyle();
                w.setAttributes(p);
                dialog.show();
                // Sized after show(); a width or height of zero or below, such as MATCH_PARENT
                // (-1), becomes WRAP_CONTENT.
                w.setLayout(getWidth() > 0 ? getWidth() : WindowManager.LayoutParams.WRAP_CONTENT,
                            getHeight() > 0 ? getHeight() : WindowManager.LayoutParams.WRAP_CONTENT);
                owner = activity; visible = new WeakReference<>(this);
            } catch (Exception ignored) {
                // A failed build clears owner and dialog and retries within the same 12-retry
                // budget.
                owner = null; dialog = null;
                if (attempt < 12) ui.postDelayed(new Runnable() { @Override public void run() {
                    present(parent, gravity, x, y, token, attempt + 1);
                }}, 80);
            }
        }

        @Override public boolean isShowing() {
            // Reports the dialog's state rather than the PopupWindow's own.
            return !cancelled && dialog != null && dialog.isShowing();
        }

        @Override public void dismiss() {
            // Cancelling and bumping epoch void any present() in flight; clearing this notice's
            // handler drops queued retries before the dialog dismissal is posted.
            cancelled = true; epoch++; ui.removeCallbacksAndMessages(null);
            final Dialog d = dialog; dialog = null; owner = null;
            if (visible.get() == this) visible = new WeakReference<>(null);
            if (pending.get() == this) pending = new WeakReference<>(null);
            if (d != null) {
                // The Dialog is dismissed on the main thread, directly or by posting.
                if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                    try { d.dismiss(); } catch (Exception ignored) {}
                } else ui.post(new Runnable() { @Override public void run() {
                    try { d.dismiss(); } catch (Exception ignored) {}
                }});
            }
            try { super.dismiss(); } catch (Exception ignored) {}
        }
    }
}
