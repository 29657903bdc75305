/*
 * Makes the Home hero a passive view and sizes it from its entry in Home43.placed. install strips
 * listeners, focus, pressed and selected state, scale and animations, while measure scales that
 * entry's design box and font from 1920x1080 to the real size.
 */
package ott.vlc;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Iterator;

/** Coloca el elemento hero de Home sin foco ni animaciones. */
public final class HomeHero111 {
  public static void install(View hero) {
    // Evita animaciones y estados residuales.
    hero.animate().cancel();
    hero.clearAnimation();
    if (Build.VERSION.SDK_INT >= 21) hero.setStateListAnimator(null);
    hero.setOnFocusChangeListener(null);
    hero.setOnClickListener(null);
    hero.setClickable(false);
    hero.setFocusable(false);
    hero.setFocusableInTouchMode(false);
    hero.setSelected(false);
    hero.setPressed(false);
    hero.setScaleX(1f);
    hero.setScaleY(1f);
    hero.clearFocus();
  }

  public static void measure(Home43 root, int width, int height) {
    if (width <= 0 || height <= 0 || root.hero == null) return;
    float sx = width / 1920f, sy = height / 1080f, s = Math.min(sx, sy);
    for (Iterator<Home43.Placed> it = root.placed.iterator(); it.hasNext(); ) {
      Home43.Placed p = it.next();
      if (p.view != root.hero) continue;
      // Width and height never go below 1 px; for example, p.w 600 at width 1280 gives 400 px.
      int w = Math.max(1, Math.round(p.w * sx));
      int h = Math.max(1, Math.round(p.h * sy));
      int x = Math.round(p.x * sx);
      int y = Math.round(p.y * sy);
      ViewGroup.LayoutParams current = root.hero.getLayoutParams();
      // Reutiliza los LayoutParams actuales si ya son de FrameLayout.
      FrameLayout.LayoutParams lp = current instanceof FrameLayout.LayoutParams
          ? (FrameLayout.LayoutParams) current : new FrameLayout.LayoutParams(w, h);
      // The params are set again only when a value changed, which avoids a new layout request on
      // every measure pass.
      if (lp.width != w || lp.height != h || lp.leftMargin != x || lp.topMargin != y) {
        lp.width = w;
        lp.height = h;
        lp.leftMargin = x;
        lp.topMargin = y;
        root.hero.setLayoutParams(lp);
      }
      if (root.hero instanceof TextView && p.font > 0)
        ((TextView) root.hero).setTextSize(TypedValue.COMPLEX_UNIT_PX, p.font * s);
      // Only the first entry for the hero is used.
      break;
    }
  }
}
