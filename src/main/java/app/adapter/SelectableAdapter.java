package app.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.welbenix.android.PrefKeys;

/**
 * A grid (or list) walked with the remote while the RecyclerView itself holds the focus:
 * focusedPosition is the item the cursor is on; focusState is the ordinal of the page's focus
 * target while the grid has the focus and -1 otherwise. The arrows move the cursor by one item or
 * one row, OK clicks its item; past an edge the key is left to the normal focus search.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter {
    public int focusedPosition = 0;
    public int focusState = -1;

    final PrefKeys.FocusTarget target;

    public SelectableAdapter(Context context, PrefKeys.FocusTarget target) {
        this.target = target;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                focusedPosition = Math.max(0, Math.min(focusedPosition, getItemCount() - 1));
                focusState = hasFocus ? target.ordinal() : -1;
                notifyItemChanged(focusedPosition);
            }
        });
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (BaseContextAdapter.isSelectKey(keyCode)) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(focusedPosition);
                    if (event.getAction() == KeyEvent.ACTION_UP && holder != null) {
                        holder.itemView.performClick();
                    }
                    return true;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int columns = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
                int column = focusedPosition % columns;
                int next;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        next = column > 0 ? focusedPosition - 1 : -1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        next = column < columns - 1 ? focusedPosition + 1 : -1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        next = focusedPosition - columns;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        next = focusedPosition + columns;
                        // From the row above the last, a short last row is reached at its last item.
                        if (next >= getItemCount() && focusedPosition / columns < (getItemCount() - 1) / columns) {
                            next = getItemCount() - 1;
                        }
                        break;
                    default:
                        return false;
                }
                if (next < 0 || next >= getItemCount()) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    notifyItemChanged(focusedPosition);
                    focusedPosition = next;
                    notifyItemChanged(focusedPosition);
                    recyclerView.scrollToPosition(focusedPosition);
                }
                return true;
            }
        });
    }
}
