package org.welbenix.android;

/**
 * Provider connection settings: the app version, the provider's base URL and the User-Agent sent
 * with every request (also handed to the players).
 */
public class HttpConfig {
    public static final String version = "1.0";
    public static String baseUrl = "https://provider.example/";
    /** The User-Agent header value. */
    public static final String headerValue = "OTTGOLD/" + version + " (Android)";
}
