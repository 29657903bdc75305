/*
 * Hosts a remote-driven video-on-demand browser made of a top-level group list, a second-level
 * group row and a channel grid, with an on-screen search keyboard. The static main-looper handler
 * is the hub: adapters post to it to rebuild the second-level row (what 2), load a group's
 * channels (what 3), refresh every list (what 1) or drop a removed channel (what 0). loadChannels
 * serves a group from the favorites store or the static cache, or else fetches it with OkGo. It
 * installs a ChannelAdapter only if the group is still current and accessible. onCreateView must
 * find every view before the layout helpers run, and refreshLists does nothing until onResume has
 * set resumed.
 */
package app.menu;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.welbenix.android.AppConfig;
import org.welbenix.android.Spark;
import org.welbenix.android.SpkApplication;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.Group;
import org.welbenix.android.beans.GroupBeanModel;
import org.welbenix.android.keyboard.custom.MyKeyBoardView;
import org.welbenix.android.HttpConfig;
import org.welbenix.android.PrefKeys.FocusTarget;

import ott.vlc.Catalog134;
import ott.vlc.Cinema139;
import ott.vlc.CinemaSwap4;
import ott.vlc.Language;
import ott.vlc.LoadingNotice133;
import ott.vlc.Search124;
import ott.vlc.SearchLayout122;
import ott.vlc.VodLoad;

import app.adapter.ChannelAdapter;
import app.adapter.GroupAdapter;
import app.adapter.GroupAdapter3;
import app.adapter.GroupL1Adapter;
import app.adapter.SpaceDecoration;

import app.data.AuthSession;
import app.data.ChannelData;
import app.focus.Strings;
import util.Prefs;
import app.widget.ItemSpacing;

/**
 * Registers itself as the key, focus, click and touch listener of its own views, so each callback
 * picks its branch by comparing view ids.
 */
public class VodFragment extends BaseFragment  implements View.OnKeyListener, View.OnFocusChangeListener, View.OnClickListener, View.OnTouchListener{
    public static final String TAG = Strings.decode("");
    public View rootView;
    public RecyclerView groupL1View;
    public RecyclerView groupView;
    public RecyclerView groupL1ViewV;
    public RecyclerView groupViewV;
    /**
     * Static, so the grid, the favorites hint, the handler and the flags below point at whatever
     * the most recently created instance set.
     */
    public static RecyclerView channelView;
    public GroupAdapter groupL1Adapter;
    public GroupL1Adapter groupL1AdapterV;
    public GroupAdapter3 groupAdapter;
    public ChannelAdapter channelAdapter;
    public GridLayoutManager gridLayoutManager;
    public RelativeLayout vodMenu;
    public ProgressBar loadingProgress;
    public static RelativeLayout favoriteHint;
    public LinearLayout keyboardLayout;
    public ImageButton searchButton;
    public FrameLayout searchButtonV;
    public ImageView searchIcon;
    public TextView searchText;
    public ImageButton backspaceButton;
    public ImageButton deleteButton;
    public EditText searchEditText;
    public MyKeyBoardView keyboard;

    /**
     * Per-group channel lists keyed by the group id as a string; onCreateView builds a new cache
     * each time, which drops all earlier entries.
     */
    public static Cache<String, List<ChannelBean>> channelCache;

    /**
     * Assigned in the constructor; each adapter built here receives the value current at the
     * moment it is built.
     */
    public static Handler handler;

    /**
     * Set to MENU, SEARCH or GROUPS at the points where focus leaves this screen or is pulled back
     * to the group row.
     */
    public static FocusTarget focusTarget = FocusTarget.MENU;

    /**
     * Static, so the search state outlives a recreated view; updateLayout reads it to show or hide
     * the keyboard.
     */
    public static boolean searchActive = false;
    /**
     * Chooses between the horizontal L1 list and group row and their vertical counterparts;
     * setupLayout sets it.
     */
    public boolean useHorizontal;

    public RelativeLayout l1Menu;
    public RelativeLayout l1MenuV;

    /**
     * Stays false until the first onResume; refreshLists returns early while it is false.
     */
    public boolean resumed = false;

