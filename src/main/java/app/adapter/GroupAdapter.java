/*
 * Shows the first-level folders of a catalogue as a focusable RecyclerView list. The constructor
 * takes the folder SparseArray through Folders.sparse, collects its keys into groupIds, sorts them
 * in ascending order and hands the array to FolderOrder.adapter and CinemaOrder6.order. Adapter
 * position i shows the folder stored under groupIds[i]. When a different position gains focus, the
 * bind sends a handler message with what 2 that carries the sub-groups of the focused folder, and
 * selectedPosition makes sure each new focus is sent once.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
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

import org.welbenix.android.beans.GroupL1;

import ott.vlc.CinemaOrder6;
import ott.vlc.CinemaUp13;
import ott.vlc.FolderOrder;
import ott.vlc.Folders;
import ott.vlc.Language;

import app.focus.Strings;
import org.welbenix.android.AppConfig;
import ui.Preconditions;

public class GroupAdapter extends BaseSelectAdapter {

    public SparseArray<GroupL1> groups;
    public Context context;
    public Handler handler;
    /**
     * Position whose sub-groups were last sent. It starts at 0, so focus on position 0 sends
     * nothing until another position has been focused first.
     */
    public int selectedPosition = 0;
    /**
     * Sorted group keys, where the index is the adapter position. Any later change to the order
     * changes which folder each row shows.
     */
    public Integer[] groupIds;

    static {
        Strings.text("");
    }


    public GroupAdapter(SparseArray<GroupL1> groups, Context context, Handler handler) {
        super(context, 1);
        this.groups = Folders.sparse(context, groups, 1);
        context.getResources().getDrawable(R.drawable.group_l1_bg);
        context.getResources().getDrawable(R.drawable.dialog_btn_bg_focused);
        this.context = context;
        this.handler = handler;

        HashSet<Integer> set = new HashSet<>();
        Integer[] groupIds;

        // 遍历SparseArray的所有key，将它们添加到HashSet中
        for (int i = 0; i < this.groups.size(); i++) {
            int key = this.groups.keyAt(i);
            set.add(key);
            Strings.text("");
            Strings.text("");
            this.groups.keyAt(i);
        }

        // 将HashSet转换为Integer数组
        groupIds = set.toArray(new Integer[set.size()]);
        this.groupIds = groupIds;
        // The field was assigned before this sort, but it points at the same array, so
        // this.groupIds ends up sorted as well.
        Arrays.sort(groupIds);
        // Receives the array after it has been sorted.
        FolderOrder.adapter(this, groupIds, 1);
        String tag = Strings.text("");
        String message = Strings.text("") + groupIds.length;
        boolean logEnabled = AppConfig.logEnabled;
        Log.i(tag, message);
        CinemaOrder6.order(this);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // When CinemaOrder6.bind returns true it has already bound the row, so only the CinemaUp13
        // styling is applied and the default binding is skipped.
        if (CinemaOrder6.bind(this, holder, i)) {
            CinemaUp13.style(holder);
            return;
        }
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        final boolean focused = i == focusedPosition;
        viewHolder.itemView.setSelected(focused);

        int groupId = groupIds[i];
        Strings.text("");
        groups.size();
        Strings.text("");
        Strings.text("");

        // Assumes every key in groupIds is still in groups. A missing key makes get return null
        // and fails on .name.
        String folderName = groups.get(groupId).name;
        Language.set(viewHolder.nameView, groups.get(groupId).name);
        viewHolder.nameView.setTag(groupId);
        if (focused) {
            viewHolder.nameView.setTextColor(Color.WHITE);
            // A negative focusState marks the row as the last focus while focus sits elsewhere,
            // and gives it a different background.
            if (focusState >= 0) {
                viewHolder.nameView.setBackgroundResource(R.drawable.dialog_btn_bg_focused);
            } else {
                viewHolder.nameView.setBackgroundResource(R.drawable.dialog_btn_bg_last_focus);
            }
            // Send the sub-groups of a newly focused folder only once
            if (selectedPosition != focusedPosition) {
                // Dropping any pending message first means that, when focus moves quickly, only
                // the latest folder's sub-groups are delivered.
                handler.removeMessages(2);
                Message message = new Message();
                message.what = 2;
                Bundle bundle = new Bundle();
                bundle.putSerializable(Strings.text(""), groups.get(groupId).groups);
                message.setData(bundle);
                handler.sendMessage(message);
                selectedPosition = focusedPosition;
            }
        } else {
            // Alpha 0x8F is 143 of 255, about 56 percent, so unfocused names show as dimmed white.
            viewHolder.nameView.setTextColor(0x8FFFFFFF);
            viewHolder.nameView.setBackgroundResource(R.drawable.group_l1_bg);
        }

        CinemaUp13.style(viewHolder);

        // A new listener is set on every bind, so a recycled holder never keeps a stale one.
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
