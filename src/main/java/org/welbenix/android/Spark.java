/*
 * Runs the app's main screen: a seven-page ViewPager driven by a row of radio buttons, a
 * full-screen built-in player, and the sign-in and list loading behind them. onCreate builds the
 * pages and bar, then either replays a saved login through handler or finishes startup signed out.
 * A successful login calls loadLists, whose result listsLoaded turns into the static indexes in
 * ChannelRegistry and ChannelData. Play requests arrive as message 80 on playerHandler, are
 * recorded in the shared history, and play through a0 unless Resume or Bridge takes them first.
 * Key events pass through a fixed chain of add-on handlers in dispatchKeyEvent, and the first one
 * that consumes an event ends the chain.
 */
package org.welbenix.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.MediaItem;
import com.mdprime.ottgold.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import app.adapter.AppListAdapter;
import app.adapter.HistoryAdapter;
import app.adapter.SubtitleAdapter;
import app.data.AuthSession;
import app.data.ChannelData;
import app.focus.AppsFocusListener;
import app.focus.HistoryFocusListener;
import app.focus.HomeFocusListener;
import app.focus.MenuFocusListener;
import app.focus.SettingFocusListener;
import app.focus.UserFocusListener;
import app.focus.VodFocusListener;
import app.login.LoginFragment;
import app.login.LoginSuccessFragment;
import app.menu.BaseFragment;
import app.menu.LiveMenuFragment;
import app.menu.SettingsFragment;
import app.menu.VodFragment;
import apps.AppInfo;
import data.ChannelRegistry;
import data.PlaybackState;
import nav.PageIds;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.welbenix.android.beans.ChannelBean;
import org.welbenix.android.beans.Group;
import org.welbenix.android.beans.GroupBeanModel;
import org.welbenix.android.beans.GroupL1;
import org.welbenix.android.beans.HistoryBean;
import ott.ShowSearchKeyboard;
import ott.vlc.AppUpdates;
import ott.vlc.Back114;
import ott.vlc.BrowseState;
import ott.vlc.Bridge;
import ott.vlc.ChannelTools;
import ott.vlc.CinemaSwap4;
import ott.vlc.CinemaUp13;
import ott.vlc.GoldInput2;
import ott.vlc.GoldNav20;
import ott.vlc.Home43;
import ott.vlc.Language;
import ott.vlc.LiveBrowse;
import ott.vlc.MenuBack;
import ott.vlc.MenuRestore179;
import ott.vlc.MenuStartup130;
import ott.vlc.Mini101;
import ott.vlc.MiniControls120;
import ott.vlc.NewsBack170;
import ott.vlc.NewsGrid15;
import ott.vlc.NewsInput14;
import ott.vlc.RepeatedLogin136;
import ott.vlc.Resume;
import ott.vlc.ScreenTune;
import ott.vlc.Search124;
import ott.vlc.SearchFocus189;
import ott.vlc.TopNav43;
import util.Prefs;

/**
 * The main activity: the top bar, the pager with the home, live TV, VOD, user, history, settings
 * and apps pages, the built-in player, the login and the provider's lists.
 */
public class Spark extends FragmentActivity implements BaseFragment.Pages {

    /** Login (13 user and password, 9 device id) and the tracks panel's auto-hide (271). */
    public static Handler handler;
    /** 80 plays the item in the message's Bundle; 111 reloads the live groups. */
    public static Handler playerHandler;
    /** 105 sends focus from the VOD page up to the bar. */
    public static Handler mainHandler;
    /** 113 is Back on the settings page. */
    public static Handler eventHandler;

    public static int focusState;
    public static boolean focusLock;
    public static boolean lockFlag = true;
    public static boolean keepPlaying;
    public static boolean updateRequested;
    public static int currentGroupType;
    /** Parental unlock for this session, for live groups, channels and VOD folders alike. */
    public static boolean restrictionUnlocked;
    public static int n1;
    /**
     * Created in onCreate over the cache directory's "store" folder; play() writes the history to
     * it under "history".
     */
    public static CacheStore cacheStore;
    public static Favorites favorites;

    /** Full screen: the built-in player covers the pages. */
    public static boolean t1;
    /** Built-in engine: 0 Android's VideoView F1, else ExoPlayer H1. */
    public static int J1;
    /**
     * Taken from the layout in onCreate, so it exists even when ExoPlayer is the chosen engine; a0
     * hides it in that case.
     */
    public static VideoView F1;
    /**
     * Built on first use by a0, kept and reused for later sources, released and set back to null
     * in onDestroy.
     */
    public static SimpleExoPlayer H1;
    public static final String SP_PLAYER = "SP_PLAYER";

    /**
     * Set in onCreate and cleared in onDestroy, so refreshPlayer only reaches a live activity.
     */
    static Spark instance;

