/*
 * Replaces the Home43 screen's content with an art banner, three text lines and a row of five
 * focusable cards, then scales them to the screen. install builds or reuses the views, wires
 * focus, clicks and the left-right focus chain, and stores the nine views in the weak map. measure
 * later reads that map and scales every view from a 1920x1080 design grid to the real size.
 * measure therefore does nothing until install has run for that root. border is reapplied on every
 * focus change of a card.
 */
package ott.vlc;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.util.Iterator;
import java.util.WeakHashMap;

/** Tarjetas limpias con estado visible por borde, foco y capa. */
public final class HomeCards96 {
  /**
   * Keyed by root and held only while root is attached, so a discarded Home43 drops its views;
   * measure() does nothing for a root that install() never registered or that is detached.
   */
  static final WeakHashMap<Home43, View[]> views = new WeakHashMap<Home43, View[]>();
  /**
   * Fixed ids for the two cards that install always creates, so the focus chain can refer to them;
   * the other three cards keep their layout id or get a generated one.
   */
  static final int GUIDE = 15665505;
  static final int RESUME = 15665506;

  public static void install(final Home43 root) {
    final Activity activity = root.host;
    // Slots 0-2 take the layout's existing cards, which may be null; slots 3 and 4 are always
    // filled with new FrameLayouts in the card loop.
    View[] cards = new View[5];
    String[] ids = { "ott43_live", "ott43_cinema", "ott43_favorites" };
    for (int i = 0; i < ids.length; i++) {
      cards[i] = root.findViewById(Home43.id(activity, ids[i]));
    }
    // Hides every existing child first, including the three reused cards, which the card loop
    // makes visible again; everything added after this point stays visible.
    for (int i = 0; i < root.getChildCount(); i++) {
      root.getChildAt(i).setVisibility(View.GONE);
    }
    root.setBackgroundColor(0xFF101112);
    ImageView art = new ImageView(activity);
    art.setImageDrawable(new Skin117.Art(activity, -1));
    art.setScaleType(ImageView.ScaleType.FIT_XY);
    root.addView(art);
    TextView title = text(activity, "Todo lo que te gusta.", 0xFFFFFFFF, 64, true);
    TextView sub = text(activity, "En un solo lugar.", 0xFFE7BD69, 64, true);
    TextView small = text(activity, "Televisi\u00f3n, cine, series y deporte", 0xFFDDD9D2, 29, false);
    root.addView(title);
    root.addView(sub);
    root.addView(small);
    String[] labels = { "TV en directo", "Cine y series", "Favoritos",
                        "Gu\u00eda deportiva", "Continuar viendo" };
    for (int i = 0; i < 5; i++) {
      FrameLayout f;
      // A layout card that is missing or is not a FrameLayout is replaced by a new one, and the
      // original stays hidden.
      if (i < 3 && cards[i] instanceof FrameLayout) {
        f = (FrameLayout) cards[i];
      } else {
        f = new FrameLayout(activity);
        f.setId(i == 3 ? GUIDE : i == 4 ? RESUME : View.generateViewId());
        root.addView(f);
        cards[i] = f;
      }
      // Resets content, scale, animation and state-list animator, so a reused card carries nothing
      // over from its old role.
      f.removeAllViews();
      f.setVisibility(View.VISIBLE);
      f.setFocusable(true);
      f.setFocusableInTouchMode(false);
      f.setClickable(true);
      f.setContentDescription(labels[i]);
      f.setBackgroundColor(0xFF171819);
      f.setScaleX(1f);
      f.setScaleY(1f);
      f.clearAnimation();
      if (Build.VERSION.SDK_INT >= 21) f.setStateListAnimator(null);

      ImageView card = new ImageView(activity);
      card.setImageDrawable(new Skin117.Art(activity, i));
      card.setScaleType(ImageView.ScaleType.FIT_XY);
      f.addView(card, new FrameLayout.LayoutParams(-1, -1));
      TextView label = text(activity, labels[i], 0xFFFFFFFF, 29, true);
      label.setGravity(Gravity.CENTER_VERTICAL);
      label.setPadding(16, 0, 10, 0);
      label.setBackgroundColor(0xF5101112);
      label.setTag("label117");
      // The label is 86 design pixels tall and pinned to the bottom; its tag lets measure find it
      // and rescale it.
      f.addView(label, new FrameLayout.LayoutParams(-1, 86, Gravity.BOTTOM));
      f.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override public void onFocusChange(View view, boolean focused) {
          border((FrameLayout) view, focused);
        }
      });
      border(f, false);
      // Reused cards come before the art in child order, so bringing each card to the front draws
      // it above the banner.
      f.bringToFront();
    }
    cards[3].setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) { SportsGuide.show(activity, view); }
    });
    cards[4].setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) { Resume.shelf(activity); }
    });
    // Left and right clamp at the ends, so card 0 points left to itself and card 4 points right to
    // itself. Down points to the card itself, which keeps focus in the row, and up goes to
    // rb_home.
    for (int i = 0; i < 5; i++) {
      cards[i].setNextFocusLeftId(cards[Math.max(0, i - 1)].getId());
      cards[i].setNextFocusRightId(cards[Math.min(4, i + 1)].getId());
      cards[i].setNextFocusUpId(R.id.rb_home);
      cards[i].setNextFocusDownId(cards[i].getId());
    }
    // Drops the reused cards from root.placed, so only measure positions them from now on.
    for (Iterator<Home43.Placed> it = root.placed.iterator(); it.hasNext(); ) {
      View v = it.next().view;
      for (int i = 0; i < 3; i++) {
        if (v == cards[i]) { it.remove(); break; }
      }
    }
    // Index order matters to measure: 0 is the art, 1-3 are the texts and 4-8 are the cards.
    final View[] tracked = new View[9];
    tracked[0] = art; tracked[1] = title; tracked[2] = sub; tracked[3] = small;
    System.arraycopy(cards, 0, tracked, 4, 5);
    HomeCards96.views.put(root, tracked);
    root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {
        // A later install hides this art, so only the latest install registers again.
        if (tracked[0].getVisibility() == View.VISIBLE) HomeCards96.views.put(root, tracked);
      }
      @Override public void onViewDetachedFromWindow(View v) {
        // Removes the entry only while it is still this install's array, so detaching an older
        // registration cannot drop a newer one.
        if (HomeCards96.views.get(root) == tracked) HomeCards96.views.remove(root);
      }
    });
    Skin117.install(activity);
  }

  /**
   * The size is applied in raw pixels as the 1920x1080 design value, and measure rescales it
   * later.
   */
  static TextView text(Activity activity, String text, int color, int sp, boolean bold) {
    TextView v = new TextView(activity);
    v.setText(text);
    v.setTextColor(color);
    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
    v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    v.setSingleLine(true);
    v.setIncludeFontPadding(false);
    v.setFocusable(false);
    return v;
  }

  public static void measure(Home43 root, int width, int height) {
    View[] a = views.get(root);
    if (a == null || width < 1 || height < 1) return;
    // s is the smaller factor and scales text and padding. For example, 1920x1200 gives sx 1, sy
    // 1.11 and s 1: boxes grow taller while the title stays 64 px.
    float sx = width / 1920f, sy = height / 1080f, s = Math.min(sx, sy);
    place(a[0], 0, 120, 1920, 520, sx, sy);
    place(a[1], 65, 220, 1200, 96, sx, sy);
    place(a[2], 65, 320, 1200, 96, sx, sy);
    place(a[3], 65, 432, 1100, 55, sx, sy);
    for (int i = 1; i < 4; i++)
      ((TextView) a[i]).setTextSize(TypedValue.COMPLEX_UNIT_PX, (i == 3 ? 29 : 64) * s);
    for (int i = 0; i < 5; i++) {
      View card = a[i + 4];
      // At 1280x720, where sx = sy = 2/3, card 2 sits at x (48+738)*2/3 = 524 and y 400 and is
      // 233x280, with a 57 px label.
      place(card, 48 + i * 369, 600, 350, 420, sx, sy);
      View label = card.findViewWithTag("label117");
      if (label != null) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
        lp.height = Math.round(86 * sy);
        label.setLayoutParams(lp);
        ((TextView) label).setTextSize(TypedValue.COMPLEX_UNIT_PX, 29 * s);
        label.setPadding(Math.round(16 * s), 0, Math.round(10 * s), 0);
      }
    }
  }

  /**
   * Positions are absolute design coordinates, scaled and applied as margins in a new
   * FrameLayout.LayoutParams.
   */
  static void place(View view, int x, int y, int w, int h, float sx, float sy) {
    FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(Math.round(w * sx), Math.round(h * sy));
    l.leftMargin = Math.round(x * sx);
    l.topMargin = Math.round(y * sy);
    view.setLayoutParams(l);
  }

  /**
   * A new GoldFrame19 foreground is set on every call. On API 21 and later, the flat color from
   * install is replaced by a rounded background and children are clipped to its outline.
   */
  static void border(FrameLayout f, boolean focused) {
    f.setForeground(new GoldFrame19(focused));
    if (Build.VERSION.SDK_INT >= 21) {
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(0xFF0D1112);
      bg.setCornerRadius(16f);
      f.setBackgroundDrawable(bg);
      f.setClipToOutline(true);
    }
  }
}
