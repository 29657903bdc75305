/*
 * Fetches guide assets over HTTP from ORIGIN and keeps JSON copies in local storage. get accepts
 * only relative paths under assets/ and copies at most a caller-given byte limit through read.
 * local falls back from the saved file to a bundled asset and then to an empty object. fetch and
 * teams parse and save downloads, and teams drops back to local data when a download fails or is
 * empty.
 */
package ott.vlc;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class SportsNet {
  static final String ORIGIN = "https://sports-guide.example/";
  static final String FEED = "assets/schedule-editions.json";
  static final String TEAMS = "assets/crests/teams.json";

  /**
   * Rejects paths that could leave the assets/ tree or alter the URL: parent segments, a colon, a
   * query or a fragment.
   */
  static byte[] get(String assetPath, int limit) throws Exception {
    if (!assetPath.startsWith("assets/") || assetPath.contains("..") || assetPath.contains(":") ||
      assetPath.contains("?") || assetPath.contains("#")) throw new IOException("Invalid asset");
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + freshSchedulePath(assetPath)).openConnection();
    connection.setConnectTimeout(7000);
    connection.setReadTimeout(7000);
    // Redirects are not followed, so any 3xx reply fails the 200 check below.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 OTT-Guide/77");
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
      // An unknown length reports -1 and passes this check; read still enforces the limit while
      // copying.
      if (connection.getContentLength() > limit) throw new IOException("Asset too large");
      InputStream input = connection.getInputStream();
      try {
        return read(input, limit);
      } finally {
        input.close();
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The limit is checked before each chunk is written, so an oversized stream throws rather than
   * being truncated. With a limit of 2000000, a 2,000,001-byte stream fails on the chunk that
   * crosses it.
   */
  static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    while (true) {
      int count = input.read(chunk);
      if (count == -1) return output.toByteArray();
      if (output.size() + count > limit) throw new IOException("Asset too large");
      output.write(chunk, 0, count);
    }
  }

  static String bundled(Context context, String fileName) throws IOException {
    InputStream input = context.getAssets().open("sports/" + fileName);
    try {
      return new String(read(input, 2000000), "UTF-8");
    } finally {
      input.close();
    }
  }

  static File cache(Context context, String name) {
    return new File(context.getFilesDir(), "sports77-" + name + ".json");
  }

  /**
   * Tries the saved copy in the files directory, then sports/<name>.json from the assets, then
   * "{}", so callers always get some JSON text.
   */
  static String local(Context context, String name) {
    try {
      FileInputStream input = new FileInputStream(cache(context, name));
      try {
        return new String(read(input, 2000000), "UTF-8");
      } finally {
        input.close();
      }
    } catch (Exception cacheError) {
      try {
        return bundled(context, name + ".json");
      } catch (Exception bundledError) {
        return "{}";
      }
    }
  }

  /**
   * The body is written to a .new file and fsynced before the rename, so the target holds either
   * the old or the new guide. A failed rename deletes the temporary file and throws.
   */
  static void save(Context context, String name, String body) throws IOException {
    File file = cache(context, name);
    File temporary = new File(file.getPath() + ".new");
    FileOutputStream output = new FileOutputStream(temporary);
    try {
      output.write(body.getBytes("UTF-8"));
      output.getFD().sync();
    } finally {
      output.close();
    }
    if (!temporary.renameTo(file)) {
      temporary.delete();
      throw new IOException("Could not save guide");
    }
  }

  /**
   * The body is parsed before it is saved, so a feed that fails to parse throws here and leaves
   * the saved schedule unchanged.
   */
  static JSONObject fetch(Context context) throws Exception {
    String body = new String(get(FEED, 2000000), "UTF-8");
    JSONObject root = SportsData.editions(body);
    save(context, "schedule", body);
    return root;
  }

  /**
   * A download replaces the saved teams only when it is a non-empty JSON object. A download error
   * falls back to local data, and unreadable local data yields an empty object.
   */
  static JSONObject teams(Context context, boolean fresh) {
    if (fresh) try {
      String body = new String(get(TEAMS, 500000), "UTF-8");
      JSONObject value = new JSONObject(body);
      if (value.length() > 0) {
        save(context, "teams", body);
        return value;
      }
    } catch (Exception ignored) {
    }
    try {
      return new JSONObject(local(context, "teams"));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  // The schedule feed gets a timestamp query so intermediate caches never serve a stale copy.
  private static String freshSchedulePath(String path) {
    return FEED.equals(path) ? path + "?refresh=" + System.currentTimeMillis() : path;
  }
}
