/*
 * Shows first-level groups as a focusable list and reports the selected group's sub groups to a
 * handler. The constructor replaces the given array with the result of Folders.sparse, collects
 * its keys into a sorted id array and passes that array to FolderOrder.adapter. Binding styles the
 * item at focusedPosition, with a background chosen by focusState. When the selected item being
 * bound differs from selectedPosition, binding posts message 2 carrying that group's groups.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.welbenix.android.beans.GroupL1;

import ott.vlc.CinemaUp13;
import ott.vlc.FolderOrder;
import ott.vlc.Folders;
import ott.vlc.Language;
import ui.Preconditions;
import app.focus.Strings;

public class GroupL1Adapter extends BaseSelectAdapter {
	public static final String TAG = Strings.decode("");

	public Context context;
	public Handler handler;
	public SparseArray<GroupL1> groups;
	/**
	 * Sorted keys: a position indexes this array, and the id found there indexes groups.
	 */
	public final Integer[] groupIds;

	/**
	 * Position last reported to the handler. It starts at 0, so nothing is sent for position 0
	 * until another position has been reported.
	 */
	public int selectedPosition = 0;

	public GroupL1Adapter(SparseArray<GroupL1> groups, Context context, Handler handler) {
		super(context, 11);
		// The parameter is reassigned, so the field and the key list both come from the
		// Folders.sparse result, not from the caller's array.
		groups = Folders.sparse(context, groups, 1);
		Resources r = context.getResources();
		r.getDrawable(R.drawable.group_l1_bg);
		r.getDrawable(R.drawable.dialog_btn_bg_focused);
		this.context = context;
		this.handler = handler;
		this.groups = groups;
		Set<Integer> set = new HashSet<Integer>();
		for (int i = 0; i < groups.size(); i++) {
			set.add(groups.keyAt(i));
			Log.i(Strings.decode(""), Strings.decode("") + groups.keyAt(i));
		}
		groupIds = set.toArray(new Integer[set.size()]);
		Arrays.sort(groupIds);
		FolderOrder.adapter(this, groupIds, 1);
		Log.i(Strings.decode(""), Strings.decode("") + groupIds.length);
	}

	@Override
	public int getItemCount() {
		return groups.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		final GroupViewHolder holder = (GroupViewHolder) viewHolder;
		boolean selected = false;
		if (position == focusedPosition) {
			selected = true;
		}
		holder.itemView.setSelected(selected);
		final int grId = groupIds[position];
		Log.i(TAG, Strings.decode("") + groups.size() + Strings.decode("") + grId + Strings.decode("") + groups.get(grId).name);
		Language.set(holder.nameView, groups.get(grId).name);
		holder.nameView.setTag(Integer.valueOf(grId));
		if (selected) {
			holder.nameView.setTextColor(0xFFffffff);
			// A non-negative focusState draws the focused background; a negative one draws the
			// last-focus background, so the selection stays visible.
			if (focusState >= 0) {
				holder.nameView.setBackgroundResource(R.drawable.dialog_btn_bg_focused);
			} else {
				holder.nameView.setBackgroundResource(R.drawable.dialog_btn_bg_last_focus);
			}
			// Notify the handler with the sub groups only when the selection changed
			if (selectedPosition != focusedPosition) {
				// Dropping any pending message first leaves only the newest selection queued when
				// focus moves fast.
				handler.removeMessages(2);
				Message msg = new Message();
				msg.what = 2;
				Bundle bundle = new Bundle();
				bundle.putSerializable(Strings.decode(""), groups.get(grId).groups);
				msg.setData(bundle);
				handler.sendMessage(msg);
				// Recording the position keeps later rebinds of the same item from sending again.
				selectedPosition = position;
			}
		} else {
			holder.nameView.setTextColor(0x8FFFFFFF);
			holder.nameView.setBackgroundResource(R.drawable.group_l1_bg);
		}
		CinemaUp13.style(holder);
		holder.itemView.setOnClickListener(new GroupL1ClickListener(this));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.vod_group_l1_v_item, parent, false);
		return new GroupViewHolder(view);
	}

	public class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;

		public GroupViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.group_l1_v_name);
			Preconditions.apply(itemView, 3, 3);
		}
	}
}
