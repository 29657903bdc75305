// Stand-in for the app's update host https://downloads.example/, served by StubServer from
// stubs/data/updates.json: descargas/version.json (AppUpdates, UpdateInfo) and the APK it names under
// descargas/. The APK is made here at start: a zip that is no Android package and carries no signature,
// so the app's signer pin refuses it once its size and SHA-256 (computed here) have matched.
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Downloads implements HttpHandler {
    static final String BASE = "https://downloads.example/descargas/";

    final JSONObject release;
    final byte[] apk;

    Downloads(File data) throws IOException {
        release = Provider.read(new File(data, "updates.json"));
        apk = apk(release.getIntValue("apkBytes"), release.getString("versionName"));
    }

    /** A stored (uncompressed) zip: a note and filler bytes, about size bytes in all; fixed times, so always the same bytes. */
    static byte[] apk(int size, String versionName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setMethod(ZipOutputStream.STORED);
            byte[] note = ("OTT GOLD " + versionName + " - stand-in update file of the stub server, not an Android package and not signed.\n")
                    .getBytes(StandardCharsets.UTF_8);
            add(zip, "README.txt", note);
            add(zip, "assets/filler.bin", new byte[Math.max(0, size - note.length - 300)]);
        }
        return bytes.toByteArray();
    }

    static void add(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(content);
        entry.setSize(content.length);
        entry.setCompressedSize(content.length);
        entry.setCrc(crc.getValue());
        entry.setTime(315532800000L);
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/descargas/version.json")) {
            StubServer.json(exchange, manifest());
        } else if (path.equals("/descargas/" + release.getString("apk"))) {
            StubServer.send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else {
            StubServer.text(exchange, 404, "Not found: " + path);
        }
    }

    /** {versionCode, versionName, apkUrl, sha256, size, notes}. */
    JSONObject manifest() {
        JSONObject manifest = new JSONObject(true);
        manifest.put("versionCode", release.getIntValue("versionCode"));
        manifest.put("versionName", release.getString("versionName"));
        manifest.put("apkUrl", BASE + release.getString("apk"));
        manifest.put("sha256", sha256(apk));
        manifest.put("size", apk.length);
        manifest.put("notes", release.getString("notes"));
        return manifest;
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
