/*
 * Reserves the same space, given in pixels, around every item, whatever its position or the list's
 * state.
 */
package app.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The same margins, in pixels, around every item of a list or grid.
 */
public class ItemSpacing extends RecyclerView.ItemDecoration {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public ItemSpacing(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For example, ItemSpacing(8, 0, 8, 0) leaves 16 px between horizontal neighbours and 8 px
        // at each outer edge.
        outRect.set(left, top, right, bottom);
    }
}
