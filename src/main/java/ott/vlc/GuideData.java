/*
 * Parses an XMLTV feed into per-channel programme lists and maps user channel names to feed
 * channel ids. parse reads the XML with SAX, registers each channel id and display name through
 * alias, and keeps programmes near the given time. find normalizes a name, looks up its id and
 * returns that channel's list, which current, next and percent read.
 */
package ott.vlc;

import java.io.InputStream;
import java.io.StringReader;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class GuideData {
    public static final class Program { public String title; public long start, end; public Program(String t, long s, long e) { title = t; start = s; end = e; } }
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own strict parser.
     */
    static final ThreadLocal<SimpleDateFormat> CLOCK = new ThreadLocal<SimpleDateFormat>() { protected SimpleDateFormat initialValue() { SimpleDateFormat value = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT); value.setLenient(false); return value; } };

    public final Map<String, ArrayList<Program>> programs = new HashMap<String, ArrayList<Program>>();
    final Map<String, String> aliases = new HashMap<String, String>();
    final Set<String> ambiguous = new HashSet<String>();

    public static String normalize(String value) {
        if (value == null) return "";
        String n = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
        // Names prefixed with one of these country codes and a colon or bar map to the empty key,
        // which alias ignores and find never matches.
        if (n.matches("^(ar|arg|col|mx|mex|cl|chi|pe|per|pt|por|br|usa|uk|fr|de|it)\\s*[:|].*")) return "";
        n = n.replaceFirst("^(es|esp|espana|spain)\\s*[:|]\\s*", "");
        n = n.replaceFirst("^\\d+[.\\-]\\s*", "");
        // For "ES: 1. Deportes Uno HD", the prefix, the "1. " numbering and the trailing " hd" are
        // removed, and the last step drops spaces, giving "deportesuno".
        n = n.replaceAll("(?i)(?:[ ._-]*(?:fhd|uhd|hevc|h265|h264|4k|1080p|720p|hd|sd|low))+$", "");
        return n.replaceFirst("\\.es$", "").replace("movistar plus", "mplus").replace("movistar+", "mplus").replace("movistar", "mplus")
            .replace("m+", "mplus").replaceAll("[^a-z0-9]", "");
    }
    void alias(String source, String xmltvId) {
        String key = normalize(source); if (key.length() == 0 || ambiguous.contains(key)) return;
        // A second, different id for the same key removes the mapping and blocks that key from
        // then on; repeating the same id changes nothing.
        String previous = aliases.get(key); if (previous != null && !previous.equals(xmltvId)) { aliases.remove(key); ambiguous.add(key); } else aliases.put(key, xmltvId);
    }
    /**
     * Returns the stored list itself, or an immutable empty list when the name or the id is
     * unknown.
     */
    public List<Program> find(String channel) { String id = aliases.get(normalize(channel)); List<Program> value = id == null ? null : programs.get(id); return value == null ? Collections.<Program>emptyList() : value; }
    public static long time(String value) throws Exception {
        // Expects 14 digits then an optional offset that defaults to +0000. Strict parsing rejects
        // out-of-range fields, and a null value throws from trim.
        String[] parts = value.trim().split("\\s+"); String stamp = parts[0];
        if (stamp.length() != 14) throw new ParseException("XMLTV timestamp", 0);
        return CLOCK.get().parse(stamp + " " + (parts.length > 1 ? parts[1] : "+0000")).getTime();
    }
    /**
     * Gives the elapsed share clamped to 0–100; a programme from 0 to 200 at time 50 gives 25.
     * Zero or negative length gives 0 instead of dividing by zero.
     */
    public static int percent(Program program, long now) { if (program == null || program.end <= program.start) return 0; return (int) Math.max(0, Math.min(100, (now - program.start) * 100 / (program.end - program.start))); }
    /**
     * Both lookups scan in order and rely on parse having sorted each list by start.
     */
    public static Program current(List<Program> list, long now) { for (Program item : list) if (item.start <= now && now < item.end) return item; return null; }
    public static Program next(List<Program> list, long now) { for (Program item : list) if (item.start > now) return item; return null; }

    public static GuideData parse(InputStream input, final long now) throws Exception {
        final GuideData out = new GuideData();
        SAXParserFactory factory = SAXParserFactory.newInstance(); factory.setNamespaceAware(false);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        String[] safeFeatures = {"http://xml.org/sax/features/external-general-entities", "http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Each feature is turned off where the parser supports it, and the resolver returns empty
        // input, so no external entity or DTD is fetched.
        for (String feature : safeFeatures) try { reader.setFeature(feature, false); } catch (Exception ignored) {}
        reader.setEntityResolver(new EntityResolver() { public InputSource resolveEntity(String publicId, String systemId) { return new InputSource(new StringReader("")); } });
        reader.setContentHandler(new DefaultHandler() {
            String element, channel, id, title; long start, end; int count; final StringBuilder text = new StringBuilder();
            public void startElement(String namespace, String local, String name, Attributes attrs) throws SAXException {
                element = name; text.setLength(0);
                if ("channel".equals(name)) { channel = attrs.getValue("id"); if (channel != null) out.alias(channel, channel); }
                if ("programme".equals(name)) {
                    // Counts every programme element, kept or not; past 150000 the whole parse
                    // fails instead of truncating.
                    if (++count > 150000) throw new SAXException("Guide too large");
                    id = attrs.getValue("channel"); title = "";
                    // Missing or unparsable times become 0 and 0, which the start < end check at
                    // the closing tag rejects.
                    try { start = time(attrs.getValue("start")); end = time(attrs.getValue("stop")); } catch (Exception malformed) { end = 0; start = 0; }
                }
            }
            public void characters(char[] value, int offset, int length) { if (text.length() < 2048) text.append(value, offset, Math.min(length, 2048 - text.length())); }
            public void endElement(String namespace, String local, String name) {
                if ("display-name".equals(name) && channel != null) out.alias(text.toString(), channel);
                if ("channel".equals(name)) channel = null;
                // Only the first title is kept, because a later title finds title already
                // non-empty; text was reset at the title's start tag and capped at 2048
                // characters.
                if ("title".equals(name) && title != null && title.length() == 0) title = text.toString();
                // Keeps programmes that end after six hours before now and start before 72 hours
                // after it.
                if ("programme".equals(name) && id != null && title != null && title.length() > 0 && start < end && end > now - 6L * 3600000L && start < now + 72L * 3600000L) {
                    ArrayList<Program> list = out.programs.get(id); if (list == null) { list = new ArrayList<Program>(); out.programs.put(id, list); }
                    list.add(new Program(title, start, end));
                }
            }
        });
        reader.parse(new InputSource(input));
        // A stable sort by start time, which current and next depend on.
        for (ArrayList<Program> list : out.programs.values()) Collections.sort(list, new Comparator<Program>() { public int compare(Program a, Program b) { return a.start < b.start ? -1 : a.start > b.start ? 1 : 0; } });
        return out;
    }
}
