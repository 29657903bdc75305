package app.menu;

import android.widget.EditText;

import org.welbenix.android.keyboard.custom.MyKeyBoardView;

/**
 * A key of the VOD page's on-screen keyboard types its letter into the search field at the cursor.
 */
public class KeyClickListener implements MyKeyBoardView.OnKeyClickListener {
    public final VodFragment fragment;

    public KeyClickListener(VodFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onKeyClick(String key) {
        EditText edit = fragment.searchEditText;
        edit.getText().insert(Math.max(0, edit.getSelectionStart()), key);
    }
}
