/*
 * Parses a versioned JSON list of alias rules and indexes the enabled ones by normalized guide
 * name. Each rule pairs a guide with a folder and a name, all normalized through SportsNames.
 * forGuide() and matches() let callers test whether a folder and name pair is an alias for a
 * guide. Parsing is all-or-nothing: any malformed entry throws, and the resulting map and lists
 * are unmodifiable.
 */
package ott.vlc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AliasRules {
    /**
     * Holds keys that are already normalized, so matches() compares them with plain equals.
     */
    public static final class Rule {
        final String guide;
        final String folder;
        final String name;
        Rule(String guide, String folder, String name) {
            this.guide = guide;
            this.folder = folder;
            this.name = name;
        }
    }

    /**
     * The document's non-negative version, or 0 from empty().
     */
    public final long version;
    private final Map<String, List<Rule>> byGuide;

    private AliasRules(long version, Map<String, List<Rule>> byGuide) {
        this.version = version;
        this.byGuide = byGuide;
    }

    public static AliasRules empty() {
        return new AliasRules(0L, Collections.<String, List<Rule>>emptyMap());
    }

    /**
     * Requires a string value; a number such as 5 is rejected rather than converted, and a missing
     * key throws from get(). After trimming, the value must be non-empty, at most 200 characters,
     * without "://" and without line breaks.
     */
    static String label(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new JSONException("Invalid label");
        String t = ((String) value).trim();
        if (t.isEmpty() || t.length() > 200 || t.contains("://")
                || t.indexOf('\n') >= 0 || t.indexOf('\r') >= 0) {
            throw new JSONException("Invalid label");
        }
        return t;
    }

    /**
     * The root must have schema 1, a non-negative version and at most 500 aliases. Because optInt
     * is used, a missing schema also fails.
     */
    public static AliasRules parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.optInt("schema", 0) != 1
                || root.optLong("version", -1L) < 0L) {
            throw new JSONException("Invalid schema");
        }
        JSONArray array = root.getJSONArray("aliases");
        if (array.length() > 500) throw new JSONException("Too many aliases");
        HashMap<String, List<Rule>> parsed = new HashMap<String, List<Rule>>();
        HashSet<String> ids = new HashSet<String>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            String id = label(item, "id");
            // Ids are compared after trimming, so " a" and "a" count as duplicates. Ids are used
            // only for this check.
            if (!ids.add(id)) throw new JSONException("Duplicate id");
            String guide = SportsNames.key(label(item, "guide"));
            String folder = SportsNames.teamKey(label(item, "folder"));
            String name = SportsNames.key(label(item, "name"));
            // Emptiness is checked again on the normalized keys, and enabled must be a real JSON
            // boolean.
            if (guide.isEmpty() || folder.isEmpty() || name.isEmpty()
                    || !(item.get("enabled") instanceof Boolean)) {
                throw new JSONException("Invalid alias");
            }
            // Disabled entries are fully validated before they are skipped, so a bad disabled
            // entry still fails the whole parse.
            if (!item.getBoolean("enabled")) continue;
            List<Rule> values = parsed.get(guide);
            if (values == null) {
                values = new ArrayList<Rule>();
                parsed.put(guide, values);
            }
            values.add(new Rule(guide, folder, name));
        }
        // Each list is wrapped, so lists returned by forGuide() can't be modified.
        HashMap<String, List<Rule>> immutable =
                new HashMap<String, List<Rule>>();
        for (String guide : parsed.keySet()) {
            immutable.put(guide, Collections.unmodifiableList(
                    parsed.get(guide)));
        }
        // The version was already checked to be non-negative above.
        return new AliasRules(root.getLong("version"),
                Collections.unmodifiableMap(immutable));
    }

    /**
     * The lookup is normalized the same way as at parse time. An unknown guide gives an empty
     * list, never null.
     */
    public List<Rule> forGuide(String guide) {
        List<Rule> values = byGuide.get(SportsNames.key(guide));
        return values == null ? Collections.<Rule>emptyList() : values;
    }

    /**
     * The folder and name must already be normalized (teamKey and key respectively) to compare
     * equal to the stored values. Empty inputs never match, and a null input throws.
     */
    public static boolean matches(List<Rule> rules, String folder, String name) {
        if (name.isEmpty() || folder.isEmpty()) return false;
        for (Rule rule : rules) {
            if (rule.folder.equals(folder) && rule.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
