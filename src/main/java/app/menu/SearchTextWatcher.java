package app.menu;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * The VOD search: a change of the search field filters the search folder (-20) already shown, or
 * has the page load it (handler what=3), and the loaded folder shows the titles matching the field.
 */
public class SearchTextWatcher implements TextWatcher {
    public final VodFragment fragment;

    public SearchTextWatcher(VodFragment fragment) {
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
        if (fragment.currentGroupId == -20) {
            if (fragment.channelAdapter != null) fragment.channelAdapter.search(text.toString());
            return;
        }
        VodFragment.handler.removeMessages(3);
        VodFragment.handler.sendMessage(Message.obtain(VodFragment.handler, 3, -20, 0));
    }
}