    /** What plays now. */
    public HistoryBean g0;
    /** The subtitles and soundtracks of what plays now (the play request's "subtitles"). */
    List<ChannelBean.SourcesBean.SubtitlesBean> tracks;
    /** The tracks panel of the built-in player (SubtitleAdapter), over the right of play_layout. */
    RecyclerView trackList;

    public ViewPager viewPager;
    public RadioButton homeButton, menuButton, vodButton, userButton, historyButton, settingButton, appsButton;
    public Page homePage, menuPage, vodPage, userPage, historyPage, settingPage, appsPage;
    public LiveMenuFragment menuFragment;
    public VodFragment J;
    public SettingsFragment settingsFragment;
    public View playLayout;
    public TextView programName;
    public View playerProcessBar;
    HistoryAdapter historyAdapter;
    /**
     * Starts at -1 so that the first request for page 0 is not skipped as a repeat by setPage.
     */
    int userPageShown = -1;
    /** Startup waits for the saved account's login before the bar shows. */
    boolean startupPending = true;

    /** One page of the pager: its content, what shows behind it, and how it reloads. */
    public static class Page {
        /**
         * Given a generated id so fragment transactions can use the frame as their container.
         */
        public final FrameLayout frame;
        public RelativeLayout content;
        public View background;
        Runnable onRefresh;

        Page(Context context) {
            frame = new FrameLayout(context);
            frame.setId(View.generateViewId());
            // Defaults to the frame itself until a page sets something else.
            background = frame;
        }

        /**
         * A page with no onRefresh ignores the call; the live, VOD and history pages set one in
         * buildPages.
         */
        public void refresh() {
            if (onRefresh != null) onRefresh.run();
        }

        /**
         * Does nothing until content is set: history's is set in buildPages, live and VOD's in
         * onStart.
         */
        public void show(int visibility) {
            if (content != null) content.setVisibility(visibility);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The history list must exist before buildPages, because the history adapter is built over
        // that same list object.
        instance = this;
        setContentView(R.layout.activity_main);
        // All four handlers run their callbacks on the main looper, so the login and list threads
        // can post results that touch views.
        handler = new Handler(Looper.getMainLooper(), this::onLoginMessage);
        playerHandler = new Handler(Looper.getMainLooper(), this::onPlayerMessage);
        mainHandler = new Handler(Looper.getMainLooper(), this::onMainMessage);
        eventHandler = new Handler(Looper.getMainLooper(), this::onEventMessage);
        cacheStore = new CacheStore(new File(getCacheDir(), "store"));
        favorites = new Favorites();
        J1 = Prefs.getInt(SP_PLAYER, AppConfig.defaultPlayerType);
        PlaybackState.history = cacheStore.get("history");
        // Missing, unreadable or expired cache entries all read as null, and history then starts
        // as a new empty list.
        if (PlaybackState.history == null) PlaybackState.history = new util.BeanList<>(100);
        // Set before buildPages adds the fragments.
        BaseFragment.pages = this;

        playLayout = findViewById(R.id.play_layout);
        programName = findViewById(R.id.program_name);
        playerProcessBar = findViewById(R.id.player_process_bar);
        F1 = findViewById(R.id.video_view);
        // buildPages must run first: buildBar sets the pager's current item.
        buildPages();
        buildBar();

        ScreenTune.attach(this);
        ChannelTools.attach(this);
        MenuStartup130.attach(this);
        // A saved login counts only when the state is 0 and a mode is stored: mode 2 sends 9
        // (device login), any other non-zero mode sends 13. For example state 0 and mode 1 sends
        // 13. Otherwise the state is reset and startup ends signed out at once.
        if (Prefs.getInt(PrefKeys.stateKey, -65535) == 0 && Prefs.getInt(PrefKeys.LOGIN_MODE, 0) != 0) {
            handler.sendEmptyMessage(Prefs.getInt(PrefKeys.LOGIN_MODE, 0) == 2 ? 9 : 13);
        } else {
            Prefs.putInt(PrefKeys.stateKey, -65535);
            startupPending = false;
            startupDone(false);
        }
    }

