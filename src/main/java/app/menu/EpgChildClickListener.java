/*
 * One listener is bound to the EPG list of channel chid. onChildClick checks that the row is a
 * started programme with a catch-up address and finds the channel to play. It asks for the
 * password when needed, then play marks the programme as playing, points the fragment's focus at
 * the EPG row and posts the play message to Spark.playerHandler.
 */
package app.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import org.welbenix.android.AppConfig;
import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.EpgBeans;

import app.adapter.ChannelListAdapter;
import app.adapter.EpgListAdapter;
import app.dialog.Dialogs;
import data.ChannelRegistry;

/**
 * Catch-up: a programme of the EPG list that has already started and has a playbackUrl plays
 * from that address, through the same play message (80) and Bundle keys as a live channel
 * (LiveMenuFragment.playChannel), with the programme's id and name as the item's sub-entry. Channels of level 18 or more ask for the parental password
 * first, unless it was given in this session.
 */
public class EpgChildClickListener implements ExpandableListView.OnChildClickListener {
    public final LiveMenuFragment fragment;
    /**
     * The channel whose EPG this list shows, used to check or look up the channel to play.
     */
    public final int chid;

    public EpgChildClickListener(LiveMenuFragment fragment, int chid) {
        this.fragment = fragment;
        this.chid = chid;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View view, int groupPosition, int childPosition, long id) {
        // Returning false leaves the click to the list's default handling.
        if (!(view.getTag() instanceof EpgBeans.EpgBean)) return false;
        final EpgBeans.EpgBean program = (EpgBeans.EpgBean) view.getTag();
        String url = program.getPlaybackUrl();
        // Start times are compared with the clock shifted by AppConfig.timeOffset; a programme
        // without an address, without a start, or starting later falls through with false.
        long now = System.currentTimeMillis() + AppConfig.timeOffset;
        if (url == null || url.equals("") || program.getTime() == null || program.getTime() > now) return false;
        // The EPG shown may be another channel's (epgSameAs): the channel selected in the list wins.
        Object selected = fragment.focusedChannelView == null ? null : fragment.focusedChannelView.getTag();
        ChannelBean owner = selected instanceof ChannelBean ? (ChannelBean) selected : null;
        // The selected channel is kept only if it is chid or takes its EPG from chid. For example,
        // selected channel 12 with epgSameAs 7 on the EPG of chid 7 plays channel 12; otherwise
        // chid itself is looked up.
        if (owner != null && owner.getChid() != chid && owner.getEpgSameAs() != chid) owner = null;
        if (owner == null && ChannelRegistry.channelsById != null) owner = ChannelRegistry.channelsById.get(chid);
        if (owner == null) return false;
        final ChannelBean channel = owner;
        // For example, level 18 prompts while level 16 plays at once; once unlocked, no channel
        // prompts again in this session.
        if (!Spark.restrictionUnlocked && channel.getLevel() >= 18) {
            Dialogs.Builder builder = new Dialogs.Builder(fragment.getContext());
            builder.positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Spark.restrictionUnlocked = true;
                    // The group rows are redrawn so they reflect the unlock.
                    if (fragment.groupAdapter != null) fragment.groupAdapter.notifyDataSetChanged();
                    play(view, channel, program);
                }
            };
            builder.create().show();
        } else {
            play(view, channel, program);
        }
        // The click is consumed even while the prompt is open, or if it is cancelled.
        return true;
    }

    void play(View view, ChannelBean channel, EpgBeans.EpgBean program) {
        // These static markers drive the playing and selected highlights, so both lists are
        // redrawn right after.
        ChannelListAdapter.playingChid = channel.getChid();
        EpgListAdapter.selectedProgramId = program.getId();
        if (fragment.epgAdapter != null) fragment.epgAdapter.notifyDataSetChanged();
        if (fragment.channelAdapter != null) fragment.channelAdapter.notifyDataSetChanged();
        // The focus state moves to the EPG with this row, the same state EpgGroupClickListener
        // sets.
        fragment.focusState = PrefKeys.FocusTarget.EPG;
        fragment.focusedEpgView = view;
        Message message = new Message();
        message.what = 80;
        Bundle b = new Bundle();
        b.putInt("chid", channel.getChid());
        b.putString("url", program.getPlaybackUrl());
        // The title is prefixed with the channel number when it has one; for example, sid 5 and
        // name News give "5 News".
        if (channel.getSid() > 0)
            b.putString("name", channel.getSid() + " " + channel.getName().getInit());
        else
            b.putString("name", channel.getName().getInit());
        b.putString("subId", program.getId());
        b.putString("subTitle", program.getName());
        b.putString("type", PrefKeys.SourceType.LIVE.name());
        b.putString("menuType", PrefKeys.FocusTarget.EPG.name());
        message.setData(b);
        Spark.playerHandler.sendMessage(message);
    }
}
