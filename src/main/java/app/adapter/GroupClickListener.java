package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A click (touch or OK) on a VOD folder: the cursor moves to the clicked folder, whose binding
 * then asks the page for its contents.
 */
public class GroupClickListener implements View.OnClickListener {
    public final BaseSelectAdapter adapter;

    public GroupClickListener(BaseSelectAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        if (adapter.recyclerView == null) return;
        int position = adapter.recyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            BaseSelectAdapter.moveFocus(adapter, adapter.recyclerView.getLayoutManager(), position - adapter.focusedPosition);
        }
    }
}
