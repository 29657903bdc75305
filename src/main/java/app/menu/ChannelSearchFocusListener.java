package app.menu;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * When the focus leaves the live channel search field, the on-screen keyboard it opened is
 * hidden and the fragment no longer counts it as shown.
 */
public class ChannelSearchFocusListener implements View.OnFocusChangeListener {
    public final LiveMenuFragment fragment;

    public ChannelSearchFocusListener(LiveMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus || !fragment.searchKeyboardShown) return;
        fragment.searchKeyboardShown = false;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
