// Stand-in for the IPTV provider's API at https://provider.example/ (HttpConfig.baseUrl), served by
// StubServer: login (user and password, or device), live groups and channels, EPG per channel, the VOD
// catalogue with its folders (vod/folder?id=N, vod/-10 Popular, vod/-20 the special folder) and the
// stream addresses the players are given. Every answer is computed from stubs/data/accounts.json,
// live.json and vod.json; every request but login and streams needs a token from a login.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.videolan.libvlc.Media;

final class Provider implements HttpHandler {
    static final String BASE = "https://provider.example/";
    static final long MINUTE = 60 * 1000L;
    static final long DAY = 24 * 60 * MINUTE;

    final JSONObject accounts;
    final JSONObject live;
    final JSONObject vod;
    /** Accounts' valid_days count from here. */
    final long started = System.currentTimeMillis();
    /** The account of each token a login handed out. */
    final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    Provider(File data) throws IOException {
        accounts = read(new File(data, "accounts.json"));
        live = read(new File(data, "live.json"));
        vod = read(new File(data, "vod.json"));
    }

    static JSONObject read(File file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StubServer.query(exchange);
        if (path.equals("/login")) {
            // A user's name and password come in a POST form, never in the address; a device id in the address.
            if ("POST".equals(exchange.getRequestMethod())) {
                query = StubServer.query(StubServer.body(exchange));
            } else {
                query.remove("username");
            }
            StubServer.json(exchange, login(query));
            return;
        }
        if (path.startsWith("/stream/")) {
            stream(exchange, path.substring("/stream/".length()));
            return;
        }
        String token = query.get("token");
        JSONObject account = token == null ? null : sessions.get(token);
        if (account == null || !active(account, System.currentTimeMillis())) {
            StubServer.text(exchange, 401, "Unknown or missing token");
            return;
        }
        Object answer;
        switch (path) {
            case "/live":
                answer = liveGroups();
                break;
            case "/vod":
                answer = vodGroups(token);
                break;
            case "/vod/folder":
                answer = folder(number(query.get("id")));
                break;
            case "/vod/-10":
                answer = titles(vod.getJSONArray("popular"));
                break;
            case "/vod/-20":
                answer = titles(vod.getJSONArray("special"));
                break;
            case "/epg":
                answer = epg(number(query.get("chid")), System.currentTimeMillis());
                break;
            default:
                answer = null;
        }
        if (answer == null) {
            StubServer.text(exchange, 404, "Not found: " + path);
        } else {
            StubServer.json(exchange, answer);
        }
    }

    static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    // ---- login ----

