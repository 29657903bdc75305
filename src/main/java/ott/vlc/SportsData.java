package ott.vlc;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedule editions (Madrid day to rows) and the match between announced broadcasters and the
 * user's live channels.
 */
public final class SportsData {
    static final TimeZone MADRID = TimeZone.getTimeZone("Europe/Madrid");
    static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Announced broadcasters are listed with commas, semicolons, slashes, bars, middle dots or line
     * breaks between them. "+" is part of names such as "M+ LaLiga" and never splits.
     */
    static final Pattern BROADCASTERS = Pattern.compile("\\s*(?:,|;|/|\\||\\n|\u00b7)\\s*");
    static final Pattern VERSUS = Pattern.compile("\\s+(?:vs\\.?|v\\.?)\\s+|\\s+[-\u2013\u2014]\\s+", Pattern.CASE_INSENSITIVE);
    /** A heading before the first team, such as "Jornada 5 · " or "Final: ". */
    static final Pattern HEADING = Pattern.compile("^.*(?::\\s|\\s\u00b7\\s|\\s\\|\\s)");

    /** One of the user's channels, with the folder it was found in. */
    static final class Option {
        final Object channel;
        final String name, folder;
        Option(Object channel, String name, String folder) { this.channel = channel; this.name = name; this.folder = folder; }
    }

    /**
     * The lookup tables are rebuilt when the registry's group map, its channel count or the hidden
     * folders change. byKey holds SportsNames keys, byFolder the "folder\nname" pairs the alias
     * rules name.
     */
    private static Object indexedGroups;
    private static int indexedCount = -1;
    private static Set<String> indexedHidden = Collections.emptySet();
    private static final HashMap<String, List<Option>> byKey = new HashMap<String, List<Option>>();
    private static final HashMap<String, List<Option>> byFolder = new HashMap<String, List<Option>>();

    private SportsData() {}

