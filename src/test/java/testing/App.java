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
        Spark spark = Robolectric.buildActivity(Spark.class).setup().get();
        settle();
        return spark;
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

    /** Presses and releases a remote key. */
    public static void key(Activity activity, int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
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
}