    void buildPages() {
        viewPager = findViewById(R.id.main_vp);
        // Index 0 is live TV; the others come from PrefKeys' page indices, 1 to 6.
        Page[] pages = new Page[7];
        menuPage = pages[0] = new Page(this);
        homePage = pages[PrefKeys.homeIndex] = new Page(this);
        vodPage = pages[PrefKeys.vodIndex] = new Page(this);
        userPage = pages[PrefKeys.userIndex] = new Page(this);
        historyPage = pages[PrefKeys.historyIndex] = new Page(this);
        settingPage = pages[PrefKeys.settingIndex] = new Page(this);
        appsPage = pages[PrefKeys.appsIndex] = new Page(this);
        // A limit equal to the page count keeps all seven pages attached, so none are destroyed
        // while swiping.
        viewPager.setOffscreenPageLimit(pages.length);
        viewPager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return pages.length; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            // Moves the page's frame out of the hidden holder into the pager the first time the
            // pager asks for it.
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = pages[position].frame;
                if (page.getParent() != container) {
                    ((ViewGroup) page.getParent()).removeView(page);
                    container.addView(page);
                }
                return page;
            }
            // Nothing is removed: with the offscreen limit above, frames stay in the pager once
            // added.
            @Override public void destroyItem(ViewGroup container, int position, Object object) { }
        });
        // The pager takes its pages on first layout; until then they wait in a hidden holder, where
        // the fragments find their containers.
        FrameLayout holder = new FrameLayout(this);
        holder.setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.root)).addView(holder);
        for (Page page : pages) holder.addView(page.frame);

        // The home page gets an inner frame that Home43 and Resume both draw into.
        FrameLayout home = new FrameLayout(this);
        homePage.frame.addView(home, new FrameLayout.LayoutParams(-1, -1));
        Home43.bind(home);
        Resume.bindHome(home);

        menuFragment = new LiveMenuFragment();
        J = new VodFragment();
        settingsFragment = new SettingsFragment();
        // commitNow adds the three fragments synchronously, so their views exist by onStart.
        getSupportFragmentManager().beginTransaction()
                .add(menuPage.frame.getId(), menuFragment)
                .add(vodPage.frame.getId(), J)
                .add(settingPage.frame.getId(), settingsFragment)
                .commitNow();
        menuPage.onRefresh = () -> {
            // Live lists reload only while there are no groups; a page that already has groups is
            // left as it is.
            if (ChannelRegistry.groups == null || ChannelRegistry.groups.isEmpty()) loadLists();
        };
        vodPage.onRefresh = J::refreshLists;
        // Before the saved login has answered, a stored state of 0 already shows the account page;
        // loggedIn switches back to the form if the login then fails.
        setPage(Prefs.getInt(PrefKeys.stateKey, -65535) == 0 ? PageIds.LOGIN_SUCCESS : 0);

        RecyclerView history = new RecyclerView(this);
        holdFocus(history);
        history.setLayoutManager(new LinearLayoutManager(this));
        // The adapter works on the same list that play() edits, so notifyDataSetChanged is enough
        // to show a new entry.
        historyAdapter = new HistoryAdapter(PlaybackState.history, PrefKeys.ListType.CHANNEL, this);
        history.setAdapter(historyAdapter);
        historyPage.content = new RelativeLayout(this);
        historyPage.content.addView(history, new RelativeLayout.LayoutParams(-1, -1));
        historyPage.frame.addView(historyPage.content, new FrameLayout.LayoutParams(-1, -1));
        historyPage.onRefresh = historyAdapter::notifyDataSetChanged;

        RecyclerView apps = new RecyclerView(this);
        holdFocus(apps);
        // Six columns of launchable apps.
        apps.setLayoutManager(new GridLayoutManager(this, 6));
        AppListAdapter appList = new AppListAdapter(this);
        appList.apps = AppInfo.launchable(this);
        apps.setAdapter(appList);
        appsPage.frame.addView(apps, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * The history and apps lists hold the focus themselves and walk their items with the remote
     * (BaseContextAdapter, SelectableAdapter): their rows, clickable, take no focus.
     */
    static void holdFocus(RecyclerView list) {
        list.setFocusable(true);
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            // Each row is made unfocusable as it attaches, recycled rows included, so focus stays
            // on the list.
            @Override public void onChildViewAttachedToWindow(View row) { row.setFocusable(false); }
            @Override public void onChildViewDetachedFromWindow(View row) { }
        });
    }

    void buildBar() {
        homeButton = findViewById(R.id.rb_home);
        menuButton = findViewById(R.id.rb_menu);
        vodButton = findViewById(R.id.rb_vod);
        userButton = findViewById(R.id.rb_user);
        historyButton = findViewById(R.id.rb_history);
        settingButton = findViewById(R.id.rb_setting);
        appsButton = findViewById(R.id.rb_apps);
        homeButton.setOnFocusChangeListener(new HomeFocusListener(this));
        menuButton.setOnFocusChangeListener(new MenuFocusListener(this));
        vodButton.setOnFocusChangeListener(new VodFocusListener(this));
        userButton.setOnFocusChangeListener(new UserFocusListener(this));
        historyButton.setOnFocusChangeListener(new HistoryFocusListener(this));
        settingButton.setOnFocusChangeListener(new SettingFocusListener(this));
        appsButton.setOnFocusChangeListener(new AppsFocusListener(this));
        // Startup opens on the home page with its button checked and focused.
        homeButton.setChecked(true);
        viewPager.setCurrentItem(PrefKeys.homeIndex, false);
        // Focus is taken once the window is attached.
        homeButton.post(homeButton::requestFocus);
    }

    /** Shows the login form (0) or the account page (PageIds.LOGIN_SUCCESS) on the user tab. */
    @Override
    public void setPage(int page) {
        // A request for the page already shown returns without replacing the fragment.
        if (page == userPageShown || userPage == null) return;
        userPageShown = page;
        // Any value other than PageIds.LOGIN_SUCCESS shows the login form.
        Fragment fragment = page == PageIds.LOGIN_SUCCESS ? new LoginSuccessFragment() : new LoginFragment();
        // Allowing state loss lets loggedIn swap pages even after the activity has saved its
        // state.
        getSupportFragmentManager().beginTransaction().replace(userPage.frame.getId(), fragment).commitNowAllowingStateLoss();
    }

    LoginFragment loginFragment() {
        // Null when the user tab holds the account page or nothing yet.
        Fragment fragment = userPage == null ? null : getSupportFragmentManager().findFragmentById(userPage.frame.getId());
        return fragment instanceof LoginFragment ? (LoginFragment) fragment : null;
    }

    /**
     * Called once per startup, either directly from onCreate or by the first loggedIn answer.
     */
    void startupDone(boolean loggedIn) {
        MenuStartup130.release(this);
        if (!loggedIn) {
            // A click on a bar entry opens its page (TopMenuFocus); focus alone only restyles the bar.
            userButton.post(() -> TopNav43.go(this, R.id.rb_user));
        }
    }

    // ---- login and the provider's lists ----

    static final OkHttpClient http = new OkHttpClient();

    /**
     * Always a GET.
     */
    static String get(String url) throws Exception {
        return get(url, null);
    }

    /** A GET, or a POST of form when one is given. */
    static String get(String url, RequestBody form) throws Exception {
        // A null body makes the request a GET; a form makes it a POST. Every call carries
        // HttpConfig's User-Agent.
        Request request = new Request.Builder().url(url).header("User-Agent", HttpConfig.headerValue).method(form == null ? "GET" : "POST", form).build();
        try (Response response = http.newCall(request).execute()) {
            // Any non-2xx status becomes an IOException, which the callers' catch blocks turn into
            // login code -1 or the server error toast.
            if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
            return response.body().string();
        }
    }

    /**
     * Also handles 271, the tracks panel's auto-hide, which shares this handler.
     */
    boolean onLoginMessage(Message message) {
        if (message.what == 271) {
            hideTracks();
            return true;
        }
        if (message.what != 13 && message.what != 9) return false;
        // Credentials are read here on the main thread, before the network thread starts.
        final String username = Prefs.getString(PrefKeys.USERNAME, "");
        final String password = Prefs.getString(PrefKeys.PASSWORD, "");
        final boolean device = message.what == 9;
        new Thread(() -> {
            int code;
            AuthSession.AuthInfo info = null;
            try {
                // Device login sends the URL-encoded ANDROID_ID as a query parameter and no body.
                String path = device
                        ? "login?device=" + URLEncoder.encode(deviceId(), "UTF-8")
                        : "login";
                // The password travels in the body, not in the address that logs record.
                RequestBody form = device ? null : new FormBody.Builder().add("username", username).add("password", password).build();
                // A missing username or password gives -2 without any request.
                if (!device && (username.isEmpty() || password.isEmpty())) {
                    code = -2;
                } else {
                    com.alibaba.fastjson.JSONObject answer = JSON.parseObject(get(HttpConfig.baseUrl + path, form));
                    code = answer.getIntValue("code");
                    // Only code 0 stores the account, the token and the clock offset; other codes
                    // leave them untouched for loggedIn to clear.
                    if (code == 0) {
                        info = answer.toJavaObject(AuthSession.AuthInfo.class);
                        AuthSession.token = answer.getString("token");
                        // The offset is the server's time minus local time: a server 2000 ms ahead
                        // gives 2000.
                        if (answer.containsKey("serverTime")) AppConfig.timeOffset = answer.getLongValue("serverTime") - System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                // Any failure, whether network, HTTP status or JSON parsing, reports -1.
                code = -1;
            }
            final int result = code;
            final AuthSession.AuthInfo account = info;
            // The result goes back to the main thread, since loggedIn changes fragments and views.
            runOnUiThread(() -> loggedIn(result, account));
        }).start();
        return true;
    }

    String deviceId() {
        String id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes an empty string, so the encoder never gets null.
        return id == null ? "" : id;
    }

    void loggedIn(int code, AuthSession.AuthInfo info) {
        // The code is written both as the last result and as the login state, so the state is 0
        // only after a successful login.
        Prefs.putInt(PrefKeys.LOGIN_RESULT, code);
        Prefs.putInt(PrefKeys.stateKey, code);
        // Only the first answer after startup finishes startup; later logins skip startupDone.
        boolean first = startupPending;
        startupPending = false;
        if (code != 0) {
            AuthSession.authInfo = null;
            setPage(0);
            LoginFragment login = loginFragment();
            // The error shows only when the login form is in place and its error view exists.
            if (login != null && login.errorText != null) login.showLoginError();
            if (first) startupDone(false);
            return;
        }
        AuthSession.authInfo = info;
        setPage(PageIds.LOGIN_SUCCESS);
        // Lists are fetched on every successful login, not only at startup.
        loadLists();
        if (first) startupDone(true);
    }

    /** Loads the live groups and channels and the VOD catalogue of the signed-in account. */
    void loadLists() {
        new Thread(() -> {
            try {
                List<Group> groups = JSON.parseArray(get(AuthSession.buildUrl("live")), Group.class);
                List<GroupBeanModel> vod = JSON.parseArray(get(AuthSession.buildUrl("vod")), GroupBeanModel.class);
                runOnUiThread(() -> listsLoaded(groups, vod));
            } catch (Exception e) {
                runOnUiThread(() -> showToastText(getString(R.string.server_err), Toast.LENGTH_SHORT));
            }
        }).start();
    }

    /**
     * Builds on the main thread the group map, the flat channel list and the chid index, then the
     * VOD categories and folders.
     */
    void listsLoaded(List<Group> groups, List<GroupBeanModel> vod) {
        HashMap<Integer, Group> byId = new HashMap<>();
        List<ChannelBean> channels = new ArrayList<>();
        HashMap<Integer, ChannelBean> channelsById = new HashMap<>();
        for (Group group : groups) {
            byId.put(group.id, group);
            if (group.channnels == null) continue;
            for (ChannelBean channel : group.channnels) {
                // A channel joins the flat list only when its chid was new to the map, so a
                // channel listed in several groups appears there once.
                if (channelsById.put(channel.getChid(), channel) == null) channels.add(channel);
                // Catch-up chids are added to the shared set as strings.
                if (channel.isHasPlayBack()) ChannelRegistry.playbackChids.add(String.valueOf(channel.getChid()));
            }
        }
        // The built-in groups: every channel of the open groups (-3) and those with catch-up (-4).
        Group all = new Group(), playback = new Group();
        // The built-in groups use the same negative number for id and type.
        all.id = all.type = -3;
        all.name = "Todos";
        all.channnels = new ArrayList<>();
        playback.id = playback.type = -4;
        playback.name = "Catch-up";
        playback.channnels = new ArrayList<>();
        HashSet<Integer> listed = new HashSet<>();
        for (Group group : groups) {
            // Restricted groups are left out of both built-in groups, and listed keeps a channel
            // found in several groups to one entry.
            if (group.channnels == null || group.restrictedAccess) continue;
            for (ChannelBean channel : group.channnels) {
                if (!listed.add(channel.getChid())) continue;
                all.channnels.add(channel);
                if (channel.isHasPlayBack()) playback.channnels.add(channel);
            }
        }
        byId.put(all.id, all);
        // The all-channels group is always added, even when empty; catch-up only when it has
        // channels.
        if (!playback.channnels.isEmpty()) byId.put(playback.id, playback);
        ChannelRegistry.groups = byId;
        ChannelRegistry.channels = channels;
        ChannelRegistry.channelsById = channelsById;
        // The saved favourites, which save() turns into the favourites group (-5).
        ChannelRegistry.favoriteIds = new HashSet<>(getSharedPreferences(ChannelRegistry.PREFS, MODE_PRIVATE)
                .getStringSet(ChannelRegistry.FAVORITES_KEY, new HashSet<>()));
        // Runs after the favourite ids are read, so it works from this account's saved favourites.
        ChannelRegistry.save();
        SparseArray<GroupL1> categories = new SparseArray<>();
        SparseArray<Group> folders = new SparseArray<>();
        // Each VOD model becomes a top-level category whose only group is its own id; its tags
        // become folders keyed by the tag's id.
        for (GroupBeanModel model : vod) {
            GroupL1 category = new GroupL1();
            category.id = model.group_id;
            category.name = model.group_name;
            category.groups = new HashSet<>(Collections.singleton(model.group_id));
            categories.put(model.group_id, category);
            if (model.items == null) continue;
            for (ChannelBean.TagsBean tag : model.items) {
                Group folder = new Group();
                folder.id = tag.getId();
                folder.name = tag.getName().getInit();
                folder.url = tag.url;
                folder.restrictedAccess = tag.isRestrictedAccess();
                folders.put(folder.id, folder);
            }
        }
        ChannelData.groupModels = vod;
        ChannelData.groupsL1 = categories;
        ChannelData.groups = folders;
        // The live page lists this account's groups again (loadGroups keeps a list already shown).
        if (menuFragment != null && menuFragment.groupListView != null) menuFragment.groupListView.setAdapter(null);
        // Message 1 tells the live menu to load its groups again.
        if (LiveMenuFragment.mainHandler != null) LiveMenuFragment.mainHandler.sendEmptyMessage(1);
        // The VOD lists refresh only once the fragment has a view.
        if (J != null && J.getView() != null) J.refreshLists();
    }

    /** Signs out: the account's state and lists go, and the user page shows the login form. */
    public void logout() {
        // Clearing the login mode as well stops the next start from signing in again.
        Prefs.putInt(PrefKeys.stateKey, -65535);
        Prefs.putInt(PrefKeys.LOGIN_MODE, 0);
        AuthSession.authInfo = null;
        AuthSession.token = null;
        ChannelRegistry.clear();
        ChannelData.clear();
        // Stopping the player also hides the tracks panel and saves the position in the current
        // item.
        stopSource();
        setPage(0);
        // A click on the user tab opens its page, now the login form (focus alone only restyles the bar).
        TopNav43.go(this, R.id.rb_user);
    }

    /** A provider error reported during playback; -210 (repeated login) goes to the player's notice. */
    public static void A(Spark spark, int code) {
        // handle returns false for codes it does not take, and those show a long toast with the
        // code in the text.
        if (!RepeatedLogin136.handle(code)) showToastText(spark.getString(R.string.repeated_login, code), Toast.LENGTH_LONG);
    }

    // ---- the built-in player ----

    @SuppressWarnings("unchecked")
    boolean onPlayerMessage(Message message) {
        // 111 only forwards message 1 to the live menu when that handler exists.
        if (message.what == 111) {
            if (LiveMenuFragment.mainHandler != null) LiveMenuFragment.mainHandler.sendEmptyMessage(1);
            return true;
        }
        if (message.what != 80) return false;
        Bundle data = message.getData();
        String url = data.getString("url");
        // An empty or missing address shows the server error and plays nothing.
        if (url == null || url.isEmpty()) {
            showToastText(getString(R.string.server_err), Toast.LENGTH_SHORT);
            return true;
        }
        HistoryBean item = new HistoryBean();
        item.chid = data.getInt("chid");
        item.name = data.getString("name");
        item.subId = data.getString("subId");
        item.subTitle = data.getString("subTitle");
        item.address = url;
        // Only "LIVE" gives a channel entry; any other type, or none, gives VOD.
        item.type = PrefKeys.SourceType.LIVE.name().equals(data.getString("type")) ? PrefKeys.ListType.CHANNEL : PrefKeys.ListType.VOD;
        item.date = System.currentTimeMillis();
        // May be null, and the tracks panel then stays closed on OK.
        tracks = (List<ChannelBean.SourcesBean.SubtitlesBean>) data.getSerializable("subtitles");
        play(item);
        return true;
    }

    /**
     * Every older history entry with the same type, chid and subId is removed, and the new item
     * takes its resume position. The loop runs backwards so removals do not shift entries not yet
     * checked; with two matches at indices 1 and 3, index 3 goes first, then index 1, whose
     * position is the one kept.
     */
    void play(HistoryBean item) {
        g0 = item;
        for (int i = PlaybackState.history.size() - 1; i >= 0; i--) {
            HistoryBean old = PlaybackState.history.get(i);
            if (old.type == item.type && old.chid == item.chid && Objects.equals(old.subId, item.subId)) {
                item.lastPosition = old.lastPosition;
                PlaybackState.history.remove(i);
            }
        }
        // The newest entry goes last.
        PlaybackState.history.add(item);
        // A lifetime of -1 never expires, and the commit writes the file now.
        cacheStore.put("history", PlaybackState.history, -1);
        cacheStore.commit();
        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
        // When Resume takes over the start, the built-in player is not touched.
        if (Resume.beforePlay(this, item.address)) return;
        a0(item.address);
    }

    /** Plays a source full screen in the built-in player, unless the add-on's player takes it. */
    public void a0(String url) {
        // The add-on's player takes its title from program_name.
        programName.setText(g0 == null ? "" : g0.name);
        // When the add-on's player accepts the source, nothing below runs and the built-in player
        // keeps its state.
        if (Bridge.play(this, url)) return;
        // Whatever played before stops, and its position is saved before the new source starts
        // full screen.
        stopSource();
        e0(false);
        // Engine 0 uses the VideoView; any other value uses ExoPlayer.
        if (J1 == 0) {
            F1.setVisibility(View.VISIBLE);
            F1.setVideoURI(Uri.parse(url));
            // A saved position over 0 resumes there; 0 starts from the beginning.
            if (g0 != null && g0.lastPosition > 0) F1.seekTo(g0.lastPosition);
            F1.start();
        } else {
            F1.setVisibility(View.GONE);
            ChannelTools.starting();
            if (H1 == null) {
                H1 = new SimpleExoPlayer.Builder(this).build();
                // Each new video format is passed to ChannelTools.
                H1.addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onVideoInputFormatChanged(EventTime time, Format format, DecoderReuseEvaluation reuse) {
                        ChannelTools.exoFormat(format);
                    }
                });
            }
            H1.setMediaItem(MediaItem.fromUri(url));
            H1.prepare();
            if (g0 != null && g0.lastPosition > 0) H1.seekTo(g0.lastPosition);
            H1.play();
        }
        Resume.nativeSample(this);
    }

    /** Stops the built-in player. */
    public void stopSource() {
        hideTracks();
        if (g0 != null) {
            // The VideoView's position counts only while it plays; otherwise ExoPlayer's, or 0
            // when there is none. A 0 keeps the item's previous resume point.
            long position = F1 != null && F1.isPlaying() ? F1.getCurrentPosition() : H1 != null ? H1.getCurrentPosition() : 0;
            if (position > 0) g0.lastPosition = (int) position;
        }
        // Both engines are stopped whichever one played.
        if (F1 != null) F1.stopPlayback();
        if (H1 != null) H1.stop();
    }

    /**
     * The tracks panel: OK on the full-screen built-in player shows the playing source's tracks
     * (when it has some), Back hides them, and so does 271 five seconds after the last move.
     */
    boolean trackKey(KeyEvent event) {
        // Only called while full screen. When it returns false, dispatchKeyEvent goes on with its
        // other handlers.
        int code = event.getKeyCode();
        if (trackList != null && trackList.getVisibility() == View.VISIBLE) {
            // With the panel open, keys other than Back skip the add-on handlers and go straight
            // to normal dispatch, so the remote moves inside the list.
            if (code != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
            // Back and OK are consumed on both press and release but act only on release, so the
            // press does not reach other handlers.
            if (event.getAction() == KeyEvent.ACTION_UP) hideTracks();
            return true;
        }
        if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) return false;
        if (tracks == null || tracks.isEmpty()) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) showTracks();
        return true;
    }

    void showTracks() {
        // The panel is created once, 280 dp wide at the right of play_layout, and reused
        // afterwards.
        if (trackList == null) {
            trackList = new RecyclerView(this);
            trackList.setLayoutManager(new LinearLayoutManager(this));
            trackList.setFocusable(true);
            trackList.setBackgroundColor(0xCC000000);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (280 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((ViewGroup) playLayout).addView(trackList, params);
        }
        // A new adapter each time, so the panel shows the tracks of what plays now.
        trackList.setAdapter(new SubtitleAdapter(tracks, this));
        trackList.setVisibility(View.VISIBLE);
        trackList.requestFocus();
        // Any pending auto-hide is dropped, and the panel hides 5 seconds after this call.
        handler.removeMessages(271);
        handler.sendEmptyMessageDelayed(271, 5000);
    }

    void hideTracks() {
        // Cancels a pending auto-hide so it cannot fire after a later show.
        handler.removeMessages(271);
        if (trackList != null) trackList.setVisibility(View.GONE);
    }

    /** Stops the built-in player before another one takes over. */
    public void r() {
        stopSource();
    }

    /** Shows the menu pages (true) or the full-screen player (false). */
    public void e0(boolean menu) {
        // t1 is true exactly while the player covers the pages; the pager and the bar hide with
        // it.
        t1 = !menu;
        playLayout.setVisibility(menu ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(menu ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_rb).setVisibility(menu ? View.VISIBLE : View.GONE);
        BrowseState.menuChanged(this, menu);
        // Menu restoring is asked for only when the pages come back.
        if (menu) MenuRestore179.request(this, true);
    }

    /** Applies a changed engine (SP_PLAYER) to what plays now. */
    public static void refreshPlayer() {
        // The engine is read again even when nothing plays; replaying happens only full screen
        // with a current item, and a0 stops the old engine first.
        J1 = Prefs.getInt(SP_PLAYER, AppConfig.defaultPlayerType);
        Spark spark = instance;
        if (spark != null && t1 && spark.g0 != null) spark.a0(spark.g0.address);
    }

    // ---- other hosts' messages ----

    boolean onMainMessage(Message message) {
        // 105 puts the focus on the VOD button.
        if (message.what != 105) return false;
        vodButton.requestFocus();
        return true;
    }

    boolean onEventMessage(Message message) {
        // 113 puts the focus on the settings button.
        if (message.what != 113) return false;
        settingButton.requestFocus();
        return true;
    }

    public void showChannelKeyboard(View view) {
        // Posted, so the keyboard opens after the view's pending layout and focus work.
        view.post(new ShowSearchKeyboard(this, view));
    }

    public static boolean isPlainTheme() {
        // Always false.
        return false;
    }

    public static void showToast(int resId) {
        showToastText(SpkApplication.getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(String text, int duration) {
        showToastText(text, duration);
    }

    public static void showToastText(String text, int duration) {
        // Uses the application context, so static callers need no activity.
        Toast.makeText(SpkApplication.getContext(), text, duration).show();
    }

    // ---- keys and lifecycle ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The tracks panel comes first while full screen, before any add-on sees the key.
        if (t1 && trackKey(event)) return true;
        // The mini player counts OK presses and, full screen, takes every key (Back reduces it).
        if (Mini101.key(this, event) || MiniControls120.key(this, event)) return true;
        // Order matters throughout: the first handler that returns true consumes the event, and
        // later ones never see it.
        if (TopNav43.key(this, event) || Back114.key(this, event) || Search124.key(this, event)) return true;
        // Only a positive route result counts as handled.
        if (SearchFocus189.route(this, event) > 0) return true;
        if (GoldInput2.key(this, event) || GoldNav20.key(this, event) || BrowseState.key(this, event)
                || CinemaSwap4.key(this, event) || CinemaUp13.key(this, event) || LiveBrowse.key(this, event)
                || NewsGrid15.key(this, event)
                || NewsInput14.key(this, event) || NewsBack170.activity(this, event)
                || ChannelTools.key(this, event)) {
            return true;
        }
        // Back on the full-screen player stops it and shows the pages again.
        if (t1 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Acts on release only but consumes the press as well.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                stopSource();
                e0(true);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The fragments' views exist once the activity has started. */
    @Override
    protected void onStart() {
        super.onStart();
        // Each page's content is looked up once, from the fragments' views.
        if (menuPage.content == null) menuPage.content = menuFragment.getView().findViewById(R.id.live_menu);
        if (vodPage.content == null) vodPage.content = J.getView().findViewById(R.id.vod_menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume gives the add-ons a chance to react to a return to the activity.
        Bridge.returned(this);
        AppUpdates.resumed(this);
        Language.resumed(this);
        MenuRestore179.resumed(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MenuRestore179.focused(this, hasFocus);
    }

    @Override
    protected void onStop() {
        // The add-ons are told before the activity itself stops.
        LiveBrowse.hostStopped(this);
        Resume.stopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        TopNav43.destroy(this);
        MenuBack.destroy(this);
        Resume.destroy(this);
        // The player stops before ExoPlayer is released.
        stopSource();
        if (H1 != null) {
            H1.release();
            H1 = null;
        }
        // Cleared only if no newer instance has already replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Serialisable values kept in files under the cache directory, each with a lifetime in seconds. */
    public static final class CacheStore {
        /**
         * Each key is one file in this directory.
         */
        final File directory;
        /**
         * Values and their expiry times waiting for the next commit.
         */
        final HashMap<String, Object[]> pending = new HashMap<>();

        CacheStore(File directory) {
            this.directory = directory;
            // Creates the directory if it is missing, so commit can write into it.
            directory.mkdirs();
        }

        public void put(String key, Object value, long seconds) {
            // The expiry is an absolute time in milliseconds: 60 seconds put at time t expires at
            // t + 60000; a negative lifetime never expires.
            pending.put(key, new Object[]{value, seconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000});
        }

        /**
         * Drops both the value waiting for commit and the file already written.
         */
        public void remove(String key) {
            pending.remove(key);
            new File(directory, key).delete();
        }

        /** Writes what was put since the last commit. */
        public void commit() {
            for (java.util.Map.Entry<String, Object[]> entry : pending.entrySet()) {
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, entry.getKey())))) {
                    // Each file holds the expiry first and then the value, the order get reads
                    // them in.
                    out.writeLong((Long) entry.getValue()[1]);
                    out.writeObject((Serializable) entry.getValue()[0]);
                } catch (Exception e) {
                    // A write that fails removes the file, so get returns null instead of reading
                    // part of a file.
                    new File(directory, entry.getKey()).delete();
                }
            }
            // Pending values are cleared even when their write failed.
            pending.clear();
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            File file = new File(directory, key);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Reads only from files: a value put but not yet committed is not visible here. An
                // expired file returns null and stays on disk.
                if (in.readLong() < System.currentTimeMillis()) return null;
                return (T) in.readObject();
            } catch (Exception e) {
                // A missing file or a failed read gives null.
                return null;
            }
        }
    }

    /** The VOD titles the user keeps, shown as the VOD page's favourites folder (-5). */
    public static final class Favorites {
        static final String KEY = "SP_FAV_VOD";

        public List<ChannelBean> getAll() {
            // Stored as a JSON array under SP_FAV_VOD; nothing stored reads as "[]", and a null
            // parse result becomes an empty list.
            List<ChannelBean> all = JSON.parseArray(Prefs.getString(KEY, "[]"), ChannelBean.class);
            return all == null ? new ArrayList<>() : all;
        }
    }
}
