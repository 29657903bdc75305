// Stand-in for an obfuscated colour lookup (w.a.a(context, colorRes)) that LoginSuccessFragment
// calls: hands on to androidx.core's ContextCompat.getColor.
package w;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class a {
    private a() {}

    public static int a(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
