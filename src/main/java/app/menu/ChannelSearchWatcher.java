package app.menu;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The live channel search: every change of the search field starts a new search
 * (LiveMenuFragment.performChannelSearch), which cancels the one before.
 */
public class ChannelSearchWatcher implements TextWatcher {
    public final LiveMenuFragment fragment;

    public ChannelSearchWatcher(LiveMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        LiveMenuFragment.performChannelSearch(fragment, text.toString());
    }
}
