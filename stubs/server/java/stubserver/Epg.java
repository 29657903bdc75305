// Stand-in for the add-on's outside programme guides, served by StubServer from stubs/data/epg.json:
// the EPG service at https://epg.example/descargas/epg-api/ (ExternalEpg220: POST batch with
// {channels:[{key, name, group}]} answered with each channel's programmes when its name is known, and
// POST inventory, which is only acknowledged) and the XMLTV guide https://guide.example/guide.xml
// (Guide, GuideData). Each channel's day schedule repeats from every Madrid midnight.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Epg implements HttpHandler {
    static final long MINUTE = 60 * 1000L;
    static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z", Locale.ROOT);

    final JSONObject epg;

    Epg(File data) throws IOException {
        epg = Provider.read(new File(data, "epg.json"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = StubServer.host(exchange);
        boolean post = "POST".equals(exchange.getRequestMethod());
        long now = System.currentTimeMillis();
        if (host.equals("epg.example") && post && path.equals("/descargas/epg-api/batch")) {
            StubServer.json(exchange, batch(JSON.parseObject(StubServer.body(exchange)), now));
        } else if (host.equals("epg.example") && post && path.equals("/descargas/epg-api/inventory")) {
            JSONArray channels = JSON.parseObject(StubServer.body(exchange)).getJSONArray("channels");
            JSONObject answer = new JSONObject(true);
            answer.put("ok", true);
            answer.put("received", channels == null ? 0 : channels.size());
            StubServer.json(exchange, answer);
        } else if (host.equals("guide.example") && path.equals("/guide.xml")) {
            StubServer.send(exchange, 200, "application/xml; charset=utf-8", xmltv(now).getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.text(exchange, 404, "Not found: " + path);
        }
    }

    /** Accent-free, lower case, letters and digits only: "Aventura Kids" gives "aventurakids". */
    static String key(String name) {
        return Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** The data channel one of whose names has the key of name; null when none. */
    JSONObject channel(String name) {
        String wanted = key(name);
        if (wanted.isEmpty()) return null;
        for (Object item : epg.getJSONArray("channels")) {
            for (Object alias : ((JSONObject) item).getJSONArray("names")) {
                if (key((String) alias).equals(wanted)) return (JSONObject) item;
            }
        }
        return null;
    }

    /** {start, stop, index in the schedule} of each programme from the Madrid midnight of from for days days. */
    static List<long[]> programmes(JSONObject channel, LocalDate from, int days) {
        List<long[]> programmes = new ArrayList<>();
        JSONArray schedule = channel.getJSONArray("schedule");
        for (int d = 0; d < days; d++) {
            long time = from.plusDays(d).atStartOfDay(StubServer.MADRID).toInstant().toEpochMilli();
            long dayEnd = from.plusDays(d + 1).atStartOfDay(StubServer.MADRID).toInstant().toEpochMilli();
            for (int i = 0; time < dayEnd; i = (i + 1) % schedule.size()) {
                long end = Math.min(dayEnd, time + Math.max(1, schedule.getJSONObject(i).getIntValue("minutes")) * MINUTE);
                programmes.add(new long[] {time, end, i});
                time = end;
            }
        }
        return programmes;
    }

    /**
     * {ready, version: 1, items: [{key, name, status, programmes: [{start, stop, title}]}]}: one item
     * per asked channel (at most 24), "matched" with the programmes from 6 h ago to 48 h ahead when
     * the name is known, "unmatched" otherwise. key and name are handed back as asked.
     */
    JSONObject batch(JSONObject request, long now) {
        JSONArray items = new JSONArray();
        JSONArray channels = request.getJSONArray("channels");
        LocalDate today = Instant.ofEpochMilli(now).atZone(StubServer.MADRID).toLocalDate();
        for (int c = 0; channels != null && c < channels.size() && items.size() < 24; c++) {
            JSONObject asked = channels.getJSONObject(c);
            JSONObject channel = channel(asked.getString("name"));
            JSONObject item = new JSONObject(true);
            item.put("key", asked.getString("key"));
            item.put("name", asked.getString("name"));
            item.put("status", channel == null ? "unmatched" : "matched");
            if (channel != null) {
                JSONArray programmes = new JSONArray();
                for (long[] programme : programmes(channel, today.minusDays(1), 4)) {
                    if (programme[1] <= now - 6 * 60 * MINUTE || programme[0] >= now + 48 * 60 * MINUTE) continue;
                    JSONObject entry = new JSONObject(true);
                    entry.put("start", programme[0]);
                    entry.put("stop", programme[1]);
                    entry.put("title", channel.getJSONArray("schedule").getJSONObject((int) programme[2]).getString("title"));
                    programmes.add(entry);
                }
                item.put("programmes", programmes);
            }
            items.add(item);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("ready", true);
        answer.put("version", 1);
        answer.put("items", items);
        return answer;
    }

    /** The XMLTV guide: each channel with its display names, and its programmes from yesterday to the day after tomorrow. */
    String xmltv(long now) {
        LocalDate today = Instant.ofEpochMilli(now).atZone(StubServer.MADRID).toLocalDate();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubserver\">\n");
        for (Object item : epg.getJSONArray("channels")) {
            JSONObject channel = (JSONObject) item;
            xml.append("  <channel id=\"").append(escape(channel.getString("id"))).append("\">\n");
            for (Object name : channel.getJSONArray("names")) {
                xml.append("    <display-name>").append(escape((String) name)).append("</display-name>\n");
            }
            xml.append("  </channel>\n");
        }
        for (Object item : epg.getJSONArray("channels")) {
            JSONObject channel = (JSONObject) item;
            for (long[] programme : programmes(channel, today.minusDays(1), 4)) {
                xml.append("  <programme start=\"").append(time(programme[0])).append("\" stop=\"").append(time(programme[1]))
                        .append("\" channel=\"").append(escape(channel.getString("id"))).append("\">\n    <title>")
                        .append(escape(channel.getJSONArray("schedule").getJSONObject((int) programme[2]).getString("title")))
                        .append("</title>\n  </programme>\n");
            }
        }
        return xml.append("</tv>\n").toString();
    }

    static String time(long millis) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), StubServer.MADRID).format(XMLTV);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
