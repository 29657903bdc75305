// Stand-in for the Wikipedia API the sports guide's art lookup asks (AutoArt145), served by StubServer
// from stubs/data/wikipedia.json: https://{en,es}.wikipedia.org/w/api.php action=query in
// formatversion 2, by titles or by generator=search (pages whose title words all appear in the search),
// and prop=imageinfo for File:<name>; and the pages' lead images at https://upload.wikimedia.org/
// wikipedia/commons/thumb/<a>/<ab>/<name>/800px-<name>, made here as small pictures.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers Wikipedia API calls from wikipedia.json: upload.wikimedia.org paths naming a page's lead
 * image get a generated picture, and api.php action=query returns pages by title, by title-word
 * search, or one file's imageinfo, in a formatversion 2 batch.
 */
final class Wikipedia implements HttpHandler {
    static final String UPLOAD = "https://upload.wikimedia.org/wikipedia/commons/thumb/";

    final JSONObject wikipedia;

    Wikipedia(File data) throws IOException {
        wikipedia = Provider.read(new File(data, "wikipedia.json"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = StubServer.host(exchange);
        if (host.equals("upload.wikimedia.org")) {
            String file = path.substring(path.lastIndexOf('/') + 1).replaceFirst("^\\d+px-", "");
            JSONObject page = byImage(file);
            if (page != null && (path.equals(thumbnailPath(file)) || path.equals(originalPath(file)))) {
                Images.send(exchange, path, 800, 600);
            } else {
                StubServer.text(exchange, 404, "Not found: " + path);
            }
            return;
        }
        JSONArray pages = path.equals("/w/api.php") ? wikipedia.getJSONArray(host.substring(0, host.indexOf('.'))) : null;
        Map<String, String> query = StubServer.query(exchange);
        // Unknown hosts or actions get a plain-text 404 here, whereas the real API answers HTTP
        // 200 with a JSON error object.
        if (pages == null || !"query".equals(query.get("action"))) {
            StubServer.text(exchange, 404, "Not found: " + path);
            return;
        }
        String lang = host.substring(0, host.indexOf('.'));
        JSONArray found = new JSONArray();
        String titles = query.getOrDefault("titles", "");
        if (query.getOrDefault("prop", "").equals("imageinfo")) {
            JSONObject page = titles.startsWith("File:") ? byImage(titles.substring(5).replace(' ', '_')) : null;
            // Always includes url and extmetadata and ignores iiprop, which decides these fields
            // on the real API.
            found.add(page == null ? missing(titles) : imageInfo(page));
        } else if ("search".equals(query.get("generator"))) {
            Set<String> asked = new HashSet<>(Arrays.asList(words(query.getOrDefault("gsrsearch", "")).split(" ")));
            int limit = Provider.number(query.get("gsrlimit"));
            if (limit < 1) limit = 10;
            for (Object item : pages) {
                // Matches on title words only, with parenthesised parts removed, unlike the real
                // full-text search ranking; hits come in data-file order.
                String title = words(((JSONObject) item).getString("title").replaceAll("\\([^)]*\\)", ""));
                if (!title.isEmpty() && asked.containsAll(Arrays.asList(title.split(" "))) && found.size() < limit) {
                    found.add(page((JSONObject) item, lang));
                }
            }
        } else {
            for (String title : titles.split("\\|")) {
                JSONObject page = byTitle(pages, title);
                found.add(page == null ? missing(title) : page(page, lang));
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("batchcomplete", true);
        JSONObject result = new JSONObject(true);
        result.put("pages", found);
        answer.put("query", result);
        StubServer.json(exchange, answer);
    }

    /** Accent-free lower-case words separated by single spaces. */
    static String words(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    static JSONObject byTitle(JSONArray pages, String title) {
        for (Object item : pages) {
            // Ignores case in the whole title, whereas real titles differ by case after the first
            // letter.
            if (((JSONObject) item).getString("title").equalsIgnoreCase(title.replace('_', ' ').trim())) return (JSONObject) item;
        }
        return null;
    }

    /** The page (of either language) whose lead image is file. */
    JSONObject byImage(String file) {
        for (Object language : wikipedia.values()) {
            if (!(language instanceof JSONArray)) continue;
            for (Object item : (JSONArray) language) {
                if (file.equals(((JSONObject) item).getString("image"))) return (JSONObject) item;
            }
        }
        return null;
    }

    static JSONObject missing(String title) {
        JSONObject page = new JSONObject(true);
        page.put("ns", 0);
        page.put("title", title);
        page.put("missing", true);
        return page;
    }

    /** {pageid, ns, title, extract, pageprops, fullurl, terms{description}, thumbnail{source, width, height}, pageimage}. */
    static JSONObject page(JSONObject data, String lang) {
        // Fills every property whatever the prop parameter asks, while the real API returns only
        // those requested.
        JSONObject page = new JSONObject(true);
        String title = data.getString("title");
        page.put("pageid", Math.abs(title.hashCode()) % 1000000);
        page.put("ns", 0);
        page.put("title", title);
        page.put("extract", data.getString("extract"));
        JSONObject props = new JSONObject(true);
        if (data.getBooleanValue("disambiguation")) props.put("disambiguation", "");
        else if (data.containsKey("image")) props.put("page_image_free", data.getString("image"));
        page.put("pageprops", props);
        page.put("fullurl", "https://" + lang + ".wikipedia.org/wiki/" + URLEncoder.encode(title.replace(' ', '_'), StandardCharsets.UTF_8));
        JSONObject terms = new JSONObject(true);
        terms.put("description", new JSONArray(Arrays.asList((Object) data.getString("description"))));
        page.put("terms", terms);
        if (data.containsKey("image")) {
            JSONObject thumbnail = new JSONObject(true);
            thumbnail.put("source", "https://upload.wikimedia.org" + thumbnailPath(data.getString("image")));
            // Always 800 by 600, whatever thumbnail size was asked.
            thumbnail.put("width", 800);
            thumbnail.put("height", 600);
            page.put("thumbnail", thumbnail);
            page.put("pageimage", data.getString("image"));
        }
        return page;
    }

    /** {ns, title: File:<image>, imageinfo: [{url, descriptionurl, extmetadata}]}. */
    static JSONObject imageInfo(JSONObject data) {
        String file = data.getString("image");
        JSONObject meta = new JSONObject(true);
        meta.put("ObjectName", value(data.getString("objectName")));
        meta.put("ImageDescription", value(data.getString("imageDescription")));
        meta.put("Artist", value(data.getString("artist")));
        meta.put("LicenseShortName", value(data.getString("license")));
        meta.put("LicenseUrl", value(data.getString("licenseUrl")));
        JSONObject info = new JSONObject(true);
        info.put("url", "https://upload.wikimedia.org" + originalPath(file));
        info.put("descriptionurl", "https://commons.wikimedia.org/wiki/File:" + file);
        info.put("extmetadata", meta);
        JSONObject page = new JSONObject(true);
        page.put("ns", 6);
        page.put("title", "File:" + file.replace('_', ' '));
        page.put("imageinfo", new JSONArray(Arrays.asList((Object) info)));
        return page;
    }

    static JSONObject value(String text) {
        JSONObject value = new JSONObject(true);
        value.put("value", text == null ? "" : text);
        value.put("source", "commons-desc-page");
        return value;
    }

    /** MediaWiki's layout: /wikipedia/commons/thumb/<md5[0]>/<md5[0..1]>/<file>/800px-<file>. */
    static String thumbnailPath(String file) {
        String md5;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(file.getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            md5 = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return UPLOAD.substring("https://upload.wikimedia.org".length()) + md5.charAt(0) + "/" + md5.substring(0, 2) + "/" + file + "/800px-" + file;
    }

    /** The full-size file: /wikipedia/commons/<md5[0]>/<md5[0..1]>/<file>. */
    static String originalPath(String file) {
        return thumbnailPath(file).replaceFirst("/800px-[^/]*$", "").replace("/thumb/", "/");
    }
}
