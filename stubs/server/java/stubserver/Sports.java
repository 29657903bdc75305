// Stand-in for the sports guide's hosts, served by StubServer from stubs/data/sports.json and
// aliases.json: https://sports-guide.example/assets/ (SportsNet: the schedule editions of today and the
// next days, computed from the server's clock in Madrid time; crests/teams.json and the crest images;
// event images under art/), the state and art batch POST https://sports-feed.example/descargas/
// deportes-api/batch (LiveGuide197) with its art images, and https://media-host.example/ (GuideAliases'
// guia-data/canales.json, GuideArt304's boards under descargas/guide-clean304/).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Sports implements HttpHandler {
    static final String GUIDE = "https://sports-guide.example/assets/";
    static final String FEED = "https://sports-feed.example/descargas/deportes-api/";
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    /** Keys of the data that place an event or steer this server; they are not copied into the rows. */
    static final List<String> STEERING = Arrays.asList("startInMinutes", "day", "art", "image", "batchState");

    final JSONObject sports;
    final JSONObject aliases;

    Sports(File data) throws IOException {
        sports = Provider.read(new File(data, "sports.json"));
        aliases = Provider.read(new File(data, "aliases.json"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = StubServer.host(exchange);
        long now = System.currentTimeMillis();
        if (host.equals("sports-guide.example")) {
            if (path.equals("/assets/schedule-editions.json")) {
                StubServer.json(exchange, editions(now));
                return;
            }
            if (path.equals("/assets/crests/teams.json")) {
                StubServer.json(exchange, sports.getJSONObject("teams"));
                return;
            }
            if (path.startsWith("/assets/crests/") && crest(path.substring("/assets/crests/".length()))) {
                Images.send(exchange, path, 128, 128);
                return;
            }
            if (path.startsWith("/assets/art/") && path.endsWith(".jpg") && flagged(path.substring("/assets/art/".length(), path.length() - 4), "image")) {
                Images.send(exchange, path, 1280, 720);
                return;
            }
        } else if (host.equals("sports-feed.example")) {
            if (path.equals("/descargas/deportes-api/batch") && "POST".equals(exchange.getRequestMethod())) {
                StubServer.json(exchange, batch(JSON.parseObject(StubServer.body(exchange)), now));
                return;
            }
            if (path.startsWith("/descargas/deportes-api/art/") && (path.endsWith("-hero.jpg") || path.endsWith("-card.jpg"))
                    && flagged(path.substring("/descargas/deportes-api/art/".length(), path.length() - 9), "art")) {
                boolean hero = path.endsWith("-hero.jpg");
                Images.send(exchange, path, hero ? 1280 : 640, hero ? 720 : 360);
                return;
            }
        } else if (host.equals("media-host.example")) {
            if (path.equals("/guia-data/canales.json")) {
                JSONObject dictionary = new JSONObject(true);
                dictionary.put("schema", aliases.getIntValue("schema"));
                dictionary.put("version", aliases.getLongValue("version"));
                dictionary.put("aliases", aliases.getJSONArray("aliases"));
                StubServer.json(exchange, dictionary);
                return;
            }
            String board = path.startsWith("/descargas/guide-clean304/") ? path.substring("/descargas/guide-clean304/".length()) : "";
            for (Object category : sports.getJSONArray("boards")) {
                if (board.equals(category + "-hero.jpg") || board.equals(category + "-card.jpg")) {
                    boolean hero = board.endsWith("-hero.jpg");
                    Images.send(exchange, path, hero ? 1280 : 640, hero ? 720 : 360);
                    return;
                }
            }
        }
        StubServer.text(exchange, 404, "Not found: " + path);
    }

    /** Whether a crest file is named by teams.json (as a file name or as the end of an address here). */
    boolean crest(String file) {
        for (Object value : sports.getJSONObject("teams").values()) {
            if (file.equals(value) || (GUIDE + "crests/" + file).equals(value)) return true;
        }
        return false;
    }

    /** Whether the event with this id has the flag (image, art) set. */
    boolean flagged(String id, String flag) {
        JSONObject event = event(id);
        return event != null && event.getBooleanValue(flag);
    }

    JSONObject event(String id) {
        for (Object item : sports.getJSONArray("events")) {
            if (((JSONObject) item).getString("id").equals(id)) return (JSONObject) item;
        }
        return null;
    }

    /** The event's start in Madrid: now + startInMinutes rounded down to 5 minutes, or today + day at time. */
    static ZonedDateTime start(JSONObject event, long now) {
        ZonedDateTime clock = Instant.ofEpochMilli(now).atZone(StubServer.MADRID);
        if (event.containsKey("startInMinutes")) {
            ZonedDateTime start = clock.plusMinutes(event.getIntValue("startInMinutes")).truncatedTo(ChronoUnit.MINUTES);
            return start.minusMinutes(start.getMinute() % 5);
        }
        LocalDate day = clock.toLocalDate().plusDays(event.getIntValue("day"));
        return ZonedDateTime.of(day, LocalTime.parse(event.getString("time"), CLOCK), StubServer.MADRID);
    }

    /**
     * {"yyyy-MM-dd": [row...]} in date order, with today and the next two days always present: each
     * event under its start's Madrid date, with time, endTime and eventStartDate added and image
     * pointing at the event's picture.
     */
    JSONObject editions(long now) {
        Map<String, JSONArray> days = new TreeMap<>();
        LocalDate today = Instant.ofEpochMilli(now).atZone(StubServer.MADRID).toLocalDate();
        for (int d = 0; d < 3; d++) days.put(today.plusDays(d).toString(), new JSONArray());
        for (Object item : sports.getJSONArray("events")) {
            JSONObject event = (JSONObject) item;
            ZonedDateTime start = start(event, now);
            JSONObject row = new JSONObject(true);
            for (Map.Entry<String, Object> field : event.entrySet()) {
                if (!STEERING.contains(field.getKey())) row.put(field.getKey(), field.getValue());
            }
            row.put("time", start.format(CLOCK));
            row.put("endTime", start.plusMinutes(event.getIntValue("durationMinutes")).format(CLOCK));
            row.put("eventStartDate", start.toLocalDate().toString());
            if (event.getBooleanValue("image")) row.put("image", GUIDE + "art/" + event.getString("id") + ".jpg");
            days.computeIfAbsent(start.toLocalDate().toString(), key -> new JSONArray()).add(row);
        }
        JSONObject editions = new JSONObject(true);
        editions.putAll(days);
        return editions;
    }

    /**
     * {version: 1, items: [{key, state, checkedAt, artPending, art}]} for the asked events that are in
     * the data: the state is batchState, or else scheduled / live / final from the asked date and
     * time and the event's duration; art (1280x720 hero and card) for the events that have it. The
     * key is the date then, each after a newline, the asked event's id, event, time, sport,
     * competition and scoreLeague.
     */
    JSONObject batch(JSONObject request, long now) {
        JSONArray items = new JSONArray();
        JSONArray events = request.getJSONArray("events");
        for (int i = 0; events != null && i < events.size() && items.size() < 256; i++) {
            JSONObject asked = events.getJSONObject(i);
            String date = asked.getString("date");
            JSONObject identity = asked.getJSONObject("event");
            JSONObject event = identity == null ? null : event(identity.getString("id"));
            if (event == null || date == null) continue;
            StringBuilder key = new StringBuilder(date);
            for (String field : new String[] {"id", "event", "time", "sport", "competition", "scoreLeague"}) {
                String value = identity.getString(field);
                key.append('\n').append(value == null ? "" : value);
            }
            String state = event.getString("batchState");
            if (state == null) {
                long start;
                try {
                    start = ZonedDateTime.of(LocalDate.parse(date), LocalTime.parse(identity.getString("time"), CLOCK), StubServer.MADRID)
                            .toInstant().toEpochMilli();
                } catch (Exception e) {
                    continue;
                }
                long end = start + event.getIntValue("durationMinutes") * 60 * 1000L;
                state = now < start ? "scheduled" : now < end ? "live" : "final";
            }
            JSONObject item = new JSONObject(true);
            item.put("key", key.toString());
            item.put("state", state);
            item.put("checkedAt", now);
            item.put("artPending", false);
            if (event.getBooleanValue("art")) {
                JSONObject art = new JSONObject(true);
                art.put("hero", FEED + "art/" + event.getString("id") + "-hero.jpg");
                art.put("card", FEED + "art/" + event.getString("id") + "-card.jpg");
                art.put("width", 1280);
                art.put("height", 720);
                art.put("credit", "Ilustración de la guía");
                art.put("kind", "event");
                item.put("art", art);
            }
            items.add(item);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("version", 1);
        answer.put("items", items);
        return answer;
    }
}
