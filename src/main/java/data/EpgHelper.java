package data;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.HttpConfig;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.EpgBeans;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.AuthSession;
import app.menu.BaseFragment;
import app.menu.LiveMenuFragment;
import ott.vlc.ExternalEpg220;
import util.BeanList;

/**
 * The EPG of a channel, fetched from the provider when first asked for and kept in
 * PlaybackState.epgCache; ExternalEpg220 fills in from its own source when the provider has no
 * current programme.
 *
 * Provider URL: AuthSession.buildUrl("epg?chid=N"), i.e. GET https://provider.example/epg?chid=N
 * (plus &token=T once signed in), sent with User-Agent HttpConfig.headerValue. Answer (200):
 * {"chid":N,"epgs":[{"id":"...","name":"...","time":startMs,"endTime":endMs,"playbackUrl":"..."}]},
 * playbackUrl empty when the programme has no catch-up; an empty epgs list means no EPG.
 */
public class EpgHelper {
    public static final String TAG = "EpgHelper";
    /** A loaded EPG is fetched again once it is older than this. */
    public static final long MAX_AGE = 60 * 60 * 1000L;

    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    static final Set<Integer> loading = new HashSet<>();
    /** The channel whose EPG the live menu asked for last. */
    static volatile int wanted;

    /**
     * The programmes of a channel by local day start (ms), each day sorted by start time, or null
     * when there are none. On the main thread a missing or old EPG is fetched in the background
     * and the live menu is sent its EPG message (what=3) again once it arrives; on other threads
     * it is fetched at once.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<Long, List<EpgBeans.EpgBean>> loadEpg(final int chid) {
        EpgBeans epg = cached(chid);
        if (epg == null || System.currentTimeMillis() - epg.getLoadTime() > MAX_AGE) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                wanted = chid;
                fetchLater(chid);
            } else {
                EpgBeans fresh = fetch(chid);
                if (fresh != null) {
                    epg = fresh;
                }
            }
        }
        return (HashMap<Long, List<EpgBeans.EpgBean>>) ExternalEpg220.get(chid, byDay(epg));
    }

    /**
     * The name of the programme on now, from the loaded EPG; "" if none. On the main thread a
     * missing or old EPG is fetched in the background, and the live channel rows are drawn again
     * once it arrives.
     */
    public static String programName(int chid) {
        EpgBeans epg = cached(chid);
        if ((epg == null || System.currentTimeMillis() - epg.getLoadTime() > MAX_AGE) && Looper.myLooper() == Looper.getMainLooper()) {
            fetchLater(chid);
        }
        Map<?, ?> days = ExternalEpg220.get(chid, byDay(epg));
        if (days == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        for (Object programs : days.values()) {
            for (Object item : (List<?>) programs) {
                EpgBeans.EpgBean program = (EpgBeans.EpgBean) item;
                if (program.getTime() != null && program.getEndTime() != null && program.getTime() <= now
                        && now < program.getEndTime() && program.getName() != null) {
                    return program.getName();
                }
            }
        }
        return "";
    }

    public static String currentProgram(int chid) {
        return programName(chid);
    }

    static EpgBeans cached(int chid) {
        BeanList<EpgBeans> list = PlaybackState.epgCache;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getChid() == chid) {
                    return list.get(i);
                }
            }
        }
        return null;
    }

    static void store(EpgBeans epg) {
        BeanList<EpgBeans> list = PlaybackState.epgCache;
        if (list == null) {
            list = PlaybackState.epgCache = new BeanList<>(100);
        }
        synchronized (list) {
            Iterator<EpgBeans> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getChid() == epg.getChid()) {
                    iterator.remove();
                }
            }
            list.add(epg);
        }
    }

    static void fetchLater(final int chid) {
        synchronized (loading) {
            if (!loading.add(chid)) {
                return;
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                EpgBeans epg = fetch(chid);
                synchronized (loading) {
                    loading.remove(chid);
                }
                if (epg == null) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = LiveMenuFragment.mainHandler;
                        if (chid == wanted && handler != null) {
                            handler.obtainMessage(3, chid, 0).sendToTarget();
                        }
                        LiveMenuFragment menu = BaseFragment.pages instanceof Spark ? ((Spark) BaseFragment.pages).menuFragment : null;
                        if (menu != null && menu.channelAdapter != null) {
                            menu.channelAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches and stores the provider's EPG of a channel; null when the request fails.
     */
    static EpgBeans fetch(int chid) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AuthSession.buildUrl("epg?chid=" + chid)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", HttpConfig.headerValue);
            if (connection.getResponseCode() != 200) {
                Log.i(TAG, "EPG " + chid + ": HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            EpgBeans epg = JSON.parseObject(body.toString("UTF-8"), EpgBeans.class);
            if (epg == null) {
                return null;
            }
            epg.setChid(chid);
            epg.setLoadTime(System.currentTimeMillis());
            store(epg);
            return epg;
        } catch (Exception e) {
            Log.i(TAG, "EPG " + chid + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Groups the programmes by the local midnight of their start; programmes without times are
     * left out.
     */
    static HashMap<Long, List<EpgBeans.EpgBean>> byDay(EpgBeans epg) {
        if (epg == null || epg.getEpgs() == null || epg.getEpgs().isEmpty()) {
            return null;
        }
        HashMap<Long, List<EpgBeans.EpgBean>> days = new HashMap<>();
        Calendar day = Calendar.getInstance();
        for (EpgBeans.EpgBean program : epg.getEpgs()) {
            if (program == null || program.getTime() == null || program.getEndTime() == null) {
                continue;
            }
            day.setTimeInMillis(program.getTime());
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            List<EpgBeans.EpgBean> programs = days.get(day.getTimeInMillis());
            if (programs == null) {
                programs = new ArrayList<>();
                days.put(day.getTimeInMillis(), programs);
            }
            programs.add(program);
        }
        for (List<EpgBeans.EpgBean> programs : days.values()) {
            Collections.sort(programs, new Comparator<EpgBeans.EpgBean>() {
                @Override
                public int compare(EpgBeans.EpgBean a, EpgBeans.EpgBean b) {
                    return a.getTime().compareTo(b.getTime());
                }
            });
        }
        return days.isEmpty() ? null : days;
    }
}
