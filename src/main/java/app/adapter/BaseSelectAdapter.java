package app.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A VOD folder row (or column) walked with the remote while the RecyclerView itself holds the
 * focus: focusedPosition is the item the cursor is on, focusState the adapter's state value while
 * the list has the focus and -1 otherwise (the cursor item is then drawn as last focused). The
 * arrows along the list move the cursor, OK clicks its item; at either end the key is left to the
 * normal focus search, so the focus can leave the list.
 */
public abstract class BaseSelectAdapter extends RecyclerView.Adapter {
    public int focusedPosition = 0;
    public int focusState = -1;
    public RecyclerView recyclerView;

    final int state;

    public BaseSelectAdapter(Context context, int state) {
        this.state = state;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // the list keeps the focus itself, its clickable rows take none
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                focusState = hasFocus ? state : -1;
                notifyItemChanged(focusedPosition);
            }
        });
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (EpisodeAdapter.isSelectKey(event)) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(focusedPosition);
                    if (event.getAction() == KeyEvent.ACTION_UP && holder != null) {
                        holder.itemView.performClick();
                    }
                    return true;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                boolean vertical = layoutManager instanceof LinearLayoutManager
                        && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
                int back = vertical ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_LEFT;
                int forward = vertical ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_RIGHT;
                int offset = keyCode == forward ? 1 : keyCode == back ? -1 : 0;
                int next = focusedPosition + offset;
                if (offset == 0 || next < 0 || next >= getItemCount()) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    moveFocus(BaseSelectAdapter.this, layoutManager, offset);
                }
                return true;
            }
        });
    }

    /**
     * Moves the cursor by offset items; a move past either end changes nothing and gives false.
     */
    public static boolean moveFocus(BaseSelectAdapter adapter, RecyclerView.LayoutManager layoutManager, int offset) {
        int next = adapter.focusedPosition + offset;
        if (next < 0 || next >= adapter.getItemCount()) {
            return false;
        }
        adapter.notifyItemChanged(adapter.focusedPosition);
        adapter.focusedPosition = next;
        adapter.notifyItemChanged(next);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(next);
        }
        return true;
    }
}