    /**
     * A POST to login with the form username=U&password=P, or login?device=ID. Codes: 0 signed in,
     * -10 wrong password, -11 no such account, -12 disabled or expired.
     */
    JSONObject login(Map<String, String> query) {
        long now = System.currentTimeMillis();
        String user = query.get("username");
        String device = query.get("device");
        JSONObject account = null;
        for (Object item : accounts.getJSONArray("accounts")) {
            JSONObject candidate = (JSONObject) item;
            if (user != null ? user.equals(candidate.getString("user_name"))
                    : device != null && !device.isEmpty() && candidate.getJSONArray("devices").contains(device)) {
                account = candidate;
                break;
            }
        }
        JSONObject answer = new JSONObject(true);
        if (account == null) {
            answer.put("code", -11);
        } else if (user != null && !account.getString("password").equals(query.get("password"))) {
            answer.put("code", -10);
        } else if (!active(account, now)) {
            answer.put("code", -12);
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, account);
            JSONObject service = accounts.getJSONObject("service");
            JSONObject serviceInfo = new JSONObject(true);
            serviceInfo.put("name", service.getString("name"));
            serviceInfo.put("reseller", service.getString("reseller"));
            serviceInfo.put("type", account.getIntValue("service_type"));
            serviceInfo.put("telephone", service.getString("telephone"));
            serviceInfo.put("website", service.getString("website"));
            JSONObject userInfo = new JSONObject(true);
            userInfo.put("user_name", account.getString("user_name"));
            userInfo.put("user_id", account.getIntValue("user_id"));
            userInfo.put("user_status", account.getIntValue("user_status"));
            userInfo.put("EndTime", endTime(account));
            answer.put("code", 0);
            answer.put("token", token);
            answer.put("serverTime", now);
            answer.put("service", serviceInfo);
            answer.put("user", userInfo);
        }
        return answer;
    }

    long endTime(JSONObject account) {
        return started + account.getLongValue("valid_days") * DAY;
    }

    /** Enabled (user_status not 0) and not expired by the server's clock. */
    boolean active(JSONObject account, long now) {
        return account.getIntValue("user_status") != 0 && endTime(account) > now;
    }

    // ---- live ----

    /** [{id, type, name, restrictedAccess, channnels:[ChannelBean]}] */
    JSONArray liveGroups() {
        JSONArray groups = new JSONArray();
        for (Object item : live.getJSONArray("groups")) {
            JSONObject group = (JSONObject) item;
            JSONObject answer = new JSONObject(true);
            answer.put("id", group.getIntValue("id"));
            answer.put("type", group.getIntValue("type"));
            answer.put("name", group.getString("name"));
            answer.put("restrictedAccess", group.getBooleanValue("restrictedAccess"));
            JSONArray channels = new JSONArray();
            for (Object channel : group.getJSONArray("channels")) {
                JSONObject data = (JSONObject) channel;
                channels.add(bean(data, List.of(source(data.getIntValue("chid"), 1, BASE + "stream/" + data.getString("stream"), "", 0))));
            }
            answer.put("channnels", channels);
            groups.add(answer);
        }
        return groups;
    }

    JSONObject channel(int chid) {
        for (Object group : live.getJSONArray("groups")) {
            for (Object channel : ((JSONObject) group).getJSONArray("channels")) {
                if (((JSONObject) channel).getIntValue("chid") == chid) return (JSONObject) channel;
            }
        }
        return null;
    }

    /** A ChannelBean: {chid, sid, level, name{init}, epgSameAs, hasPlayBack, sources}. */
    static JSONObject bean(JSONObject data, List<JSONObject> sources) {
        JSONObject bean = new JSONObject(true);
        bean.put("chid", data.getIntValue("chid"));
        bean.put("sid", data.getIntValue("sid"));
        bean.put("level", data.getIntValue("level"));
        JSONObject name = new JSONObject(true);
        name.put("init", data.getString("name"));
        bean.put("name", name);
        bean.put("epgSameAs", data.getIntValue("epgSameAs"));
        bean.put("hasPlayBack", data.getBooleanValue("hasPlayBack"));
        bean.put("sources", sources);
        return bean;
    }

    /** A SourcesBean: {id, address, subTitle, duration (s), subtitles}; ids are chid * 100 + position. */
    static JSONObject source(int chid, int position, String address, String subTitle, long seconds) {
        JSONObject source = new JSONObject(true);
        source.put("id", chid * 100 + position);
        source.put("address", address);
        source.put("subTitle", subTitle);
        source.put("duration", seconds);
        source.put("subtitles", new JSONArray());
        return source;
    }

    // ---- EPG ----

    /**
     * {chid, epgs:[{id, name, time, endTime, playbackUrl}]}: the channel's schedule (or that of the
     * channel it shares its EPG with) laid out from yesterday's midnight to the end of tomorrow.
     */
    JSONObject epg(int chid, long now) {
        JSONObject channel = channel(chid);
        if (channel == null) return null;
        JSONObject answer = new JSONObject(true);
        answer.put("chid", chid);
        JSONArray epgs = new JSONArray();
        boolean playback = channel.getBooleanValue("hasPlayBack");
        for (long[] programme : programmes(channel, now)) {
            JSONObject entry = new JSONObject(true);
            entry.put("id", chid + "-" + programme[0]);
            entry.put("name", schedule(channel).getJSONObject((int) programme[2]).getString("name"));
            entry.put("time", programme[0]);
            entry.put("endTime", programme[1]);
            String recording = playback && programme[1] <= now ? replayAddress(channel, programme[0]) : "";
            entry.put("playbackUrl", recording);
            // A recording plays for as long as the programme ran.
            if (!recording.isEmpty()) Media.register(recording, programme[1] - programme[0]);
            epgs.add(entry);
        }
        answer.put("epgs", epgs);
        return answer;
    }

    /** The channel's own schedule, or that of its epgSameAs channel; empty when none. */
    JSONArray schedule(JSONObject channel) {
        JSONArray schedule = channel.getJSONArray("schedule");
        if (schedule == null && channel.getIntValue("epgSameAs") > 0) {
            JSONObject same = channel(channel.getIntValue("epgSameAs"));
            if (same != null) schedule = same.getJSONArray("schedule");
        }
        return schedule == null ? new JSONArray() : schedule;
    }

    /** {start, end, index in the schedule} of each programme: each day repeats the schedule from midnight. */
    List<long[]> programmes(JSONObject channel, long now) {
        List<long[]> programmes = new ArrayList<>();
        JSONArray schedule = schedule(channel);
        if (schedule.isEmpty()) return programmes;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -1);
        for (int d = 0; d < 3; d++) {
            long time = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_MONTH, 1);
            long dayEnd = day.getTimeInMillis();
            for (int i = 0; time < dayEnd; i = (i + 1) % schedule.size()) {
                long end = Math.min(dayEnd, time + Math.max(1, schedule.getJSONObject(i).getIntValue("minutes")) * MINUTE);
                programmes.add(new long[] {time, end, i});
                time = end;
            }
        }
        return programmes;
    }

    static String replayAddress(JSONObject channel, long start) {
        return BASE + "stream/" + channel.getString("stream") + "-" + start;
    }

    // ---- VOD ----

    /** [{group_id, group_name, restrictedAccess, items:[{id, name{init}, url, restrictedAccess}]}]; url carries the token. */
    JSONArray vodGroups(String token) {
        JSONArray groups = new JSONArray();
        for (Object item : vod.getJSONArray("groups")) {
            JSONObject group = (JSONObject) item;
            JSONObject answer = new JSONObject(true);
            answer.put("group_id", group.getIntValue("group_id"));
            answer.put("group_name", group.getString("group_name"));
            answer.put("restrictedAccess", group.getBooleanValue("restrictedAccess"));
            JSONArray items = new JSONArray();
            for (Object folder : group.getJSONArray("folders")) {
                JSONObject data = (JSONObject) folder;
                JSONObject tag = new JSONObject(true);
                tag.put("id", data.getIntValue("id"));
                JSONObject name = new JSONObject(true);
                name.put("init", data.getString("name"));
                tag.put("name", name);
                tag.put("url", BASE + "vod/folder?id=" + data.getIntValue("id") + "&token=" + token);
                tag.put("restrictedAccess", data.getBooleanValue("restrictedAccess"));
                items.add(tag);
            }
            answer.put("items", items);
            groups.add(answer);
        }
        return groups;
    }

    /** The titles of a folder as ChannelBeans; null for an unknown folder. */
    JSONArray folder(int id) {
        for (JSONObject folder : folders()) {
            if (folder.getIntValue("id") != id) continue;
            JSONArray titles = new JSONArray();
            for (Object title : folder.getJSONArray("titles")) titles.add(title((JSONObject) title));
            return titles;
        }
        return null;
    }

    /** The titles named by chid (Popular, the special folder) as ChannelBeans. */
    JSONArray titles(JSONArray chids) {
        Map<Integer, JSONObject> byChid = new LinkedHashMap<>();
        for (JSONObject folder : folders()) {
            for (Object title : folder.getJSONArray("titles")) byChid.put(((JSONObject) title).getIntValue("chid"), (JSONObject) title);
        }
        JSONArray titles = new JSONArray();
        for (Object chid : chids) {
            JSONObject title = byChid.get(((Number) chid).intValue());
            if (title != null) titles.add(title(title));
        }
        return titles;
    }

    List<JSONObject> folders() {
        List<JSONObject> folders = new ArrayList<>();
        for (Object group : vod.getJSONArray("groups")) {
            for (Object folder : ((JSONObject) group).getJSONArray("folders")) folders.add((JSONObject) folder);
        }
        return folders;
    }

    /**
     * A film (one source) or a series (one source per episode, subTitle "T<season> E<episode> · <title>";
     * a series' "tracks" are each episode's subtitles and soundtracks).
     */
    static JSONObject title(JSONObject title) {
        return bean(title, sources(title));
    }

    static List<JSONObject> sources(JSONObject title) {
        int chid = title.getIntValue("chid");
        String stream = BASE + "stream/" + title.getString("stream");
        List<JSONObject> sources = new ArrayList<>();
        JSONArray seasons = title.getJSONArray("seasons");
        if (seasons == null) {
            sources.add(source(chid, 1, stream, title.getString("name"), title.getLongValue("minutes") * 60));
            return sources;
        }
        for (int s = 0; s < seasons.size(); s++) {
            JSONArray episodes = seasons.getJSONArray(s);
            for (int e = 0; e < episodes.size(); e++) {
                JSONObject episode = episodes.getJSONObject(e);
                JSONObject source = source(chid, sources.size() + 1, stream + String.format("-t%de%02d", s + 1, e + 1),
                        "T" + (s + 1) + " E" + (e + 1) + " · " + episode.getString("title"), episode.getLongValue("minutes") * 60);
                if (title.containsKey("tracks")) source.put("subtitles", title.getJSONArray("tracks"));
                sources.add(source);
            }
        }
        return sources;
    }

    /** Each VOD source's address with its length in ms, for the LibVLC stand-in. */
    Map<String, Long> mediaLengths() {
        Map<String, Long> lengths = new LinkedHashMap<>();
        for (JSONObject folder : folders()) {
            for (Object title : folder.getJSONArray("titles")) {
                for (JSONObject source : sources((JSONObject) title)) {
                    lengths.put(source.getString("address"), source.getLongValue("duration") * 1000);
                }
            }
        }
        return lengths;
    }

    // ---- streams ----

    /**
     * stream/<name>: a live channel, a VOD source or a past programme of a channel with catch-up
     * (<channel stream>-<start ms>). Answers a few MPEG-TS packets; 404 for any other name.
     */
    void stream(HttpExchange exchange, String name) throws IOException {
        String address = BASE + "stream/" + name;
        boolean known = mediaLengths().containsKey(address);
        long now = System.currentTimeMillis();
        for (Object group : live.getJSONArray("groups")) {
            for (Object item : ((JSONObject) group).getJSONArray("channels")) {
                JSONObject channel = (JSONObject) item;
                if (name.equals(channel.getString("stream"))) known = true;
                if (!channel.getBooleanValue("hasPlayBack") || !name.startsWith(channel.getString("stream") + "-")) continue;
                for (long[] programme : programmes(channel, now)) {
                    if (programme[1] <= now && address.equals(replayAddress(channel, programme[0]))) known = true;
                }
            }
        }
        if (!known) {
            StubServer.text(exchange, 404, "No such stream: " + name);
            return;
        }
        // Four null packets (PID 0x1FFF): sync byte, PID, payload-only flag, stuffing.
        byte[] packets = new byte[4 * 188];
        // The answer is always the same four null packets, with no picture or sound, where a real
        // provider stream carries playable video; a player only learns that the address is
        // accepted.
        for (int p = 0; p < 4; p++) {
            int at = p * 188;
            packets[at] = 0x47;
            packets[at + 1] = 0x1F;
            packets[at + 2] = (byte) 0xFF;
            packets[at + 3] = (byte) (0x10 | p);
            for (int i = 4; i < 188; i++) packets[at + i] = (byte) 0xFF;
        }
        StubServer.send(exchange, 200, "video/mp2t", packets);
    }
}
