/*
 * A focus-aware state drawable whose states are filled by GoldMenu140.
 */
package ott.vlc;

import android.graphics.drawable.StateListDrawable;

public final class Nav139 extends StateListDrawable {
    public Nav139(boolean focused){GoldMenu140.fill(this,focused);}
}
