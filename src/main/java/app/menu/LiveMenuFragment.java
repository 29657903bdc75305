/*
 * Drives a three-column live TV menu (groups, channels, EPG) for remote-control navigation. A
 * main-looper Handler takes message codes 1, 2 and 3 to load the groups, the channels of a group
 * and the EPG of a channel. Selection listeners post these messages, so moving the highlight in
 * one column refreshes the column to its right. onKey moves focus between the columns on D-pad
 * keys and records the current column in focusState. A search field is debounced through
 * performChannelSearch and submitted by finishChannelSearch, and playChannel sends message 80 to
 * Spark.playerHandler after an age-level gate.
 */
package app.menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mdprime.ottgold.R;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.adapter.ChannelListAdapter;
import app.adapter.EpgListAdapter;
import app.adapter.GroupAdapter2;
import data.ChannelRegistry;
import data.EpgHelper;
import app.dialog.Dialogs;
import app.focus.Strings;
import app.settings.SettingsHelper;
import app.widget.AppToast;
import org.welbenix.android.AppConfig;
import org.welbenix.android.PrefKeys;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.Group;

import ott.SearchDelay;
import ott.design.TvUi;
import ott.vlc.Browse116;
import ott.vlc.ChannelTools;
import ott.vlc.FolderOrder;
import ott.vlc.Folders;
import ott.vlc.Guide;
import ott.vlc.Language;
import ott.vlc.LiveBrowse;
import ott.vlc.Mini101;
import ott.vlc.ReturnPosition;
import ott.vlc.SearchFocus189;

public class LiveMenuFragment extends BaseFragment implements View.OnKeyListener, TextView.OnEditorActionListener {
    public RelativeLayout rl;
    public EditText channelSearchInput;
    public View channelSearchBar;
    /**
     * Pending delayed search Runnable; performChannelSearch removes it from the input view before
     * posting a new one, so only the latest typed text is searched.
     */
    public Runnable searchJob;
    /**
     * Incremented by each performChannelSearch call; the new value is handed to the SearchDelay
     * job it posts.
     */
    public volatile int searchGeneration;
    /**
     * Cleared by performChannelSearch and set to true by finishChannelSearch right after that
     * call, so it ends up true only for a submitted search, not for typing.
     */
    public boolean focusAfterSearch;
    /**
     * When true, the next channel selection neither paints channel_focus_bg nor keeps focus, and
     * the flag resets to false; group selection sets it to true again, so the channel
     * auto-selected after a group change is not highlighted.
     */
    public boolean skipFocusHighlight = true;
    /**
     * Static; when set and a clicked channel differs from lastEpgChannelId, the click loads that
     * channel's EPG instead of playing it; every channel click clears it.
     */
    public static boolean epgSwitchPending = false;
    public static int lastEpgChannelId = 0;
    public static final String LOG_TAG = Strings.text("");
    public View rootView;
    public ListView groupListView;
    public ChannelListAdapter channelAdapter;
    public EpgListAdapter epgAdapter;
    public ExpandableListView epgListView;
    /**
     * Static counters of warning toasts already shown; each toast is shown only while its counter
     * is below the matching AppConfig limit.
     */
    public static int favWarnCount = 0;
    public static int restrictedWarnCount = 0;
    /**
     * Passed to every EpgListAdapter built by message 3.
     */
    public boolean epgEnabled = true;
    public View selectedGroupView;
    public View focusedChannelView = null;
    public View focusedEpgView = null;
    public boolean channelSelected = true;

    /**
     * Set in onResume and not cleared by onPause; loadGroups does nothing until it is true.
     */
    public boolean resumed = false;
    /**
     * Column that currently holds focus (GROUP, CHANNEL or EPG); null after focus leaves the menu
     * for the activity's menu button.
     */
    public PrefKeys.FocusTarget focusState;
    public GroupAdapter2 groupAdapter;
    /**
     * Groups keyed by group id; id -5 is treated as the favorites group by onKey and the
     * long-click handler.
     */
    public HashMap<Integer, Group> groups;

    public ListView channelListView;
    /**
     * Static and replaced by every constructor call, so messages reach the handler of the fragment
     * constructed last.
     */
    public static Handler mainHandler;
    public boolean searchKeyboardShown;

