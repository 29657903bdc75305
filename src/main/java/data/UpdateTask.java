package data;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.welbenix.android.Spark;
import org.welbenix.android.SpkApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ott.vlc.UpdateInfo;

/**
 * The settings row's update check: reads the version manifest at the given address (the same
 * format and checks as UpdateInfo), compares it with the installed version and tells the user the
 * result. Spark.updateRequested marks a check the user asked for; only those report "up to date"
 * or a failure, and the flag is cleared when the check ends.
 */
public class UpdateTask extends AsyncTask<String, Void, UpdateInfo> {

    @Override
    protected UpdateInfo doInBackground(String... urls) {
        try {
            return UpdateInfo.parse(read(urls[0]));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * https only, at most 64 KiB, no redirects followed.
     */
    static String read(String address) throws Exception {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    if (out.size() > 64 * 1024) throw new IOException("size");
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(UpdateInfo info) {
        boolean requested = Spark.updateRequested;
        Spark.updateRequested = false;
        if (info == null) {
            if (requested) Spark.showToastText("No se pudo consultar el servidor de actualizaciones.", Toast.LENGTH_SHORT);
            return;
        }
        int installed;
        try {
            Context context = SpkApplication.getContext();
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return;
        }
        if (info.code > installed)
            Spark.showToastText("Nueva versión disponible: " + info.name, Toast.LENGTH_LONG);
        else if (requested)
            Spark.showToastText("Ya tienes la última versión disponible.", Toast.LENGTH_SHORT);
    }
}
