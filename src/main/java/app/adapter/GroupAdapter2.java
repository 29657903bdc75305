/*
 * Lists groups in a ListView in ascending order of group id, each row showing the group's name and
 * an icon chosen from its lock state or type. The constructor takes a sorted snapshot of the map's
 * keys and passes it to FolderOrder.forList with the view. getItem and getView both map a position
 * to a group through that array.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mdprime.ottgold.R;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.welbenix.android.Spark;
import org.welbenix.android.beans.Group;

import ott.vlc.FolderOrder;
import ott.vlc.Language;
import ui.Preconditions;

public class GroupAdapter2 extends BaseAdapter {
	public Map<Integer, Group> groups;
	/**
	 * Position-to-id table built once in the constructor; later changes to groups do not reach it.
	 */
	public final Integer[] groupIds;

	public GroupAdapter2(Context context, Map<Integer, Group> groups, ListView view) {
		this.groups = groups;
		Set<Integer> set = groups.keySet();
		groupIds = set.toArray(new Integer[set.size()]);
		Arrays.sort(groupIds);
		FolderOrder.forList(view, groupIds);
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		int grId = groupIds[position];
		return groups.get(grId);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.group_item, null);
			Preconditions.apply(convertView, 3, 3);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.group_name);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.group_type_icon);
		// Reset on every call, because a recycled row may have had its icon hidden.
		imageView.setVisibility(View.VISIBLE);
		int grId = groupIds[position];
		Language.set(textView, groups.get(grId).name);
		// Restricted access takes precedence over type; Spark.lockFlag picks between the two lock
		// icons.
		if (groups.get(grId).restrictedAccess)
			if (Spark.lockFlag) {
				imageView.setImageResource(R.mipmap.group_type_lock_0);
			} else {
				imageView.setImageResource(R.mipmap.group_type_lock_1);
			}
		else if (groups.get(Integer.valueOf(grId)).type == -5) {
			imageView.setImageResource(R.mipmap.group_type_favorite);
		} else if (groups.get(Integer.valueOf(grId)).type == -4
				|| groups.get(Integer.valueOf(grId)).type == 104) {
			imageView.setImageResource(R.mipmap.group_type_playback);
		} else if (groups.get(Integer.valueOf(grId)).type == -3) {
			imageView.setImageResource(R.mipmap.group_type_all);
		} else {
			// Any other type shows no icon.
			imageView.setVisibility(View.GONE);
		}
		// The tag carries the group id, not the position.
		convertView.setTag(Integer.valueOf(grId));
		return convertView;
	}
}
