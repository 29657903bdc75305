/*
 * Lists the VOD sub-folders of one category and asks the page for the contents of the folder under
 * the cursor. The constructor narrows the folders through Folders.sparse with kind 2, sorts their
 * keys into groupIds, and FolderOrder then works on that array. The load request is a side effect
 * of binding, so cursor moves made by BaseSelectAdapter or GroupClickListener reach the page
 * through notifyItemChanged.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mdprime.ottgold.R;

import java.util.Arrays;

import org.welbenix.android.beans.Group;

import ott.vlc.FolderOrder;
import ott.vlc.Folders;
import ott.vlc.Language;
import ui.Preconditions;

/**
 * The VOD sub-folders of the chosen category. The folder under the cursor is the one shown: when
 * the cursor lands on another folder the page's handler gets what=3 with the folder's id (arg1) and
 * url (obj), and loads its titles. Hidden folders and the folder order follow Settings (kind 2).
 */
public class GroupAdapter3 extends BaseSelectAdapter {

    public SparseArray<Group> groups;
    public Context context;
    public Handler handler;
    /**
     * The cursor position whose folder was last requested. It starts at 0, like the cursor, so
     * binding alone never requests the first folder.
     */
    public int selectedPosition = 0;
    /**
     * Sets the row order: groupIds[position] is the key, in groups, of the folder shown at that
     * position.
     */
    public Integer[] groupIds;

    public GroupAdapter3(SparseArray<Group> groups, Context context, Handler handler) {
        super(context, 2);
        this.groups = Folders.sparse(context, groups, 2);
        this.context = context;
        this.handler = handler;
        groupIds = new Integer[this.groups.size()];
        for (int i = 0; i < this.groups.size(); i++) {
            groupIds[i] = this.groups.keyAt(i);
        }
        Arrays.sort(groupIds);
        FolderOrder.adapter(this, groupIds, 2);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        boolean focused = position == focusedPosition;
        viewHolder.itemView.setSelected(focused);
        int groupId = groupIds[position];
        Group group = groups.get(groupId);
        Language.set(viewHolder.nameView, group.name);
        viewHolder.nameView.setTag(groupId);
        if (focused) {
            viewHolder.nameView.setTextColor(Color.WHITE);
            // focusState is 2 while the list holds the focus and -1 otherwise, so the cursor row
            // is drawn either as focused or as last focused.
            if (focusState >= 0) {
                viewHolder.nameView.setBackgroundResource(R.drawable.dialog_btn_bg_focused);
            } else {
                viewHolder.nameView.setBackgroundResource(R.drawable.dialog_btn_bg_last_focus);
            }
            // Load the titles of a newly focused folder only once
            if (selectedPosition != focusedPosition) {
                // Drops any request for an earlier folder that the handler has not yet handled, so
                // quick moves across several folders leave only the latest one.
                handler.removeMessages(3);
                handler.sendMessage(Message.obtain(handler, 3, groupId, 0, group.url));
                selectedPosition = focusedPosition;
            }
        } else {
            // An ARGB value: white at alpha 0x8F, about 56 percent opaque, used for the rows off
            // the cursor.
            viewHolder.nameView.setTextColor(0x8FFFFFFF);
            viewHolder.nameView.setBackgroundResource(R.drawable.group_l1_bg);
        }
        viewHolder.itemView.setOnClickListener(new GroupClickListener(this));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.vod_group_l1_item, parent, false);
        return new GroupViewHolder(view);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.group_l1_name);
            Preconditions.applyScale(itemView, 3, 3);
        }
    }
}