    public LiveMenuFragment() {
        // 1: load groups, 2: load the channels of a group, 3: load the EPG of a channel
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Code 3: arg1 holds the channel id whose EPG is loaded; a null map from EpgHelper
                // hides the EPG column instead of showing an empty one.
                if (msg.what == 3) {
                    int channelId = msg.arg1;
                    if (epgListView == null) {
                        return;
                    } else {
                        HashMap epgMap;
                        epgMap = EpgHelper.loadEpg(channelId);
                        if (epgMap == null) {
                            epgListView.setVisibility(View.GONE);
                        } else {
                            epgAdapter = new EpgListAdapter(epgMap, epgListView, epgEnabled, channelId);
                            if (epgAdapter == null) {
                                epgListView.setVisibility(View.GONE);
                            } else {
                                epgListView.setAdapter(epgAdapter);
                                // Reveals the column again if an earlier empty load hid it.
                                if (epgListView.getVisibility() == View.GONE)
                                    epgListView.setVisibility(View.VISIBLE);
                                // A null group indicator removes the default expand arrow from EPG
                                // group rows.
                                epgListView.setGroupIndicator(null);
                                // Listeners are rebuilt on every load so the child-click listener
                                // carries the channel id of this EPG.
                                epgListView.setOnItemSelectedListener(new EpgItemSelectedListener(LiveMenuFragment.this));
                                epgListView.setOnGroupClickListener(new EpgGroupClickListener(LiveMenuFragment.this));
                                epgListView.setOnChildClickListener(new EpgChildClickListener(LiveMenuFragment.this, channelId));
                            }
                        }
                    }
                } else {
                    // Code 2: arg1 holds a group id; a null map or an unknown id is ignored
                    // without changing the columns.
                    if (msg.what == 2) {
                        int gid = msg.arg1;
                        if (groups != null) {
                            Group group = groups.get(gid);
                            if (group != null) {
                                loadChannels(group.channnels, gid);
                            }
                        }
                    } else if (msg.what == 1) {
                        // Code 1 goes through loadGroups, which keeps its own resumed and
                        // already-loaded guards.
                        loadGroups();
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not generated from the
        // container.
        rootView = inflater.inflate(R.layout.fragment_menu, null);
        rl = rootView.findViewById(R.id.live_menu);
        // The layout, the search field and all three lists share this fragment as key listener;
        // onKey tells them apart by view id.
        rl.setOnKeyListener(this);
        groupListView = rootView.findViewById(R.id.group_listview);
        epgListView = rootView.findViewById(R.id.epg_listview);
        ImageView groupDividerView = rootView.findViewById(R.id.group_split_line);
        ImageView channelDividerView = rootView.findViewById(R.id.channel_split_line);
        ImageView epgDividerView = rootView.findViewById(R.id.epg_split_line);
        channelListView = rootView.findViewById(R.id.channel_listview);
        channelSearchInput = rootView.findViewById(R.id.group_ch_search);
        channelSearchBar = rootView.findViewById(R.id.grouch_ch_search_v);
        channelSearchInput.setOnKeyListener(this);
        channelSearchInput.setOnEditorActionListener(this);
        groupListView.setOnKeyListener(this);
        channelListView.setOnKeyListener(this);
        epgListView.setOnKeyListener(this);
        // The watcher and the focus listener receive this fragment so they can start searches and
        // track keyboard state.
        channelSearchInput.addTextChangedListener(new app.menu.ChannelSearchWatcher(this));
        channelSearchInput.setOnFocusChangeListener(new ChannelSearchFocusListener(this));
        RelativeLayout.LayoutParams groupListViewLp = (RelativeLayout.LayoutParams) groupListView.getLayoutParams();
        RelativeLayout.LayoutParams channelListViewLp = (RelativeLayout.LayoutParams) channelListView.getLayoutParams();
        channelListView.setLayoutParams(channelListViewLp);
        // The menu is locked to landscape while the view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        TvUi.bindMenu(this, rootView);
        Guide.bind(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.i(Strings.text(""), Strings.text(""));
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(Strings.text(""), Strings.text(""));
        super.onResume();
        resumed = true;
    }

    /**
     * Scrolls the groups ListView to the given group.
     *
     * @param groupId The desired group Id
     */
    public void scrollToGroup(int groupId) {
        // Does nothing while the group column is hidden or not built yet.
        if (groupListView == null || groupListView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Focus moves to the group list even if groups are not loaded yet.
        groupListView.requestFocusFromTouch();
        if (groups == null) {
            return;
        }
        // Position comes from the ids sorted ascending and then passed through FolderOrder.live,
        // the same steps loadGroups uses to pick the first group. For example, with ids {-5, 1, 3}
        // left in that order, groupId 3 gives position 2; an id that is absent gives position
        // equal to the number of ids.
        Set<Integer> keySet = groups.keySet();
        Integer[] gs = keySet.toArray(new Integer[0]);
        Arrays.sort(gs);
        FolderOrder.live(this, gs);
        int position = 0;
        for (int i = 0, length = gs.length; i < length; i++) {
            if (gs[i] != groupId) {
                position++;
                continue;
            } else {
                break;
            }
        }
        groupListView.setSelection(position);
    }

    /**
     * Loads the groups in the groups listview.
     * Sends a message for loading channels of the first group.
     */
    public void loadGroups() {
        // Groups can only load after onResume has run, so a message 1 that arrives earlier is
        // logged and dropped.
        if (!resumed) {
            Log.i(LOG_TAG, Strings.text(""));
            return;
        }
        // An existing adapter makes repeated calls no-ops; groups are built only once per list
        // view.
        if (groupListView.getAdapter() != null) {
            //Already loaded
            return;
        }
        // Folders.live builds the displayed group map from the registry groups; a null result
        // leaves the column untouched.
        groups = (HashMap) Folders.live(getContext(), ChannelRegistry.groups);
        if (groups == null) {
            return;
        }
        groupAdapter = new GroupAdapter2(getContext(), groups, groupListView);
        groupListView.setAdapter(groupAdapter);
        // An empty map still gets its adapter, but no listeners are attached and no channel load
        // is queued.
        if (groups == null || groups.size() == 0) {
            Log.i(LOG_TAG, Strings.text(""));
            return;
        }
        if (groupListView.getVisibility() == View.GONE) groupListView.setVisibility(View.VISIBLE);
        groupListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first selection event, fired when the adapter is attached, is not painted with
            // group_focus_bg; later selections are.
            public boolean initialSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When ReturnPosition.ignoreGroup reports true, the selection changes nothing, not
                // even selectedGroupView.
                if (ReturnPosition.ignoreGroup(LiveMenuFragment.this)) {
                    return;
                }
                if (view != null) {
                    selectedGroupView = view;
                    // Row tags must hold the Integer group id; the cast unboxes it.
                    int gid = (int) view.getTag();
                    if (ChannelRegistry.groups != null)
                        Spark.currentGroupType = ChannelRegistry.groups.get(gid).type;
                    // Makes the first channel selected in the newly loaded list skip its
                    // highlight.
                    skipFocusHighlight = true;
                    //Removes previously queued group messages.
                    mainHandler.removeMessages(2);
                    // arg1 carries the group id to the code 2 branch of mainHandler.
                    final Message msg = Message.obtain(mainHandler, 2, gid, 0);
                    mainHandler.sendMessage(msg);
                    if (!initialSelection) {
                        view.setBackgroundResource(R.drawable.group_focus_bg);
                    } else {
                        initialSelection = false;
                    }
                } else {
                    Log.i(Strings.text(""), Strings.text(""));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(Strings.text(""), Strings.text(""));
            }
        });
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(Strings.text(""), "" + position);
                groupListView.requestFocusFromTouch();
                groupListView.setSelection(position);
                focusState = PrefKeys.FocusTarget.GROUP;
                selectedGroupView = view;
                Log.i(Strings.text(""), view.isSelected() + Strings.text("") + view.getTag());
                if (view.getTag() != null) {
                    int gid = (int) view.getTag();
                    // Restricted groups are opened directly only when Spark.restrictionUnlocked is
                    // already set; otherwise a confirmation dialog is shown first.
                    if (groups != null && groups.get(gid) != null && groups.get(gid).restrictedAccess) {
                        // Clears both the unlock flag and the warning counter before queuing the
                        // channel load for this group.
                        if (Spark.restrictionUnlocked) {
                            //reset flag
                            restrictedWarnCount = 0;
                            Spark.restrictionUnlocked = false;
                            groupAdapter.notifyDataSetChanged();
                            mainHandler.removeMessages(2);
                            final Message msg = Message.obtain(mainHandler, 2, gid, 0);
                            mainHandler.sendMessage(msg);
                        } else {
                            Dialogs.Builder builder = new Dialogs.Builder(getContext());
                            // On confirmation the unlock flag is set, the adapter is redrawn,
                            // channels are queued and the clicked row is selected and highlighted
                            // again.
                            builder.positiveListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Spark.restrictionUnlocked = true;
                                    groupAdapter.notifyDataSetChanged();
                                    //Removes previously queued group messages.
                                    mainHandler.removeMessages(2);
                                    final Message msg = Message.obtain(mainHandler, 2, gid, 0);
                                    mainHandler.sendMessage(msg);
                                    groupListView.requestFocusFromTouch();
                                    groupListView.setSelection(position);
                                    view.setBackgroundResource(R.drawable.group_focus_bg);
                                }
                            };
                            builder.create().show();
                        }
                    } else {
                        //Removes previously queued group messages.
                        mainHandler.removeMessages(2);
                        final Message msg = Message.obtain(mainHandler, 2, gid, 0);
                        mainHandler.sendMessage(msg);
                        groupAdapter.notifyDataSetChanged();
                    }
                }
                (view).setBackgroundResource(R.drawable.group_focus_bg);
            }
        });
        // Loads the channels of the first id after sorting and FolderOrder.live, matching the
        // order scrollToGroup uses.
        groupListView.setVerticalScrollBarEnabled(false);
        //Load channels in the first group
        Set<Integer> keySet = groups.keySet();
        Integer[] gs = keySet.toArray(new Integer[keySet.size()]);
        if (gs != null && gs.length > 0) {
            Arrays.sort(gs);
            FolderOrder.live(this, gs);
            int gid = gs[0];
            //Removes previously queued group messages.
            mainHandler.removeMessages(2);
            final Message msg = Message.obtain(mainHandler, 2, gid, 0);
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * Plays a channel
     *
     * @param channel The channel to be played
     */
    public void playChannel(final ChannelBean channel) {
        // ChannelTools.capture sees every request, including those that are then held back by the
        // age dialog.
        ChannelTools.capture(this, channel);
        // Channels with level 18 or more need confirmation while the restriction is locked, so
        // level 17 plays at once and level 18 opens the dialog. Confirming sets the unlock flag
        // and calls playChannel again, which then takes the else branch.
        if (!Spark.restrictionUnlocked && channel.getLevel() >= 18) {
            Dialogs.Builder builder = new Dialogs.Builder(getContext());
            builder.positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Spark.restrictionUnlocked = true;
                    if (groupAdapter != null) {
                        groupAdapter.notifyDataSetChanged();
                    }
                    playChannel(channel);
                }
            };
            builder.create().show();
        } else {
            // If LiveBrowse or Mini101 takes the channel, no play message is sent.
            if (LiveBrowse.selecting(this, channel) || Mini101.selecting(this, channel)) return;
            // Message 80 to the player handler carries the channel id, the first source address,
            // the name (prefixed with the sid when the sid is above 0), two empty strings, source
            // type LIVE and focus target CHANNEL. The channel must have at least one source.
            Message message = new Message();
            message.what = 80;
            Bundle b = new Bundle();
            b.putInt(Strings.text(""), channel.getChid());
            b.putString(Strings.text(""), channel.getSources().get(0).getAddress());
            if (channel.getSid() > 0)
                b.putString(Strings.text(""), channel.getSid() + Strings.text("") + channel.getName().getInit());
            else
                b.putString(Strings.text(""), channel.getName().getInit());
            b.putString(Strings.text(""), "");
            b.putString(Strings.text(""), "");
            b.putString(Strings.text(""), PrefKeys.SourceType.LIVE.name());
            b.putString(Strings.text(""), PrefKeys.FocusTarget.CHANNEL.name());
            message.setData(b);
            Spark.playerHandler.sendMessage(message);
        }
    }

    /**
     * Loads the list of channels in the channels listview and sends a message
     * for the EPG of the first channel to be loaded in the EPG listview.
     *
     * @param channels The channels to be loaded
     * @param groupId  The group the channels belong to
     */
    public final void loadChannels(final List<ChannelBean> channels, int groupId) {
        // The call ends here if the view was never created.
        if (channelListView == null) {
            Strings.text("");
            return;
        }
        // An empty or null list hides both the channel and EPG columns. If either one held focus,
        // focusState falls back to GROUP. The search uses this path with an empty list to clear
        // results.
        if (channels == null || channels.isEmpty()) {
            if (channelListView.hasFocus() || epgListView.hasFocus()) {
                focusState = PrefKeys.FocusTarget.GROUP;
            }
            channelListView.setVisibility(View.GONE);
            epgListView.setVisibility(View.GONE);
            return;
        }
        // Only positive group ids are checked for restriction, so ids such as -5 or -1000 skip it;
        // a positive id must exist in groups.
        if (!Spark.restrictionUnlocked && groupId > 0 && groups.get(groupId).restrictedAccess) {
            if (channelListView.hasFocus() || epgListView.hasFocus()) {
                focusState = PrefKeys.FocusTarget.GROUP;
            }
            channelListView.setVisibility(View.GONE);
            epgListView.setVisibility(View.GONE);
            // The toast shows at most restrictedWarnCount < limit times; with a limit of 3, only
            // the first three blocked attempts warn.
            if (restrictedWarnCount < AppConfig.restrictedWarnLimit) {
                restrictedWarnCount++;
                Spark.showToast(R.string.Click_Restricted_Group);
            }
            Log.i(LOG_TAG, Strings.text(""));
            return;
        }
        // If construction throws, channelAdapter keeps whatever it held before; it is null only if
        // no adapter was ever built.
        try {
            channelAdapter = new ChannelListAdapter(groupId, channels, getContext(), channelListView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (channelAdapter == null) {
            Log.i(LOG_TAG, Strings.text(""));
            return;
        }
        channelListView.setAdapter(channelAdapter);
        if (channelListView.getVisibility() == View.GONE) channelListView.setVisibility(View.VISIBLE);
        channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection removes the pending EPG message and posts a new one 350 ms later,
                // so scrolling fast through channels loads the EPG only for the row the highlight
                // stops on.
                if (view != null) {
                    Browse116.schedule(parent, view);
                    focusedChannelView = view;
                    mainHandler.removeMessages(3);
                    channelSelected = true;
                    ChannelBean curr = (ChannelBean) view.getTag();
                    if (curr != null) {
                        int channelId = curr.getChid();
                        //If this channel has a different epg
                        channelId = curr.getEpgSameAs() > 0 && ChannelRegistry.channelsById.get(curr.getEpgSameAs()) != null ? curr.getEpgSameAs() : channelId;
                        //Send message to load epg
                        Message msg = new Message();
                        msg.what = 3;
                        msg.arg1 = channelId;
                        mainHandler.sendMessageDelayed(msg, 350);
                        if (!skipFocusHighlight) {
                            view.setBackgroundResource(R.drawable.channel_focus_bg);
                        } else {
                            skipFocusHighlight = false;
                            view.clearFocus();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // ChannelTools.favorite may handle the long press itself; otherwise the channel's
                // favorite state is toggled here.
                if (ChannelTools.favorite(LiveMenuFragment.this, view, position)) {
                    return true;
                }
                channelListView.requestFocusFromTouch();
                channelListView.setSelection(position);
                Log.i(Strings.text(""), "" + position);
                ChannelBean channel = (ChannelBean) view.getTag();
                if (channel != null) {
                    // A channel without a playable first source address returns false, so the long
                    // press is not consumed.
                    if (channel.getSources() == null || channel.getSources().size() == 0 || channel.getSources().get(0).getAddress() == null) {
                        return false;
                    }
                    channelAdapter.notifyDataSetChanged();
                    if (epgAdapter != null) {
                        epgAdapter.selectedProgramId = "";
                        epgAdapter.notifyDataSetChanged();
                    }
                    //Get channel id
                    int channelId = channel.getChid();
                    // Favorite ids are stored as decimal strings, and each toggle saves both the
                    // id set and the registry.
                    if (ChannelRegistry.favoriteIds.contains("" + channelId)) {
                        AppToast.makeText(getContext(), channel.getName().getInit() + " " + getContext().getString(R.string.remove_fav), 0).toast.show();
                        ChannelRegistry.favoriteIds.remove("" + channelId);
                        SettingsHelper.saveSet(Strings.text(""), ChannelRegistry.favoriteIds);
                        ChannelRegistry.save();
                        // In the favorites group (-5) the list is swapped for the registry's
                        // current favorites so the removed channel disappears; if that group has
                        // no channel list, message 111 goes to the player handler.
                        if (groupId == -5) {
                            List<ChannelBean> channels1 = ChannelRegistry.groups.get(-5).channnels;
                            if (channels1 != null) {
                                channelAdapter.channels = channels1;
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                Spark.playerHandler.sendEmptyMessage(111);
                            }
                        } else {
                            channelAdapter.notifyDataSetChanged();
                        }
                    } else {
                        AppToast.makeText(getContext(), channel.getName().getInit() + " " + getContext().getString(R.string.favorited), 0).toast.show();
                        ChannelRegistry.favoriteIds.add("" + channelId);
                        SettingsHelper.saveSet(Strings.text(""), ChannelRegistry.favoriteIds);
                        ChannelRegistry.save();
                        // After adding a favorite, groups is replaced by the raw registry map and
                        // pushed into the group adapter so the group list is redrawn.
                        groups = ChannelRegistry.groups;
                        if (groups != null && groups.size() > 0) {
                            groupAdapter.groups = groups;
                            Log.i(Strings.text(""), Strings.text(""));
                            groupAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                channelListView.requestFocusFromTouch();
                channelListView.setSelection(position);
                Log.i(Strings.text(""), "" + position + "" + epgSwitchPending);
                ChannelBean channel = (ChannelBean) view.getTag();
                // In EPG-switch mode, a click on a new channel loads its EPG at once, without the
                // 350 ms delay. Here epgSameAs is used whenever it is above 0, with no registry
                // lookup.
                if (epgSwitchPending && lastEpgChannelId != channel.getChid()) {
                    lastEpgChannelId = channel.getChid();
                    int channelId = channel.getEpgSameAs() > 0 ? channel.getEpgSameAs() : channel.getChid();
                    Log.i(LOG_TAG, Strings.text("") + channelId);
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = channelId;
                    mainHandler.sendMessage(msg);
                } else if (channel != null) {
                    if (channel.getSources() == null || channel.getSources().size() == 0 || channel.getSources().get(0).getAddress() == null) {
                        return;
                    }
                    // playingChid is set before playing, so the adapter refresh below marks the
                    // row as now playing.
                    ChannelListAdapter.playingChid = channel.getChid();
                    if (epgAdapter != null) {
                        epgAdapter.selectedProgramId = "";
                        epgAdapter.notifyDataSetChanged();
                    }
                    String chUrl = channel.getSources().get(0).getAddress();
                    // An empty or null first address stops the click before anything is sent to
                    // the player.
                    if (chUrl == null || chUrl.equals("")) {
                        return;
                    }
                    playChannel(channel);
                    focusState = PrefKeys.FocusTarget.CHANNEL;
                    focusedChannelView = view;
                }
                // Every click leaves EPG-switch mode, whichever branch ran.
                epgSwitchPending = false;
                channelAdapter.notifyDataSetChanged();
                view.setBackgroundResource(R.drawable.channel_focus_bg);
            }
        });
        ChannelTools.loaded(this);
        //Get the first channel in this group list
        List<ChannelBean> channelList = channelAdapter.channels;
        ChannelBean ch1 = channelList.get(0);
        //Get the channel id
        int channelId = ch1.getChid();
        //If this channel has a different epg
        channelId = ch1.getEpgSameAs() > 0 && ChannelRegistry.channelsById.get(ch1.getEpgSameAs()) != null ? ch1.getEpgSameAs() : channelId;
        //Send message to load epg
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = channelId;
        mainHandler.sendMessage(msg);
    }

    /**
     * Sets the visibility of the whole menu layout.
     *
     * @param visibility View.VISIBLE or View.GONE
     */
    public void setMenuVisibility(int visibility) {
        // Does nothing before onCreateView has set rl.
        if (rl != null) {
            rl.setVisibility(visibility);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // TvUi.navigation gets the first chance at every key; when it consumes one, none of the
        // handling below runs.
        if (TvUi.navigation(v, keyCode, event)) return true;
        // Enter or center on the search field acts only on key-up but consumes the down event too.
        // The first press opens the channel keyboard and the next press submits the search.
        if (v == channelSearchInput && (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (searchKeyboardShown) finishChannelSearch();
                else ((Spark) getActivity()).showChannelKeyboard(v);
            }
            return true;
        }
        // Only the first key-down of a press moves focus; repeats from a held key and key-ups go
        // straight to BaseFragment.
        boolean clear = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (!clear) return super.onKey(v, keyCode, event);
        int id = v.getId();
        if (id == R.id.group_listview) {
            // Right moves focus into the channel column only when it is visible, and dims the
            // group row with the hint background.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                Log.i(LOG_TAG, Strings.text(""));
                if (channelListView != null && channelListView.getVisibility() == View.VISIBLE) {
                    Log.i(LOG_TAG, Strings.text(""));
                    channelListView.requestFocus();
                    focusState = PrefKeys.FocusTarget.CHANNEL;
                    if (focusedChannelView != null) {
                        focusedChannelView.setBackgroundResource(R.drawable.channel_focus_bg);
                    }
                    if (groupListView != null) {
                        groupListView.clearFocus();
                    }
                    if (groupListView.getSelectedView() != null) {
                        groupListView.getSelectedView().setBackgroundResource(R.drawable.menu_item_bg_hint);
                    }
                } else if (channelListView != null || channelListView.getVisibility() == View.GONE) {
                    Log.i(LOG_TAG, Strings.text(""));
                    // When the favorites group (-5) has no channel column to enter, a warning
                    // toast shows until favWarnCount reaches AppConfig.favWarnLimit.
                    if (groupListView.getSelectedView() != null && groupListView.getSelectedView().getTag() != null && (int) groupListView.getSelectedView().getTag() == -5 && favWarnCount < AppConfig.favWarnLimit) {
                        favWarnCount++;
                        Spark.showToast(R.string.Fav_channel);
                    }
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                if (groupListView != null) {
                    groupListView.clearFocus();
                    if (groupListView.getSelectedView() != null) {
                        groupListView.getSelectedView().setBackgroundResource(0);
                    }
                }
                Spark spark = (Spark) getActivity();
                spark.menuButton.requestFocus();
                spark.menuButton.setChecked(true);
                focusState = null;
                return true;
            }
        } else if (id == R.id.group_ch_search) {
            // Right from the search field enters the channel column only when it is not GONE; the
            // key is consumed either way.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (channelListView != null && channelListView.getVisibility() != View.GONE) {
                    Strings.text("");
                    channelListView.requestFocus();
                    focusState = PrefKeys.FocusTarget.CHANNEL;
                    if (focusedChannelView != null) {
                        focusedChannelView.setBackgroundResource(R.drawable.channel_focus_bg);
                    }
                    if (groupListView != null) {
                        groupListView.clearFocus();
                    }
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                // Left or back goes to the menu button, with a null check because the fragment may
                // be detached.
                Spark spark = (Spark) getActivity();
                if (spark != null) {
                    spark.menuButton.requestFocus();
                    spark.menuButton.requestFocusFromTouch();
                    spark.menuButton.setChecked(true);
                }
                return true;
            }
        } else if (id == R.id.channel_listview) {
            // Right enters the EPG column only when it is shown, and leaves the channel row with
            // the hint background; the key is consumed either way.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (epgListView != null && epgListView.getVisibility() != View.GONE) {
                    if (channelListView != null) {
                        channelListView.clearFocus();
                    }
                    if (channelListView.getSelectedView() != null) {
                        channelListView.getSelectedView().setBackgroundResource(R.drawable.menu_item_bg_hint);
                    }
                    epgListView.requestFocus();
                    focusState = PrefKeys.FocusTarget.EPG;
                    if (focusedEpgView != null) {
                        focusedEpgView.setBackgroundResource(R.drawable.epg_focus_bg);
                    }
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                if (channelListView != null) {
                    channelListView.clearFocus();
                }
                if (focusedChannelView != null) {
                    focusedChannelView.setBackgroundResource(0);
                }
                if (groupListView != null) {
                    groupListView.requestFocus();
                    if (groupListView.getSelectedView() != null) {
                        groupListView.getSelectedView().setBackgroundResource(R.drawable.group_focus_bg);
                    }
                    focusState = PrefKeys.FocusTarget.GROUP;
                }
                return true;
            }
        } else if (id == R.id.epg_listview) {
            // Returning to the channels clears the EPG highlight and paints the selected channel
            // row with epg_focus_bg.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                if (epgListView != null) {
                    epgListView.clearFocus();
                }
                if (focusedEpgView != null) {
                    focusedEpgView.setBackgroundResource(0);
                }
                if (channelListView != null) {
                    channelListView.requestFocus();
                    if (channelListView.getSelectedView() != null) {
                        channelListView.getSelectedView().setBackgroundResource(R.drawable.epg_focus_bg);
                    }
                    focusState = PrefKeys.FocusTarget.CHANNEL;
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
        }
        return super.onKey(v, keyCode, event);
    }

    /**
     * Null gives an empty key. Otherwise the text is trimmed, lower-cased with the ROOT locale so
     * results do not depend on the device language, and NFD-decomposed so accented letters split
     * into a base letter plus combining marks.
     */
    public static String channelSearchKey(String s) {
        if (s == null) return "";
        return java.text.Normalizer.normalize(s.trim().toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("", "");
    }

    /**
     * Each call cancels the pending job, takes a new generation and clears focusAfterSearch. Text
     * shorter than 2 characters after trimming (for example "a ") clears the list through
     * loadChannels with id -1000, which hides the channel and EPG columns. Longer text posts a
     * SearchDelay 350 ms later and shows a "searching" status. query must not be null.
     */
    public static void performChannelSearch(LiveMenuFragment f, String query) {
        if (f.channelSearchInput == null) return;
        if (f.searchJob != null) {
            f.channelSearchInput.removeCallbacks(f.searchJob);
        }
        final int generation = ++f.searchGeneration;
        f.focusAfterSearch = false;
        final String q = query.trim();
        if (q.length() < 2) {
            f.loadChannels(new ArrayList<>(), -1000);
            f.channelSearchStatus("Escribe al menos 2 letras \u00b7 Buscar/Enter para confirmar");
            return;
        }
        f.searchJob = new SearchDelay(f, q, generation);
        f.channelSearchInput.postDelayed(f.searchJob, 350);
        f.channelSearchStatus("Buscando\u2026");
    }

    /**
     * The status view is found by its tag; if the layout has none, the text is dropped.
     */
    public void channelSearchStatus(String text) {
        if (rootView == null) return;
        View v = rootView.findViewWithTag("channel_search_status");
        if (v != null) Language.set((TextView) v, text);
    }

    /**
     * Submits the current text, then sets focusAfterSearch; the order matters because
     * performChannelSearch clears that flag first.
     */
    public void finishChannelSearch() {
        SearchFocus189.submitted(this);
        if (channelSearchInput != null) {
            performChannelSearch(this, channelSearchInput.getText().toString());
            focusAfterSearch = true;
        }
        Activity activity = getActivity();
        if (activity != null) {
            // Switching the window to a hidden soft-input state, together with the input manager
            // call below, closes the keyboard.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Clearing this makes the next Enter on the search field reopen the keyboard instead of
        // submitting again.
        searchKeyboardShown = false;
        if (channelSearchInput != null) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) channelSearchInput.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(channelSearchInput.getWindowToken(), 0);
            }
            channelSearchInput.clearFocus();
            // The list checked here is the one on screen now, since the posted search runs 350 ms
            // later; focus goes to its first row if it has any, else to the group list.
            ListView list = channelListView;
            if (list != null && list.getVisibility() == View.VISIBLE && list.getCount() > 0) {
                list.requestFocus();
                list.setSelection(0);
            } else if (groupListView != null) {
                groupListView.requestFocus();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME search, done and go actions submit, and so do hardware Enter and center keys;
        // anything else returns false so the default editor handling runs.
        boolean submit = actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO;
        if (!submit && event != null) {
            int key = event.getKeyCode();
            submit = key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || key == KeyEvent.KEYCODE_DPAD_CENTER;
        }
        if (!submit) return false;
        finishChannelSearch();
        return true;
    }


}
