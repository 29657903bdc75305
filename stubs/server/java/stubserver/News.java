// Stand-in for the add-on's "Novedades" hosts, served by StubServer from stubs/data/news.json:
// https://news.example/guia-data/novedades.json (News112) and its posters (guia-data/carteles/<id>.png),
// and https://carousel-host.example/ for the home carousel (HomeCarouselTrial through CarouselData):
// the same feed at guia-data/novedades.json, the art manifest guia-data/home-carrusel.json and its
// 1280x720 backdrops (guia-data/fondos/<id>.jpg). Expiry dates are computed from the server's Madrid date.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;

final class News implements HttpHandler {
    static final String NEWS = "https://news.example/guia-data/";
    static final String CAROUSEL = "https://carousel-host.example/guia-data/";

    final JSONObject news;

    News(File data) throws IOException {
        news = Provider.read(new File(data, "news.json"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean carousel = StubServer.host(exchange).equals("carousel-host.example");
        if (path.equals("/guia-data/novedades.json")) {
            StubServer.json(exchange, feed(LocalDate.now(StubServer.MADRID)));
        } else if (!carousel && path.startsWith("/guia-data/carteles/") && path.endsWith(".png")
                && picture(path.substring("/guia-data/carteles/".length(), path.length() - 4), "poster")) {
            Images.send(exchange, path, 300, 450);
        } else if (carousel && path.equals("/guia-data/home-carrusel.json")) {
            StubServer.json(exchange, art());
        } else if (carousel && path.startsWith("/guia-data/fondos/") && path.endsWith(".jpg")
                && picture(path.substring("/guia-data/fondos/".length(), path.length() - 4), "carousel")) {
            Images.send(exchange, path, 1280, 720);
        } else {
            StubServer.text(exchange, 404, "Not found: " + path);
        }
    }

    /** Whether the item with this id has the picture named by flag (poster or carousel). */
    boolean picture(String id, String flag) {
        for (Object item : news.getJSONArray("items")) {
            if (id.equals(((JSONObject) item).getString("id"))) return ((JSONObject) item).getBooleanValue(flag);
        }
        return false;
    }

    /**
     * {schema: 1, updated, items: [{id, kind, title, catalogId, folder, enabled, expiresAt, poster,
     * episodeNote, description}]}; expiresAt is today + expiresInDays ("" when it never expires).
     */
    JSONObject feed(LocalDate today) {
        JSONArray items = new JSONArray();
        for (Object value : news.getJSONArray("items")) {
            JSONObject data = (JSONObject) value;
            JSONObject item = new JSONObject(true);
            item.put("id", data.getString("id"));
            item.put("kind", data.getString("kind"));
            item.put("title", data.getString("title"));
            if (data.containsKey("catalogId")) item.put("catalogId", data.getString("catalogId"));
            item.put("folder", data.getString("folder"));
            item.put("enabled", data.getBooleanValue("enabled"));
            Integer days = data.getInteger("expiresInDays");
            item.put("expiresAt", days == null ? "" : today.plusDays(days).toString());
            if (data.getBooleanValue("poster")) item.put("poster", NEWS + "carteles/" + data.getString("id") + ".png");
            if (data.containsKey("episodeNote")) item.put("episodeNote", data.getString("episodeNote"));
            item.put("description", data.getString("description"));
            items.add(item);
        }
        JSONObject feed = new JSONObject(true);
        feed.put("schema", 1);
        feed.put("updated", today.toString());
        feed.put("items", items);
        return feed;
    }

    /** {items: [{id, kind, title, backdrop, width, height, focusY, overview}]} for the carousel items. */
    JSONObject art() {
        JSONArray items = new JSONArray();
        for (Object value : news.getJSONArray("items")) {
            JSONObject data = (JSONObject) value;
            if (!data.getBooleanValue("carousel")) continue;
            JSONObject item = new JSONObject(true);
            item.put("id", data.getString("id"));
            item.put("kind", data.getString("kind"));
            item.put("title", data.getString("title"));
            item.put("backdrop", CAROUSEL + "fondos/" + data.getString("id") + ".jpg");
            item.put("width", 1280);
            item.put("height", 720);
            item.put("focusY", data.getDoubleValue("focusY"));
            item.put("overview", data.getString("description"));
            items.add(item);
        }
        JSONObject manifest = new JSONObject(true);
        manifest.put("items", items);
        return manifest;
    }
}
