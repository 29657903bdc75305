package org.welbenix.android.keyboard.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.mdprime.ottgold.R;

/**
 * The on-screen keyboard of the VOD search: a grid of letter and digit keys, six to a row, that
 * the remote walks. A key's click goes to the OnKeyClickListener; the keys of the top row lead
 * up to the field they type into.
 */
public class MyKeyBoardView extends GridLayout {
    static final String KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    static final int COLUMNS = 6;

    public interface OnKeyClickListener {
        void onKeyClick(String key);
    }

    OnKeyClickListener listener;

    public MyKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(COLUMNS);
        for (int i = 0; i < KEYS.length(); i++) {
            final String key = KEYS.substring(i, i + 1);
            TextView view = new TextView(context);
            view.setText(key);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(0xFFFFFFFF);
            view.setTextSize(16);
            view.setBackgroundResource(R.drawable.focus_bg);
            view.setFocusable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onKeyClick(key);
                }
            });
            LayoutParams params = new LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
            params.width = 0;
            params.height = 0;
            addView(view, params);
        }
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this.listener = listener;
    }

    public void setEditText(EditText editText) {
        if (editText.getId() == View.NO_ID) editText.setId(View.generateViewId());
        for (int i = 0; i < COLUMNS && i < getChildCount(); i++) {
            getChildAt(i).setNextFocusUpId(editText.getId());
        }
    }
}
