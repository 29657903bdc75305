/*
 * Triggers the first VOD load on a provider whose adapters are reached only through public fields
 * by reflection. start picks the horizontal or vertical top-level section, clamps its focus and
 * posts message 2 with that entry's group set to the section's handler. With an empty section it
 * falls back to first, which focuses the group adapter's entry and calls loadChannels with its
 * URL. Errors are logged rather than thrown.
 */
package ott.vlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.util.Collection;
import java.util.HashSet;

// Carga inicial del proveedor y la sección VOD mediante campos públicos leídos por reflexión.
public final class VodLoad {
static Object field(Object target, String name) throws Exception {
return target.getClass().getField(name).get(target);
}

static void set(Object target, String name, Object value) throws Exception {
target.getClass().getField(name).set(target, value);
}

public static String url(Object provider, int id, String current) {
// A non-empty current URL wins; otherwise the group's url field is used, and any failure returns
// current or an empty string.
if (current != null && !current.isEmpty()) return current;
try {
Object data = field(field(provider, "groupAdapter"), "groups");
Object content = ((SparseArray) data).get(id);
Object url = field(content, "url");
return url instanceof String && !((String) url).isEmpty()
	? (String) url : current == null ? "" : current;
} catch (Exception e) {
return current == null ? "" : current;
}
}

public static void first(Object provider, Object section) {
try {
Integer[] ids = (Integer[]) field(section, "groupIds");
if (ids.length == 0) return;
int index = ((Number) field(section, "focusedPosition")).intValue();
// An out-of-range focus resets to the first entry; for example, index 5 with three ids becomes 0.
if (index < 0 || index >= ids.length) index = 0;
set(section, "focusedPosition", index);
set(section, "selectedPosition", index);
set(provider, "groupAdapter", section);
int id = ids[index];
String url = url(provider, id, "");
provider.getClass().getMethod("loadChannels", int.class, String.class)
	.invoke(provider, id, url);
} catch (Exception ex) {
Log.e("OTT-VOD", "Initial provider load failed", ex);
}
}

public static void start(Object provider) {
try {
Object section = field(provider, Boolean.TRUE.equals(field(provider, "useHorizontal")) ? "groupL1Adapter" : "groupL1AdapterV");
Integer[] ids = (Integer[]) field(section, "groupIds");
if (ids.length == 0) {
first(provider, field(provider, "groupAdapter"));
return;
}
int index = ((Number) field(section, "focusedPosition")).intValue();
if (index < 0 || index >= ids.length) index = 0;
set(section, "focusedPosition", index); set(section, "selectedPosition", index);
SparseArray groups = (SparseArray) field(section, "groups");
Object content = groups.get(ids[index]);
Object raw = field(content, "groups");
Handler handler = (Handler) field(section, "handler");
// Pending messages 2 and 3 are dropped, so only this load stays queued.
handler.removeMessages(2); handler.removeMessages(3);
Message message = Message.obtain(); message.what = 2;
Bundle bundle = new Bundle();
// The group collection is copied into a HashSet so the bundle gets a Serializable; a value that is
// not a collection gives an empty set.
bundle.putSerializable("groupSet", raw instanceof Collection
	? new HashSet<Object>((Collection<?>) raw) : new HashSet<Object>());
message.setData(bundle); handler.sendMessage(message);
} catch (Exception ex) {
Log.e("OTT-VOD", "Initial section load failed", ex);
}
}
}
