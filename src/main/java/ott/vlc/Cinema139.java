package ott.vlc;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChannelAdapter;
import app.menu.VodFragment;

import com.mdprime.ottgold.R;

/**
 * Ties the VOD poster grid to the add-on: a title opened from the grid is remembered (Next134,
 * which also keeps its poster through Poster141), as News and the home carousel do before they
 * open one. Also the bean readers those use.
 */
public final class Cinema139 {

    /** Watches the fragment's grid: OK or a tap on a poster remembers its title before it opens. */
    public static void attach(VodFragment fragment) {
        View found = fragment.rootView == null ? null : fragment.rootView.findViewById(R.id.channel_rview);
        if (!(found instanceof RecyclerView)) return;
        final RecyclerView grid = (RecyclerView) found;
        grid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View child) {
                child.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
                            remember(grid, child);
                        // the poster's own click still runs
                        return false;
                    }
                });
                child.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) remember(grid, child);
                        return false;
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });
    }

    static void remember(RecyclerView grid, View child) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        int position = grid.getChildAdapterPosition(child);
        if (!(adapter instanceof ChannelAdapter) || position < 0
                || position >= ((ChannelAdapter) adapter).channels.size()) return;
        Next134.remember(((ChannelAdapter) adapter).channels.get(position));
    }

    /** The value of a bean's getter, or null when the bean is null or has no such getter. */
    public static Object call(Object bean, String method) {
        try {
            return bean.getClass().getMethod(method).invoke(bean);
        } catch (Exception e) {
            return null;
        }
    }

    /** A number or a numeric text as an int; anything else gives -1. */
    public static int number(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The title's big poster, else its small one, else "". */
    public static String poster(Object series) {
        Object image = call(call(series, "getLogo"), "getImage");
        Object big = call(image, "getBig");
        if (big instanceof String && !((String) big).isEmpty()) return (String) big;
        Object small = call(image, "getSmall");
        return small instanceof String ? (String) small : "";
    }
}
