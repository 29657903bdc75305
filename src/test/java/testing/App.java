package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import com.mdprime.ottgold.R;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.welbenix.android.Spark;

/** Starts the app as the start command does, against the stub servers, and drives it by remote keys. */
public final class App {
    private App() {}

    public static Spark start() {
        stubserver.StubServer.start();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // As on a device, the shown activity's window has the focus (the add-on's key handlers check it).
        Spark spark = Robolectric.buildActivity(Spark.class).setup().windowFocusChanged(true).get();
        trackFocus(spark);
        settle();
        return spark;
    }

    /**
     * Robolectric's Activity.getCurrentFocus() answers only what the test sets; on a device it is
     * the window's focused view, which the add-on's key handlers read. Keep the two the same.
     */
    public static void trackFocus(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(activity).setCurrentFocus(now));
    }

    /** Types the account into the user page's form and submits it; waits for the provider's answer. */
    public static void login(Spark spark, String user, String password) {
        spark.userButton.requestFocus();
        settle();
        ((EditText) spark.findViewById(R.id.et_username)).setText(user);
        ((EditText) spark.findViewById(R.id.old_password)).setText(password);
        ((Button) spark.findViewById(R.id.username_login_submit_btn)).performClick();
        waitFor(() -> util.Prefs.getInt(org.welbenix.android.PrefKeys.LOGIN_RESULT, -65535) != -65535);
    }

    /**
     * Presses and releases a remote key as the window does: the activity gets the key first, and an
     * arrow nobody takes moves the focus to the next view that way.
     */
    public static void key(Activity activity, int code) {
        long now = SystemClock.uptimeMillis();
        boolean taken = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = activity.getWindow().getDecorView().findFocus();
        if (!taken && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** Presses and releases a remote key in a dialog's window, as key(Activity, int) does in the activity's. */
    public static void key(android.app.Dialog dialog, int code) {
        long now = SystemClock.uptimeMillis();
        boolean taken = dialog.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = dialog.getWindow().getDecorView().findFocus();
        if (!taken && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        dialog.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** Lets the main looper run what is due and a little time pass. */
    public static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, while background threads (network) work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The texts of the shown TextViews under a view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (!view.isShown()) return "";
        if (view instanceof android.widget.TextView) out.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }
}
