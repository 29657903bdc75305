package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (./run), not a test: opens the manifest's launcher activity, presses the keys
 * named in -Dstart.keys, writes target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class Start {

    @Test
    public void start() throws Exception {
        // The provider's stand-in (stubs/server), which also registers its VOD media lengths with the LibVLC stand-in.
        stubserver.StubServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        String name = found.isEmpty() ? "(none in the manifest)" : found.get(0).activityInfo.name;
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher activity " + name + " is missing: nothing to start.");
            return;
        }
        // A TV has no touch screen: the window is not in touch mode, so the remote's focus works.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The activities on screen, the front one first: the ones the app starts come in front of it.
        Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
        shown.push(Robolectric.buildActivity(type, launch.setClassName(RuntimeEnvironment.getApplication().getPackageName(), name)).setup());
        testing.App.trackFocus(shown.peek().get());
        settle();
        String keys = System.getProperty("start.keys", "").trim();
        for (String key : keys.isEmpty() ? new String[0] : keys.split("\\s+")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
            if (code == KeyEvent.KEYCODE_UNKNOWN) {
                System.out.println("Unknown key: " + key);
                continue;
            }
            android.app.Dialog top = top();
            if (top != null) testing.App.key(top, code);
            else testing.App.key(shown.peek().get(), code);
            settle();
            follow(shown);
        }
        View root = shown.peek().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog in front (the sports guide, a panel) is drawn over the activity, centred, and its texts are the ones shown.
        android.app.Dialog top = top();
        if (top != null) {
            root = top.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        System.out.println("Texts on screen:");
        texts(root);
    }

    /** The dialog shown last that is still showing, which takes the keys; null when none is. */
    private static android.app.Dialog top() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /**
     * As the system would: an activity the app starts comes to the front (one already shown comes
     * back when asked to reorder to the front), and a finished one leaves the one behind it in front.
     */
    private static void follow(Deque<ActivityController<? extends Activity>> shown) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> front = shown.peek(), started = null;
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                for (ActivityController<? extends Activity> behind : shown) if (behind.get().getClass() == type) started = behind;
            }
            if (started == front) continue;
            front.pause();
            if (started != null) {
                shown.remove(started);
                started.restart().start().resume();
            } else {
                started = Robolectric.buildActivity(type, next).setup();
                testing.App.trackFocus(started.get());
            }
            front.stop();
            shown.push(started);
            settle();
        }
        while (shown.size() > 1 && shown.peek().get().isFinishing()) {
            shown.pop().pause().stop().destroy();
            shown.peek().restart().start().resume();
            settle();
        }
    }

    /** Lets the main looper run what is due, and time pass a little, as a running app would. */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(50); // answers from the stub servers arrive on background threads
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void texts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println((view.isFocused() ? "> " : "  ") + text.toString().trim().replace('\n', ' '));
            }
        } else if (view.isFocused()) {
            System.out.println("> [" + view.getClass().getSimpleName() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }
}