    public VodFragment() {
        // Bound to the main looper, so message handling touches views on the UI thread whichever
        // thread sends.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 0: {
                        // arg1 carries the adapter position of the removed channel.
                        int pos = message.arg1;
                        Log.i(Strings.decode(""), "" + pos);
                        // Repoints the adapter at the list stored under key -1 before notifying,
                        // so the grid shows the already shortened list; the full data-set change
                        // that follows rebinds every item.
                        channelAdapter.channels = ChannelData.groups.get(-1).channnels;
                        channelAdapter.notifyItemRemoved(pos);
                        channelAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 1:
                        Log.i(Strings.decode(""), Strings.decode(""));
                        refreshLists();
                        break;
                    case 2: {
                        // Drops any pending channel load first, so a load queued for the old
                        // second-level row cannot run after the row is replaced.
                        removeMessages(3);
                        // The bundle holds a serializable set of selected L1 group ids; a null set
                        // leaves the new row empty.
                        HashSet<?> ids = (HashSet<?>) message.getData().getSerializable(Strings.decode(""));
                        Log.i(Strings.decode(""), Strings.decode("") + ids);
                        // collect the tags of the selected L1 groups
                        SparseArray<Group> groups = new SparseArray<>();
                        // SparseArray keeps its keys in ascending order, so the row is ordered by
                        // tag id, and a tag id seen twice keeps only the last tag.
                        if (ids != null) {
                            List<GroupBeanModel> models = ChannelData.groupModels;
                            if (models != null) {
                                for (GroupBeanModel model : models) {
                                    if (ids.contains(model.group_id)) {
                                        for (ChannelBean.TagsBean bean : model.items) {
                                            Group group = new Group();
                                            group.name = bean.getName().getInit();
                                            group.id = bean.getId();
                                            group.url = bean.url;
                                            group.restrictedAccess = bean.isRestrictedAccess();
                                            groups.put(group.id, group);
                                        }
                                    }
                                }
                            }
                            // When none of the selected L1 groups has tags, the row falls back to
                            // Popular (-10) and Favorites (-5); ascending key order puts Popular
                            // first.
                            if (groups.size() == 0) {
                                Group popular = new Group();
                                popular.name = SpkApplication.getInstance().getString(com.mdprime.ottgold.R.string.Popular);
                                popular.id = -10;
                                groups.put(-10, popular);
                                Group favorites = new Group();
                                favorites.name = SpkApplication.getInstance().getString(com.mdprime.ottgold.R.string.Favorites);
                                favorites.id = -5;
                                groups.put(-5, favorites);
                            }
                        }
                        GroupAdapter3 ga = new GroupAdapter3(groups, getActivity(), handler);
                        Log.i(TAG, Strings.decode("") + groups.size() + Strings.decode("") + groups);

                        // Only the row of the current orientation gets the new adapter; the hidden
                        // row keeps its old one.
                        if(useHorizontal)
                            groupView.swapAdapter(ga, false);
                        else
                            groupViewV.swapAdapter(ga, false);
                        VodLoad.first(VodFragment.this, ga);
                        break;
                    }
                    case 3: {
                        // arg1 is the group id and obj the group's URL, which may be null or
                        // empty; loadChannels then resolves it.
                        int id = message.arg1;
                        String url = (String) message.obj;
                        // Group -20 ignores obj and builds its URL from the VOD base plus the
                        // literal suffix -20.
                        if(id == -20)
                            loadChannels(-20, AuthSession.buildUrl(AuthSession.baseUrl(AuthSession.UrlKey.VOD) + Strings.decode("") + "-20"));
                        else
                            loadChannels(id, url);
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(message);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated with a null parent, so the layout params of the XML root are not applied.
        rootView = inflater.inflate(com.mdprime.ottgold.R.layout.fragment_vod,null);
        vodMenu = (RelativeLayout) rootView.findViewById(com.mdprime.ottgold.R.id.vod_menu);
        vodMenu.setOnKeyListener(this);
        // Zero spacing on every side, applied to the channel grid below.
        ItemSpacing itemSpacing = new ItemSpacing(0, 0, 0, 0);

        groupL1View = (RecyclerView) rootView.findViewById(com.mdprime.ottgold.R.id.groupL1_rview);
        groupView = (RecyclerView) rootView.findViewById(com.mdprime.ottgold.R.id.group_rview);
        groupL1ViewV = (RecyclerView) rootView.findViewById(com.mdprime.ottgold.R.id.groupL1_rview_v);
        groupViewV = (RecyclerView) rootView.findViewById(com.mdprime.ottgold.R.id.group_rview_v);
        l1Menu = (RelativeLayout) rootView.findViewById(com.mdprime.ottgold.R.id.l1menu);
        l1MenuV = (RelativeLayout) rootView.findViewById(com.mdprime.ottgold.R.id.l1menu_v);

        channelView = (RecyclerView) rootView.findViewById(com.mdprime.ottgold.R.id.channel_rview);

        // Needs the list and menu views found above, since it sets their visibility, layout
        // managers and focus listeners.
        setupLayout();

        // The column count comes from AppConfig; refreshLists reapplies it to this same manager.
        gridLayoutManager = new GridLayoutManager(getContext(), AppConfig.gridColumns,
                LinearLayoutManager.VERTICAL, false);
        channelView.addItemDecoration(itemSpacing);

        channelView.setLayoutManager(gridLayoutManager);
        // Focus landing on the grid itself is redirected in onFocusChange.
        channelView.setOnFocusChangeListener(this);

        groupView.setOnKeyListener(this);
        groupL1View.setOnKeyListener(this);
        groupViewV.setOnKeyListener(this);
        groupL1ViewV.setOnKeyListener(this);
        channelView.setOnKeyListener(this);

        // progress
        loadingProgress = (ProgressBar) rootView.findViewById(com.mdprime.ottgold.R.id.loading_progress);
        // favorite hint
        favoriteHint = (RelativeLayout) rootView.findViewById(com.mdprime.ottgold.R.id.favorite_hint);
        // Hidden until a favorites load comes back empty.
        favoriteHint.setVisibility(View.GONE);

        searchButton = (ImageButton) rootView.findViewById(com.mdprime.ottgold.R.id.searchBtn);
        searchButton.setOnKeyListener(this);
        searchButton.setOnClickListener(this);
        // Each button gets click, key and touch listeners: onTouch turns a finger release into a
        // click, and onKey handles the D-pad.
        searchButton.setOnTouchListener(this);

        backspaceButton = (ImageButton) rootView.findViewById(com.mdprime.ottgold.R.id.backspace_btn);
        backspaceButton.setOnKeyListener(this);
        backspaceButton.setOnClickListener(this);
        backspaceButton.setOnTouchListener(this);

        deleteButton = (ImageButton) rootView.findViewById(com.mdprime.ottgold.R.id.delete_btn);
        deleteButton.setOnKeyListener(this);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnTouchListener(this);

        searchButtonV = (FrameLayout) rootView.findViewById(com.mdprime.ottgold.R.id.searchBtn_v);
        searchIcon = (ImageView) rootView.findViewById(com.mdprime.ottgold.R.id.img_search);
        searchText = (TextView) rootView.findViewById(com.mdprime.ottgold.R.id.tv_search);
        searchButtonV.setOnKeyListener(this);
        searchButtonV.setOnClickListener(this);
        searchButtonV.setOnTouchListener(this);

        keyboard = (MyKeyBoardView) rootView.findViewById(com.mdprime.ottgold.R.id.keyboardView);
        searchEditText = (EditText) rootView.findViewById(com.mdprime.ottgold.R.id.searchET);
        searchEditText.setOnKeyListener(this);
        // The on-screen keyboard types into the search field, and SearchTextWatcher reacts to the
        // field's text changes.
        keyboard.setOnKeyClickListener(new KeyClickListener(this));
        keyboard.setEditText(searchEditText);
        searchEditText.addTextChangedListener(new SearchTextWatcher(this));

        keyboardLayout = (LinearLayout) rootView.findViewById(com.mdprime.ottgold.R.id.keyboard_layout);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) channelView.getLayoutParams();
        // Runs after keyboardLayout is found, because updateLayout shows or hides it.
        updateLayout();

        // Holds at most 200 groups, each dropped 60 minutes after it was stored.
        channelCache = CacheBuilder.newBuilder()
                .maximumSize(200L)
                .expireAfterWrite(60L, TimeUnit.MINUTES)
                .build();

        // Locks the host activity to landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View view = rootView;
        Cinema139.attach(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.i(Strings.decode(""), Strings.decode(""));
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(Strings.decode(""), Strings.decode(""));
        super.onResume();
        // refreshLists ignores calls until this flag is set, so it must be set before the refresh
        // below.
        resumed = true;
        // Builds the lists only while no channel adapter exists yet; later resumes keep the
        // current grid.
        if(channelAdapter == null)
            refreshLists();
    }

    /**
     * Decides whether a tag id may show channels; a restricted tag passes only when
     * Spark.restrictionUnlocked is set. A denied group also moves focus back to the group row,
     * hides the channel grid and may show a toast.
     */
    public final boolean isGroupAccessible(int indexOfGroup) {
        ChannelBean.TagsBean group = ChannelData.findTag(indexOfGroup);
        // A tag id that findTag does not know counts as accessible.
        if ((group != null ? !group.isRestrictedAccess() : true) || Spark.restrictionUnlocked) {
            return true;
        }
        // Focus is pulled back to the group row unless Spark.focusLock is set and the grid does
        // not hold focus.
        if (!Spark.focusLock || channelView.hasFocus()) {
            if (useHorizontal) {
                groupView.requestFocus();
            } else {
                groupViewV.requestFocus();
            }
            focusTarget = FocusTarget.GROUPS;
        }

        // Hidden so the previous group's channels are not left on screen under the locked group.
        channelView.setVisibility(View.GONE);
        // The static counter limits the toast for the whole process: with a limit of 3, only the
        // first three denials show it.
        if (restrictedHintCount < AppConfig.restrictedHintLimit) {
            restrictedHintCount++;
            Spark.showToast(com.mdprime.ottgold.R.string.Click_Restricted_Group);
        }

        Log.i(TAG, Strings.decode(""));
        return false;
    }
    public static int restrictedHintCount = 0;

    /**
     * Selects the L1 group holding the tag with the given id and moves the group selection to that tag.
     */
    public void focusGroup(int targetId) {
        // -65535 marks not found; gIndex counts the L1 models scanned before the match, and cIndex
        // is the tag's index inside its model.
        int gIndex = 0 , cIndex = -65535;
        Iterator it = ChannelData.groupModels.iterator();
        while(it.hasNext()) {
            GroupBeanModel g = (GroupBeanModel) it.next();
            int ci = 0;
            Iterator it2 = g.items.iterator();
            while(it2.hasNext()) {
                ChannelBean.TagsBean tb = (ChannelBean.TagsBean) it2.next();
                if(tb.getId() == targetId) {
                    cIndex = ci;
                    break;
                }
                ci++;
            }
            if(cIndex != -65535)
                break;
            gIndex++;
        }
        // An unknown tag id leaves selection and focus unchanged.
        if(cIndex == -65535)
            return;
        // Shifted by one to map the model index to the L1 adapter position: a tag in the third
        // model (index 2) selects position 3.
        gIndex++;
        // Captured as final so the delayed runnables can use it.
        final int target = cIndex;
        if(useHorizontal) {
            // Setting selectedPosition and then calling performClick makes the L1 list act on the
            // target group, which can replace the second-level adapter.
            groupL1View.requestFocusFromTouch();
            groupL1Adapter.selectedPosition = gIndex;
            groupL1View.performClick();

            groupView.requestFocus();
            groupView.requestFocusFromTouch();
            // focus to position 0
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    GroupAdapter3 ga = (GroupAdapter3) groupView.getAdapter();
                    // The old selected position is refreshed too, so its highlight is cleared.
                    int last_cg = ga.selectedPosition;
                    ga.selectedPosition = 0;
                    ga.focusedPosition = 0;
                    ga.notifyItemChanged(0);
                    ga.notifyItemChanged(last_cg);
                }
            }, 100);
            // focus to position channel target
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    groupView.requestFocus();
                    groupView.requestFocusFromTouch();
                    GroupAdapter3 ga = (GroupAdapter3) groupView.getAdapter();
                    int last_cg = ga.selectedPosition;
                    ga.selectedPosition = target;
                    ga.notifyItemChanged(ga.selectedPosition);
                    // Scrolls so the target is on screen even when it lies beyond the items
                    // currently visible.
                    ga.recyclerView.scrollToPosition(ga.selectedPosition);
                    ga.notifyItemChanged(target);
                    ga.notifyItemChanged(last_cg);
                }
            }, 500);
        } else {
            // Same sequence for the vertical L1 list and its group row.
            groupL1ViewV.requestFocusFromTouch();
            groupL1AdapterV.selectedPosition = gIndex;
            groupL1ViewV.performClick();

            groupViewV.requestFocus();
            groupViewV.requestFocusFromTouch();
            // focus to position 0
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    GroupAdapter3 ga = (GroupAdapter3) groupViewV.getAdapter();
                    int last_cg = ga.selectedPosition;
                    ga.selectedPosition = 0;
                    ga.focusedPosition = 0;
                    ga.notifyItemChanged(0);
                    ga.notifyItemChanged(last_cg);
                }
            }, 100);
            // focus to position channel target
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    groupViewV.requestFocus();
                    groupViewV.requestFocusFromTouch();
                    GroupAdapter3 ga = (GroupAdapter3) groupViewV.getAdapter();
                    int last_cg = ga.selectedPosition;
                    ga.selectedPosition = target;
                    ga.notifyItemChanged(ga.selectedPosition);
                    ga.recyclerView.scrollToPosition(ga.selectedPosition);
                    ga.notifyItemChanged(target);
                    ga.notifyItemChanged(last_cg);
                }
            }, 500);
        }
    }

    /**
     * Sends message 105 on the app's main handler; returning true lets key handlers consume the
     * event.
     */
    public final boolean openHome() {
        Log.i(TAG, Strings.decode(""));
        Spark.mainHandler.sendEmptyMessage(105);
        return true;
    }

    /**
     * Rebuilds the L1 and group adapters from ChannelData and shows the list pair for the current
     * orientation.
     */
    public void refreshLists() {
        Log.i(TAG, Strings.decode(""));
        // Skipped before the first onResume and while the fragment has no activity, since the
        // adapters need getActivity().
        if(!resumed) {
            Log.i(TAG, Strings.decode(""));
            return;
        }
        if(getActivity() == null) {
            Log.i(TAG, Strings.decode(""));
            return;
        }
        // Layout, column count and search layout are refreshed even when there is no group data to
        // show.
        updateLayout();
        gridLayoutManager.setSpanCount(AppConfig.gridColumns);
        SearchLayout122.layout(this);

        if(groupL1View == null || groupView == null || groupL1ViewV==null || groupViewV == null) return;
        // With no groups loaded, the old adapters stay in place.
        if((ChannelData.groups == null || ChannelData.groups.size() == 0)) return;

        // If an adapter constructor throws, the fields keep their earlier adapters (or null), and
        // those are installed below.
        try {
            groupL1Adapter = new GroupAdapter(ChannelData.groupsL1, getActivity(), handler);
            groupL1AdapterV = new GroupL1Adapter(ChannelData.groupsL1, getActivity(), handler);
            groupAdapter = new GroupAdapter3(ChannelData.groups, getActivity(), handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(useHorizontal) {
            l1MenuV.setVisibility(View.GONE);
            groupViewV.setVisibility(View.GONE);
            l1Menu.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.VISIBLE);
            groupL1View.setVisibility(View.VISIBLE);
            groupL1ViewV.setVisibility(View.VISIBLE);
            groupL1View.setAdapter(groupL1Adapter);
            groupView.setAdapter(groupAdapter);
        } else {
            l1MenuV.setVisibility(View.VISIBLE);
            l1Menu.setVisibility(View.GONE);
            groupViewV.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.GONE);
            groupL1ViewV.setVisibility(View.VISIBLE);
            groupL1View.setVisibility(View.GONE);
            groupL1ViewV.setAdapter(groupL1AdapterV);
            groupViewV.setAdapter(groupAdapter);
        }

        // A spinner left over from an earlier load is hidden before VodLoad.start runs.
        if(loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE)
            loadingProgress.setVisibility(View.GONE);

        VodLoad.start(this);
    }

    /**
     * Id of the most recently requested group; volatile, and compared in the network callback to
     * drop responses for a group the user has already left.
     */
    public volatile int currentGroupId = 0;
    /**
     * Shows a group's channels: Favorites (-5) come from Spark.favorites and other groups from
     * channelCache, and anything not found is fetched. An empty url is resolved from the group's
     * tags, or for Popular (-10) from the VOD base.
     */
    public final void loadChannels(final int groupId, String url) {
        // VodLoad.url may rewrite the url before anything else runs; returning while channelView
        // is null leaves currentGroupId unchanged.
        url = VodLoad.url(this, groupId, url);
        if(channelView == null) return;
        currentGroupId = groupId;
        Log.i(TAG, Strings.decode("") + groupId + Strings.decode("")+ url + "]");
        List<ChannelBean> cached;
        // Favorites always read the live store and never the cache, so changes to favorites show
        // on the next load.
        if(groupId==-5)
            cached = Spark.favorites.getAll();
        else
            cached = channelCache.getIfPresent(String.valueOf(groupId));

        if (cached != null) {
            if(groupId == currentGroupId) {
                // An empty list hides the grid; only Favorites shows the hint, and other empty
                // groups show nothing.
                if(cached.isEmpty()) {
                    channelView.setVisibility(View.GONE);
                    if (groupId == -5)
                        favoriteHint.setVisibility(View.VISIBLE);
                } else {
                    Log.i(TAG, Strings.decode("") + cached.size());
                    // For a restricted group, isGroupAccessible has already hidden the grid, and
                    // no adapter is built.
                    if(isGroupAccessible(groupId)) {
                        try {
                            // If the constructor throws, the previous channelAdapter is installed
                            // again.
                            channelAdapter = new ChannelAdapter(cached, getActivity(), groupId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        favoriteHint.setVisibility(View.GONE);
                        channelView.setAdapter(channelAdapter);
                        if(channelView.getVisibility() == View.GONE)
                            channelView.setVisibility(View.VISIBLE);
                        // Item animations are turned off for the new list.
                        channelView.setItemAnimator(null);
                    }
                }
            }
            // The spinner is hidden on every cache hit, whichever branch ran.
            loadingProgress.setVisibility(View.GONE);
            return;
        }

        // Before fetching, the old adapter's loadTask is cancelled and its list emptied, so stale
        // channels disappear while the new group loads.
        if (channelAdapter != null) {
            if (channelAdapter.loadTask != null) {
                Strings.decode("");
                channelAdapter.loadTask.cancel(true);
                Strings.decode("");
            }
            channelAdapter.channels = new ArrayList();
            channelAdapter.notifyDataSetChanged();
        }

        if (TextUtils.isEmpty(url)) {
            // Groups other than Popular need groupModels to find a url; without them nothing loads
            // and the spinner is not shown.
            if(groupId != -10) {
                if(ChannelData.groupModels == null)
                    return;
                url = "";
                Iterator it = ChannelData.groupModels.iterator();
                while(it.hasNext()) {
                    GroupBeanModel model = (GroupBeanModel) it.next();
                    if(model.group_id != groupId)
                        continue;
                    // use the url of the tag with the lowest id
                    int tempMinCategory = model.items.get(0).getId();
                    Iterator it2 = model.items.iterator();
                    while(it2.hasNext()) {
                        ChannelBean.TagsBean model2 = (ChannelBean.TagsBean) it2.next();
                        // Ids equal to or below the current minimum replace the url: with ids 7,
                        // 3, 5 the scan keeps 7, then takes 3, skips 5 and uses tag 3's url.
                        if(tempMinCategory < model2.getId()) continue;
                        tempMinCategory = model2.getId();
                        url = model2.url;
                    }
                    // Stops at the first model whose group_id matches; if none matches, url stays
                    // empty.
                    break;
                }
            } else { // Popular
                // Popular builds its URL from the VOD base plus the literal suffix -10.
                url = AuthSession.buildUrl(AuthSession.baseUrl(AuthSession.UrlKey.VOD)+ Strings.decode("") + "-10");
            }
        }

        Log.i(TAG, Strings.decode("") + url);

        // Shown before the request; each success path below hides it again.
        loadingProgress.setVisibility(View.VISIBLE);
        try {
            // Cancels every earlier request tagged with this fragment, so only the newest group
            // load can finish.
            OkGo.getInstance().cancelTag(this);
            // OkGo's own cache is not used; each miss goes to the network.
            GetRequest<String> getRequest = OkGo.<String>get(url)
                    .removeHeader(Strings.decode(""))
                    .headers(Strings.decode(""),  HttpConfig.headerValue)
                    .tag(this)
                    .cacheMode(CacheMode.NO_CACHE);
            // Catalog134 receives the request before execute starts it.
            Catalog134.configure(getRequest);
            getRequest.execute(new StringCallback() {
                {
                    Catalog134.begin(VodFragment.this, this, groupId);
                }

                @Override
                public void onSuccess(Response<String> response) {
                    // If Catalog134.accept rejects the response, the spinner is left as it is.
                    if (!Catalog134.accept(this, response)) {
                        return;
                    }
                    Log.i(Strings.decode(""), Strings.decode("") + response.body().length());
                    // Responses for a group that is no longer current are dropped, but the spinner
                    // is still hidden.
                    if (groupId == currentGroupId) {
                        String str = response.body();
                        if (str.length() == 0) {
                            channelView.setVisibility(View.GONE);

                            if (groupId == -5) {
                                favoriteHint.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (isGroupAccessible(groupId)) {
                                try {
                                    // The raw body string goes to ChannelAdapter; if that
                                    // constructor throws, the previous adapter is installed.
                                    channelAdapter = new ChannelAdapter(str, getActivity(), groupId);
                                } catch (Exception e) {
                                    Log.i(TAG, e.toString());
                                }
                                favoriteHint.setVisibility(View.GONE);
                                channelView.setAdapter(channelAdapter);
                                if (channelView.getVisibility() == View.GONE)
                                    channelView.setVisibility(View.VISIBLE);
                                channelView.setItemAnimator(null);
                            }
                        }
                    }
                    loadingProgress.setVisibility(View.GONE);
                }

                @Override
                public void onCacheSuccess(Response<String> response) {
                    // Cached responses take the same path as network ones.
                    onSuccess(response);
                }

                @Override
                public void onError(Response<String> response) {
                    // When Catalog134.error returns false, the failure is ignored and nothing is
                    // logged.
                    if (!Catalog134.error(this)) {
                        return;
                    }
                    // LoadingNotice133.failed receives the spinner to show the failure.
                    LoadingNotice133.failed(loadingProgress);
                    Log.i(Strings.decode(""), Strings.decode("") + response.getException().toString());
                }
            });
        } catch (Exception e) {
            LoadingNotice133.failed(loadingProgress);
            Log.i(TAG, Strings.decode(""));
        }
    }

    /**
     * Holds a back reference to the fragment for callbacks such as ProgressHider, which hides the
     * spinner through outer.
     */
    public static class LoadCallback {
        public VodFragment outer;
    }

    /**
     * In horizontal mode this sends the same message as openHome instead of focusing a list.
     */
    public void focusGroupL1() {
        if(useHorizontal) {
            Spark.mainHandler.sendEmptyMessage(105);
        } else {
            groupL1ViewV.requestFocus();
        }
    }

    /**
     * Places the channel grid beside whatever sits on its left: 30 px when the keyboard is open,
     * the vertical L1 width plus 30 in vertical mode (a width of 200 gives 230), and 90 px in
     * horizontal mode.
     */
    public final void updateLayout() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) channelView.getLayoutParams();

        if(searchActive) {
            keyboardLayout.setVisibility(View.VISIBLE);
            // The keyboard area is focusable only while it is shown, so D-pad focus cannot reach
            // it otherwise.
            keyboardLayout.setFocusable(true);

            lp.leftMargin = 30;
            // setLayoutParams is called after each margin change so the grid is laid out again.
            channelView.setLayoutParams(lp);

            l1MenuV.setBackgroundResource(com.mdprime.ottgold.R.color.transparency);
        } else {
            keyboardLayout.setVisibility(View.GONE);
            keyboardLayout.setFocusable(false);

            if(!useHorizontal) {
                lp.leftMargin = l1MenuV.getLayoutParams().width + 30;
                channelView.setLayoutParams(lp);
                l1MenuV.setBackgroundResource(com.mdprime.ottgold.R.color.group_vod_l1_bg_un);
            } else {
                lp.leftMargin = 90;
                channelView.setLayoutParams(lp);
                l1MenuV.setBackgroundResource(com.mdprime.ottgold.R.color.transparency);
            }

        }
        // SearchLayout122.layout runs after the margins are set, on every update.
        SearchLayout122.layout(this);
    }

    /**
     * Picks the orientation, then sets layout managers and focus listeners for that orientation's
     * lists and hides the other pair.
     */
    public void setupLayout() {
        useHorizontal = Prefs.getBoolean(Strings.decode(""), false);
        String key = Strings.decode("");
        SharedPreferences prefs = SpkApplication.getInstance().getSharedPreferences(Strings.decode(""), 0);
        if (prefs.contains(key))
            useHorizontal = Prefs.getBoolean(Strings.decode(""), false);
        else
            useHorizontal = AppConfig.vodMenuHorizontal;
        useHorizontal = true;

        // Horizontal mode: the L1 list and the group row both scroll sideways.
        if(useHorizontal) {
            l1MenuV.setVisibility(View.GONE);
            groupViewV.setVisibility(View.GONE);
            l1Menu.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            groupL1View.setLayoutManager(layoutManager);
            groupL1View.setOnFocusChangeListener(this);

            LinearLayoutManager groupLayoutManager
                    = new LinearLayoutManager(getContext());
            groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            groupView.setLayoutManager(groupLayoutManager);
            groupView.setOnFocusChangeListener(this);
        } else {
            // Vertical mode: the L1 list scrolls down with spacing of 10 between items, while the
            // group row still scrolls sideways.
            l1MenuV.setVisibility(View.VISIBLE);
            groupViewV.setVisibility(View.VISIBLE);
            l1Menu.setVisibility(View.GONE);
            groupView.setVisibility(View.GONE);

            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            groupL1ViewV.setLayoutManager(layoutManager);
            groupL1ViewV.setOnFocusChangeListener(this);
            groupL1ViewV.addItemDecoration(new SpaceDecoration(10));

            LinearLayoutManager groupLayoutManager
                    = new LinearLayoutManager(getContext());
            groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            groupViewV.setLayoutManager(groupLayoutManager);
            groupViewV.setOnFocusChangeListener(this);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) channelView.getLayoutParams();
            channelView.setLayoutParams(lp);
        }

        // CinemaSwap4.configure runs after the managers are set.
        CinemaSwap4.configure(this);
    }

    /**
     * The null check covers calls made before onCreateView has found the menu.
     */
    public void setVodMenuVisibility(int visibility) {
        if(vodMenu != null) {
            vodMenu.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both search buttons, horizontal and vertical, toggle the same search state.
        if (id == searchButton.getId() || id == searchButtonV.getId()) {
            toggleSearch();
        } else if (id == backspaceButton.getId()) {
            Log.i(TAG, Strings.decode(""));
            // Removes the one character before the cursor; nothing happens at the start of the
            // field or when it is empty.
            if (searchEditText != null && searchEditText.length() > 0 && searchEditText.getSelectionStart() > 0) {
                searchEditText.getText().delete(searchEditText.getSelectionStart() - 1, searchEditText.getSelectionStart());
            }
        } else if (id == deleteButton.getId()) {
            Log.i(TAG, Strings.decode(""));
            // Clears the whole query through Language.set.
            Language.set(searchEditText, "");
        } else if (id == groupView.getId()) {
            Log.i(TAG, Strings.decode(""));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();

        if(hasFocus && id == groupView.getId()) {
            Log.i(TAG, Strings.decode(""));
            groupView.requestFocus();
            groupView.requestFocusFromTouch();
        }

        if(hasFocus && id == groupL1View.getId()) {
            Log.i(TAG, Strings.decode(""));
            groupL1View.requestFocus();
            groupL1View.requestFocusFromTouch();
        }

        if(hasFocus && id == channelView.getId()) {
            Log.i(TAG, Strings.decode(""));
            groupL1View.requestFocus();
            groupL1View.requestFocusFromTouch();
        }

        if(hasFocus && id == groupViewV.getId()) {
            Log.i(TAG, Strings.decode(""));
            groupViewV.requestFocus();
            groupViewV.requestFocusFromTouch();
        }

        if(hasFocus && id == groupL1ViewV.getId()) {
            Log.i(TAG, Strings.decode(""));
            groupL1ViewV.requestFocus();
            groupL1ViewV.requestFocusFromTouch();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int id = v.getId();

        // Only the first key-down of a press is handled here; repeats and key-ups fall through to
        // super.onKey.
        boolean keyAction = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        Log.i(TAG, "" + keyCode);
        if(keyAction) {
            if(id == groupView.getId() || id == groupViewV.getId()) {
                Log.i(TAG, Strings.decode("") + event);
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                    Log.i(TAG, Strings.decode(""));
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Log.i(TAG, Strings.decode(""));
                }
                // Blocks moving down from the group row while the grid is hidden, for example
                // after a restricted or empty group, so focus does not drop into an invisible
                // view.
                if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && channelView.getVisibility() == View.GONE) {
                    Log.i(TAG, Strings.decode(""));
                    return true;
                }
            } else if(id == searchButton.getId() || id == searchButtonV.getId()) {
                Log.i(TAG, Strings.decode("") + event);
                // Center toggles search; left leaves for the home menu with focus meant for the
                // menu.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    toggleSearch(); return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusTarget = FocusTarget.MENU;
                    openHome(); return true;
                }
            } else if(id == searchEditText.getId()) {
                Log.i(TAG, Strings.decode("") + event);

                // Center is consumed without action.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusTarget = FocusTarget.SEARCH;
                    openHome(); return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    backspaceButton.requestFocus();
                    backspaceButton.requestFocusFromTouch();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if(useHorizontal) {
                        groupL1View.requestFocus();
                        groupL1View.requestFocusFromTouch();
                    } else {
                        groupL1ViewV.requestFocus();
                        groupL1ViewV.requestFocusFromTouch();
                    }
                    return true;
                }

            } else if(id == this.deleteButton.getId()) {
                Log.i(TAG, Strings.decode("") + event);

                // Center clears the query but does not consume the key, so super.onKey still
                // receives it.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    Language.set(searchEditText, "");
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusTarget = FocusTarget.SEARCH;
                    openHome(); return true;
                }
            } else if(id == this.keyboard.getId()) {
                Log.i(TAG, Strings.decode("") + event);

                // Left from the keyboard returns home with focus meant for search.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusTarget = FocusTarget.SEARCH;
                    openHome(); return true;
                }
            }
        }

        return super.onKey(v, keyCode, event);
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event is consumed, and a finger release becomes one click through
        // callOnClick, so onClick handles both touch and click.
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                Log.i(TAG, Strings.decode("") + event);
                v.callOnClick();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Flips the shared searchActive flag and updates the search button for the current
     * orientation; Search124.toggle runs in both directions.
     */
    public final void toggleSearch() {
        if (!searchActive) {
            searchActive = true;
            if (useHorizontal) {
                searchButton.setImageResource(com.mdprime.ottgold.R.mipmap.search_return);
                // While searching, down from the group row goes to the keyboard instead of the
                // channel grid; closing search restores the grid as the target.
                groupView.setNextFocusDownId(com.mdprime.ottgold.R.id.keyboard_layout);
            } else {
                searchIcon.setImageResource(com.mdprime.ottgold.R.mipmap.search_return);
                Language.set(searchText, getString(com.mdprime.ottgold.R.string.Back));
            }
            Search124.toggle(this);
        } else {
            searchActive = false;
            if (useHorizontal) {
                searchButton.setImageResource(com.mdprime.ottgold.R.mipmap.search_icon);
                groupView.setNextFocusDownId(com.mdprime.ottgold.R.id.channel_rview);
            } else {
                searchIcon.setImageResource(com.mdprime.ottgold.R.mipmap.search_icon);
                Language.set(searchText, getString(com.mdprime.ottgold.R.string.Search));
            }
            Search124.toggle(this);
            // Closing search marks search as the focus target.
            focusTarget = FocusTarget.SEARCH;
        }
    }
}
