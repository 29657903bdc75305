package app.data;

import org.welbenix.android.HttpConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The signed-in session: the provider's account payload and the session token the login stores,
 * plus the provider URLs built from them.
 */
public class AuthSession {
    /** Provider services with their own base path. */
    public enum UrlKey {
        VOD("vod/");

        public final String path;

        UrlKey(String path) {
            this.path = path;
        }
    }

    /** The account payload of the last login; code 0 means a valid account. */
    public static AuthInfo authInfo;
    /** The session token of the last login, sent as the token query parameter. */
    public static String token;

    public static String baseUrl(UrlKey key) {
        return HttpConfig.baseUrl + key.path;
    }

    /**
     * A relative path is resolved against HttpConfig.baseUrl; the session token is appended when
     * there is one. E.g. "epg?chid=12" gives "https://provider.example/epg?chid=12&token=...".
     */
    public static String buildUrl(String path) {
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : HttpConfig.baseUrl + path;
        if (token == null || token.isEmpty()) {
            return url;
        }
        try {
            return url + (url.indexOf('?') < 0 ? "?" : "&") + "token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    public static class AuthInfo {
        public int code;
        public Service service;
        public User user;

        public static class Service {
            public String name;
            public String reseller;
            /** 1 = trial (demo) service. */
            public int type;
            public String telephone;
            public String website;
        }

        public static class User {
            public String user_name;
            public int user_id;
            /** 0 disabled, -1 registered, otherwise enabled. */
            public int user_status;
            /** Expiry time, ms; 0 or less means none. */
            public long EndTime;
        }
    }
}
