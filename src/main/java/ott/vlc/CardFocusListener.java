/*
 * Repaints the card's background for its focus state on every focus change, then passes the same
 * card and state to Focus212.apply.
 */
package ott.vlc;

import android.view.View;
import android.widget.FrameLayout;

class CardFocusListener implements View.OnFocusChangeListener {
final Sports144.Ui ui;
    private final FrameLayout card;
    CardFocusListener(Sports144.Ui ui, FrameLayout card) { this.ui = ui; this.card = card; }

    public void onFocusChangeLegacy212(View view, boolean focused) {
card.setBackground(ui.background(false, focused));
    }

    @Override public void onFocusChange(View view, boolean focused) {
onFocusChangeLegacy212(view, focused);
Focus212.apply(card, focused);
}
}
