package app.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list walked with the remote while the RecyclerView itself holds the focus:
 * currentPosition is the item the cursor is on, targetPosition the item drawn focused
 * (-1 while the list has no focus). Up and down move the cursor, OK clicks its item; at either
 * end the key is left to the normal focus search, so the focus can leave the list.
 */
public abstract class BaseContextAdapter extends RecyclerView.Adapter {
	public int currentPosition = 0;
	/**
	 * The item shown focused; -1 while the list has no focus.
	 */
	public int targetPosition = -1;

	public BaseContextAdapter(Context context) {
	}

	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				currentPosition = Math.max(0, Math.min(currentPosition, getItemCount() - 1));
				targetPosition = hasFocus ? currentPosition : -1;
				notifyItemChanged(currentPosition);
			}
		});
		recyclerView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (isSelectKey(keyCode)) {
					RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
					if (event.getAction() == KeyEvent.ACTION_UP && holder != null) {
						holder.itemView.performClick();
					}
					return true;
				}
				int offset = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
				int next = currentPosition + offset;
				if (offset == 0 || next < 0 || next >= getItemCount()) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					notifyItemChanged(currentPosition);
					currentPosition = next;
					targetPosition = next;
					notifyItemChanged(currentPosition);
					recyclerView.scrollToPosition(currentPosition);
				}
				return true;
			}
		});
	}

	static boolean isSelectKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A;
	}
}