    /**
     * Keeps only the yyyy-MM-dd keys holding arrays. A body that is not JSON or has no such day
     * throws, so a bad download never replaces the saved schedule.
     */
    public static JSONObject editions(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = root.opt(key);
            if (DAY.matcher(key).matches() && value instanceof JSONArray) out.put(key, value);
        }
        if (out.length() == 0) throw new JSONException("No schedule editions");
        return out;
    }

    /**
     * The day's event rows in time order. Rows without an event name and the replay listings
     * (guide or category "repeticiones", shown by ReplayGuide232) are left out. A non-empty filter
     * keeps one sport group. At most 2000 rows are read.
     */
    public static List<JSONObject> rows(JSONObject editions, String day, String filter) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        if (editions == null || day == null) return out;
        JSONArray items = editions.optJSONArray(day);
        if (items == null) return out;
        String group = filter == null || filter.isEmpty() ? "" : GuideModel144.group(filter);
        for (int i = 0; i < items.length() && i < 2000; i++) {
            JSONObject row = items.optJSONObject(i);
            if (row == null || row.optString("event").trim().isEmpty()) continue;
            if ("repeticiones".equals(clean(row.optString("guide")))
                    || "repeticiones".equals(clean(row.optString("category")))) continue;
            if (!group.isEmpty() && !group.equals(GuideModel144.group(row.optString("sport")))) continue;
            out.add(row);
        }
        // Zero-padded HH:mm sorts as text; the sort is stable, so equal times keep feed order.
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                return a.optString("time").compareTo(b.optString("time"));
            }
        });
        return out;
    }

    /** The Madrid calendar day offset days from now, as yyyy-MM-dd. */
    public static String day(long now, int offset) {
        Calendar calendar = Calendar.getInstance(MADRID);
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.DATE, offset);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(MADRID);
        return format.format(calendar.getTime());
    }

    /**
     * "Home vs Away", "Home v Away" or "Home - Away" gives the two names; anything else gives an
     * empty array. A heading before the home team is dropped.
     */
    public static String[] teams(String event) {
        if (event == null) return new String[0];
        String[] parts = VERSUS.split(event.trim(), -1);
        if (parts.length != 2) return new String[0];
        String home = HEADING.matcher(parts[0].trim()).replaceFirst("").trim();
        String away = parts[1].trim();
        if (home.isEmpty() || away.isEmpty()) return new String[0];
        return new String[] {home, away};
    }

    /**
     * The announced broadcasters, each once, that the user can watch. While the channel list is
     * not loaded every announced name is returned, so choosing one can say the list is still
     * loading.
     */
    public static List<String> channels(String announced) {
        ArrayList<String> names = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        for (String part : BROADCASTERS.split(announced == null ? "" : announced)) {
            String name = GuideChannel155.announced(part);
            if (name.isEmpty()) continue;
            String key = SportsNames.key(name);
            if (seen.add(key.isEmpty() ? name : key)) names.add(name);
        }
        if (!loaded()) return names;
        ArrayList<String> out = new ArrayList<String>();
        for (String name : names) if (!options(name).isEmpty()) out.add(name);
        return out;
    }

    /** True once the live groups of the account are loaded. */
    static boolean loaded() {
        Map<?, ?> groups = groups();
        return groups != null && !groups.isEmpty();
    }

    /**
     * The user's channels in visible folders that carry one announced broadcaster: same
     * SportsNames key, or named by an alias rule for that broadcaster.
     */
    static synchronized List<Option> options(String announced) {
        ArrayList<Option> out = new ArrayList<Option>();
        Map<?, ?> groups = groups();
        if (groups == null) return out;
        Context context = context();
        index(context, groups);
        LinkedHashSet<Option> found = new LinkedHashSet<Option>();
        String key = SportsNames.key(announced);
        if (!key.isEmpty() && byKey.containsKey(key)) found.addAll(byKey.get(key));
        if (context != null) for (AliasRules.Rule rule : GuideAliases.forGuide(context, announced)) {
            List<Option> named = byFolder.get(rule.folder + "\n" + rule.name);
            if (named != null) found.addAll(named);
        }
        out.addAll(found);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void index(Context context, Map<?, ?> groups) {
        Set<String> hidden = context == null ? Collections.<String>emptySet() : Folders.hidden(context, 0);
        int count = 0;
        for (Object group : groups.values()) {
            Object list = field(group, "channnels");
            if (list instanceof List) count += ((List<?>) list).size();
        }
        if (groups == indexedGroups && count == indexedCount && hidden.equals(indexedHidden)) return;
        byKey.clear();
        byFolder.clear();
        Map<Integer, ?> visible = context == null ? (Map<Integer, ?>) groups
                : Folders.live(context, (Map<Integer, ?>) groups);
        for (Map.Entry<Integer, ?> entry : new TreeMap<Integer, Object>(visible).entrySet()) {
            // Negative ids are the favourites, playback and all-channels lists, which repeat
            // channels of the real folders.
            if (entry.getKey() == null || entry.getKey() < 0) continue;
            Object folderName = field(entry.getValue(), "name");
            String folder = folderName == null ? "" : String.valueOf(folderName);
            Object list = field(entry.getValue(), "channnels");
            if (!(list instanceof Iterable)) continue;
            for (Object channel : (Iterable<?>) list) {
                String name = name(channel);
                if (name.isEmpty()) continue;
                Option option = new Option(channel, name, folder);
                add(byKey, SportsNames.keyInFolder(name, folder), option);
                add(byFolder, SportsNames.teamKey(folder) + "\n" + SportsNames.key(name), option);
            }
        }
        indexedGroups = groups;
        indexedCount = count;
        indexedHidden = hidden;
    }

    private static void add(Map<String, List<Option>> map, String key, Option option) {
        if (key.isEmpty() || key.startsWith("\n") || key.endsWith("\n")) return;
        List<Option> list = map.get(key);
        if (list == null) map.put(key, list = new ArrayList<Option>());
        list.add(option);
    }

    static Map<?, ?> groups() {
        try {
            Object value = Class.forName("data.ChannelRegistry").getField("groups").get(null);
            return value instanceof Map ? (Map<?, ?>) value : null;
        } catch (Exception e) {
            return null;
        }
    }

    static Context context() {
        try {
            return (Context) Class.forName("org.welbenix.android.SpkApplication").getMethod("getContext").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    static Object field(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (Exception e) {
            return null;
        }
    }

    static String name(Object channel) {
        try {
            Object name = channel.getClass().getMethod("getName").invoke(channel);
            Object init = name.getClass().getMethod("getInit").invoke(name);
            return init == null ? "" : String.valueOf(init).trim();
        } catch (Exception e) {
            return "";
        }
    }

    static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
