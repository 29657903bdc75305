/*
 * Marks a playback session's video as ready once VLC reports an open video output. event filters
 * the player event and moves to the main thread, where a Pending entry per session retries until
 * the surface probe passes. attempt then writes the track size and ready flags into the session by
 * reflection. A session counts only while Mini101 still holds it, it is not closed, its ticket
 * matches and it has a player. A new event for the same session cancels the previous Pending.
 */
package ott.vlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

// Marca el vídeo de la sesión como listo cuando VLC abre una salida de vídeo y la superficie está disponible.
public final class Video231 {
static final Handler handler = new Handler(Looper.getMainLooper());
/**
 * Weak keys by session object, holding at most one live Pending per session.
 */
static final WeakHashMap<Object, Pending> pending = new WeakHashMap<Object, Pending>();
static final SurfaceProbe nativeSurface = new SurfaceProbe() {
@Override public boolean valid(Object sessionInstance) {
Object surface = read(sessionInstance, "texture");
return surface instanceof SurfaceView && Surface229.available((SurfaceView) surface);
}
};
/**
 * Not final, so another probe can replace the native surface check.
 */
static SurfaceProbe surface = nativeSurface;
interface SurfaceProbe { boolean valid(Object sessionInstance); }
static Object read(Object session, String name) {
try { return Surface229.read(session, name); } catch (Exception e) { return null; }
}
static int number(Object value) { return value instanceof Number ? ((Number) value).intValue() : 0; }
static Object call(Object target, String name) {
try {
Method method = target.getClass().getMethod(name);
method.setAccessible(true);
return method.invoke(target);
} catch (Exception ignored) { return null; }
}
static Object current() {
try {
Class<?> session = Class.forName("ott.vlc.Mini101");
Field field = session.getDeclaredField("session");
field.setAccessible(true);
return field.get(null);
} catch (Exception ignored) { return null; }
}
/**
 * Walks up the superclass chain so inherited fields are found; throws only when no class in the
 * chain declares the name.
 */
static void set(Object session, String name, Object value) throws Exception {
Class<?> type = session.getClass();
while (type != null) {
try {
Field field = type.getDeclaredField(name);
field.setAccessible(true);
field.set(session, value);
return;
} catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
}
throw new NoSuchFieldException(name);
}
/**
 * turn must equal the session's ticket, so events from an earlier playback of the same session
 * object are ignored.
 */
static boolean valid(Object session, int turn) {
return session != null && current() == session && !Boolean.TRUE.equals(read(session, "closed"))
&& number(read(session, "ticket")) == turn && read(session, "player") != null;
}
public static void event(final Object sessionInstance, final int turn, final Object event) {
if (number(read(event, "type")) != 274) return; // MediaPlayer.Event.Vout
Object value = call(event, "getVoutCount");
if (!(value instanceof Number)) return;
final int count = ((Number) value).intValue();
final WeakReference<Object> reference = new WeakReference<Object>(sessionInstance);
handler.post(new Runnable() { @Override public void run() {
Object session = reference.get();
if (!valid(session, turn)) return;
Pending old = pending.remove(session);
if (old != null) old.cancelled = true;
// A zero or negative count cancels any pending watch and starts no new one.
if (count <= 0) return;
Pending next = new Pending(session, turn);
pending.put(session, next);
attempt(next);
} });
}
static void remove(Pending watch, Object key) { watch.cancelled = true; if (pending.get(key) == watch) pending.remove(key); }
static void attempt(final Pending watch) {
Object session = watch.session.get();
// The identity check on pending drops a watch that a newer event has already replaced.
if (watch.cancelled || !valid(session, watch.turn) || pending.get(session) != watch) {
remove(watch, session); return;
}
if (!surface.valid(session)) {
// Up to 40 retries at 50 ms, about two seconds, before the watch is removed and the unready
// surface is recorded.
if (watch.retries++ < 40) handler.postDelayed(new Runnable() {
@Override public void run() { Video231.attempt(watch); }
}, 50); else { remove(watch, session); Surface229.record("TV201_SURFACE_NOT_READY"); }
return;
}
try {
// Tamaño de la pista actual; el ancho se corrige con la relación de aspecto de muestra.
Object track = call(read(session, "player"), "getCurrentVideoTrack");
int width = number(read(track, "width"));
int height = number(read(track, "height"));
int sarNum = number(read(track, "sarNum"));
int sarDen = number(read(track, "sarDen"));
if (width > 0 && height > 0 && width <= 32768 && height <= 32768) {
if (sarNum > 0 && sarDen > 0) {
// Example: 720x576 with sample aspect 16:15 gives 720*16/15 = 768; a scaled width above 32768
// keeps the unscaled width.
long scaledWidth = (long) width * (long) sarNum / (long) sarDen;
if (scaledWidth > 0 && scaledWidth <= 32768) width = (int) scaledWidth;
}
set(session, "videoW", width);
set(session, "videoH", height);
}
set(session, "videoReady", Boolean.TRUE);
set(session, "phase", "imagen");
Object status = read(session, "status");
if (status instanceof View) ((View) status).setVisibility(View.GONE);
try {
Method fit = session.getClass().getDeclaredMethod("fit");
fit.setAccessible(true);
fit.invoke(session);
} catch (Exception ignored) {}
Surface229.record("TV201_VOUT_READY");
} catch (Exception ignored) { Surface229.record("TV201_READY_UPDATE_FAILED"); }
finally { remove(watch, session); }
}
static final class Pending {
final WeakReference<Object> session;
final int turn;
int retries;
boolean cancelled;
Pending(Object session, int turn) { this.session = new WeakReference<Object>(session); this.turn = turn; }
}
}
