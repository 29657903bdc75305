/*
 * Rewrites DPAD LEFT and RIGHT as CHANNEL_DOWN and CHANNEL_UP. The choice is made on a key's first
 * DOWN, when the player's controls view is not visible and ChannelTools.live reports a live
 * channel; both are read through reflection. The choice is stored per activity, so repeats and the
 * UP of that key are rewritten the same way even if the controls appear mid-press.
 */
package ott.vlc;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/** Turns DPAD left/right into channel keys while the player controls are hidden on a live channel. */
public final class PlayerKeys {
    /**
     * Maps each activity to the key code whose press is being rewritten. Weak keys let a finished
     * activity drop out.
     */
    private static final WeakHashMap<Activity, Integer> armed = new WeakHashMap<>();

    /** Decides on the first DOWN; later repeats and the UP of the same key follow that decision. */
    public static KeyEvent event(Activity activity, KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return event;

        Integer keyDown = PlayerKeys.armed.get(activity);
        // Repeats and UPs are rewritten only when the armed code equals this event's code.
        boolean channel = keyDown != null && keyDown == code;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            channel = false;
            try {
                Field field = activity.getClass().getDeclaredField("controls");
                field.setAccessible(true);
                View controls = (View) field.get(activity);
                Field hostField = Class.forName("ott.vlc.Bridge").getDeclaredField("host");
                hostField.setAccessible(true);
                Object host = ((WeakReference<?>) hostField.get(null)).get();
                Method live = Class.forName("ott.vlc.ChannelTools").getDeclaredMethod("live", Activity.class);
                live.setAccessible(true);
                // Any reflection failure, including a null host reference, leaves channel false,
                // so the key passes through unchanged.
                channel = controls != null && controls.getVisibility() != View.VISIBLE && Boolean.TRUE.equals(live.invoke(null, host));
            } catch (Exception unavailableAdapter) {}
            if (channel) armed.put(activity, code); else armed.remove(activity);
        }
        // Disarming comes after channel was read from the map, so this UP is still rewritten. For
        // example, RIGHT DOWN, its repeats and its UP all become CHANNEL_UP.
        if (event.getAction() == KeyEvent.ACTION_UP) armed.remove(activity);
        if (!channel) return event;

        // Only the key code changes; times, action, repeat count, meta state, device, scan code,
        // flags and source are copied.
        return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                code == KeyEvent.KEYCODE_DPAD_RIGHT ? KeyEvent.KEYCODE_CHANNEL_UP : KeyEvent.KEYCODE_CHANNEL_DOWN,
                event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                event.getFlags(), event.getSource());
    }
}
