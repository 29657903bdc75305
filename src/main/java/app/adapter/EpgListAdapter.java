/*
 * Backs an ExpandableListView of programme guides for one channel: each group is a day, keyed by
 * the time its day starts, and each child is a programme of that day. The constructor sorts the
 * day keys and builds labels for them. If the channel has no playback, it also drops past days and
 * records, per day, the indexes of programmes that started before now. getChildrenCount subtracts
 * those hidden entries, and getChildView turns a visible position back into a real list index.
 * Binding the group for today expands or collapses it depending on expandAll and records its
 * position in lastGroup.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.welbenix.android.AppConfig;
import org.welbenix.android.Spark;
import org.welbenix.android.SpkApplication;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.EpgBeans;

import ott.vlc.Language;

import app.focus.Strings;
import data.ChannelRegistry;
import ui.Preconditions;

public class EpgListAdapter extends BaseExpandableListAdapter {
    /**
     * The lists are indexed by real position; hidden entries stay in the lists and are skipped
     * only through hiddenIndexes.
     */
    public HashMap<Long, List<EpgBeans.EpgBean>> epgByDay;

    public int chid;
    public List<Long> dayKeys;
    /**
     * The index lists are filled in a rising loop, so each is in ascending order, which the
     * position mapping in getChildView needs. A day with no entry, or any day when the channel has
     * playback, hides nothing.
     */
    public HashMap<Long, ArrayList<Integer>> hiddenIndexes;

    /**
     * Same order and length as dayKeys, so group position i labels dayKeys.get(i).
     */
    public String[] dayLabels;
    public SimpleDateFormat dateFormat = new SimpleDateFormat(
            Strings.text(""),
            Locale.getDefault());

    public ExpandableListView listView;
    public boolean expandAll;
    /**
     * Position of today's group, set each time that group's view is bound.
     */
    public int lastGroup;

    /**
     * Start of the current day as AppConfig.dayStart computes it, for the current time plus
     * AppConfig.timeOffset. Group views compare day keys with it to find today.
     */
    public long todayStartTime;
    /**
     * Static, so it is shared by every instance. A programme whose id matches it shows the
     * live_play icon instead of live.
     */
    public static String selectedProgramId = "";

    static {
        Strings.text("");
    }

    public EpgListAdapter(HashMap<Long, List<EpgBeans.EpgBean>> epgByDay, ExpandableListView listView, boolean expandAll, int chid) {
        new SimpleDateFormat(Strings.text(""), Locale.getDefault());
        int sparkN1 = Spark.n1;
        this.chid = chid;
        this.listView = listView;
        this.expandAll = expandAll;

        this.epgByDay = epgByDay;
        // Working on a copy of the keys means that removing past days below leaves the epgByDay
        // map itself untouched.
        List<Long> sortedDays = new ArrayList<Long>(epgByDay.keySet());
        // The offset-adjusted current time is used both to find today's start and to decide which
        // programmes count as past.
        long timestamp = new Date().getTime() + AppConfig.timeOffset;
        this.todayStartTime = AppConfig.dayStart(timestamp);
        String appTag = AppConfig.appTag;
        Collections.sort(sortedDays);// 排序
        HashMap<Long, ArrayList<Integer>> hiddenItems = new HashMap<Long, ArrayList<Integer>>();
        Log.i(Strings.text(""), Strings.text("") + Spark.n1);
        HashMap<Integer, ChannelBean> channels = ChannelRegistry.channelsById;
        // Without playback, past days are dropped and past programmes of the rest are hidden
        if (channels == null || ChannelRegistry.channelsById.get(chid) == null || !ChannelRegistry.channelsById.get(chid).isHasPlayBack()) {
            Iterator<Long> iterator = sortedDays.iterator();
            while (iterator.hasNext()) {
                long timestamps = iterator.next();
                // Because the keys were sorted first, removing earlier days leaves the rest in
                // ascending order.
                if (timestamps < todayStartTime) {
                    iterator.remove();
                } else {
                    List<EpgBeans.EpgBean> programs = epgByDay.get(timestamps);
                    ArrayList<Integer> items = new ArrayList<>();
                    for (int l = 0; l < programs.size(); l++) {
                        // A programme that started before now is hidden even if it is still
                        // airing. For example, at 20:30 a day with starts at 20:00 and 21:00 hides
                        // index 0 and shows only the 21:00 entry.
                        if (programs.get(l).getTime() < timestamp) {
                            items.add(l);
                        }
                    }

                    hiddenItems.put(timestamps, items);
                }
            }
        }

        this.dayKeys = sortedDays;
        this.dayLabels = new String[sortedDays.size()];
        // Each label uses the shared dateFormat on the day's start time, at the same index as its
        // key.
        for (int j = 0; j < sortedDays.size(); j++) {
            long timestampsx = this.dayKeys.get(j);
            this.dayLabels[j] = this.dateFormat.format(timestampsx);
        }

        hiddenIndexes = hiddenItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return epgByDay.get(dayKeys.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Skip over hidden programmes to find the real position
        if (dayKeys.get(groupPosition) != null && hiddenIndexes.get(dayKeys.get(groupPosition)) != null) {
            ArrayList<Integer> hiddenList = hiddenIndexes.get(dayKeys.get(groupPosition));
            // Every hidden index at or below the running position shifts it up by one. For
            // example, with hidden [0, 1], visible position 0 becomes 1 after index 0, then 2
            // after index 1, so it shows the third programme. An unsorted list would skip too few
            // entries.
            for (Integer index : hiddenList) {
                if (index <= childPosition) {
                    childPosition++;
                }
            }
        }

        List<EpgBeans.EpgBean> programs = epgByDay.get(dayKeys.get(groupPosition));
        String url = programs.get(childPosition).getPlaybackUrl();
        boolean hasPlayBack = url != null && !url.equals("");
        // The layout is chosen only when a view is inflated: a single-line item when the channel
        // has no playback, or is not in the registry, and a two-line item otherwise.
        if (convertView == null) {
            if (ChannelRegistry.channelsById == null || ChannelRegistry.channelsById.get(chid) == null || !ChannelRegistry.channelsById.get(chid).isHasPlayBack()) {
                convertView = View.inflate(parent.getContext(), R.layout.epg_item_1line, null);
            } else {
                convertView = View.inflate(parent.getContext(), R.layout.epg_item, null);
            }

            Preconditions.applyScale(convertView, 3, 3);
        }

        TextView title = (TextView) convertView.findViewById(R.id.epg_item_name);
        TextView time = (TextView) convertView.findViewById(R.id.epg_item_time);
        ImageView playOriInfo = (ImageView) convertView.findViewById(R.id.epg_item_icon);
        if (programs.size() > 0) {
            // This branch fills the name and a start-to-end time range, and shows the play icon
            // and white text only when this programme has a non-empty playback URL. The other
            // branch writes the start time and name into the title alone.
            if (ChannelRegistry.channelsById == null || ChannelRegistry.channelsById.get(chid) == null || ChannelRegistry.channelsById.get(chid).isHasPlayBack()) {
                Language.set(title, programs.get(childPosition).getName());
                if (hasPlayBack) {
                    playOriInfo.setVisibility(View.VISIBLE);
                    title.setTextColor(SpkApplication.getContext().getResources().getColor(R.color.white));
                    time.setTextColor(SpkApplication.getContext().getResources().getColor(R.color.channel_epg_sub_txt));

                    ImageView imageView = (ImageView) convertView.findViewById(R.id.epg_item_icon);
                    // Compares the stored id with selectedProgramId, so the programme now playing
                    // shows live_play and every other one shows live.
                    if (programs.get(childPosition).getId().equals(selectedProgramId)) {
                        imageView.setImageResource(R.mipmap.live_play);
                    } else {
                        imageView.setImageResource(R.mipmap.live);
                    }
                } else {
                    playOriInfo.setVisibility(View.GONE);
                    title.setTextColor(SpkApplication.getContext().getResources().getColor(R.color.channel_epg_no_addr_txt));
                    time.setTextColor(SpkApplication.getContext().getResources().getColor(R.color.channel_epg_no_addr_txt));
                }

                String start = AppConfig.formatTime(programs.get(childPosition).getTime());
                String end = AppConfig.formatTime(programs.get(childPosition).getEndTime());
                Language.set(time, start + Strings.text("") + end);
                convertView.setTag(programs.get(childPosition));
            } else {
                title.setTextColor(SpkApplication.getContext().getResources().getColor(R.color.channel_epg_no_addr_txt));
                Language.set(title, AppConfig.formatTime(programs.get(childPosition).getTime()) + " " + programs.get(childPosition).getName());
            }

            // The chid goes under a separate tag key so that it does not replace the programme
            // bean set as the plain tag.
            convertView.setTag(R.id.chid, chid);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns the day's programme count minus its hidden count. For example, 10 programmes
        // with 3 hidden give 7 rows. A missing or empty list gives 0 without looking at
        // hiddenIndexes.
        List<EpgBeans.EpgBean> programs = epgByDay.get(dayKeys.get(groupPosition));
        if (programs == null || programs.size() <= 0) {
            return 0;
        }

        int hiddenCount = hiddenIndexes.get(dayKeys.get(groupPosition)) == null ? 0 : hiddenIndexes.get(dayKeys.get(groupPosition)).size();
        return programs.size() - hiddenCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dayKeys.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return dayKeys.size() > 0 ? dayKeys.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.epg_day_item, null);
            Preconditions.applyScale(convertView, 3, 3);
        }

        TextView day = (TextView) convertView.findViewById(R.id.epg_day_text);
        if (dayKeys.get(groupPosition) != null && dayKeys.size() > 0) {
            Language.set(day, dayLabels[groupPosition]);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.epg_group_arrow);
            if (isExpanded) {
                imageView.setImageResource(R.mipmap.down);
            } else {
                imageView.setImageResource(R.mipmap.up);
            }
            // The day key is unboxed for the comparison. Because this runs on every bind of
            // today's group, its expanded state is reset to match expandAll each time its view is
            // drawn.
            if (todayStartTime == dayKeys.get(groupPosition)) {
                if (expandAll) {
                    listView.expandGroup(groupPosition);
                } else {
                    listView.collapseGroup(groupPosition);
                }

                lastGroup = groupPosition;
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are plain positions, which change whenever the group or child lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
