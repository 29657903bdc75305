// Stand-in servers for the outside hosts the app names. stubs/hosts (the JVM's -Djdk.net.hosts.file,
// set in surefire's argLine) points them at 127.0.0.1, where StubServer listens with HTTPS on port 443
// and HTTP on port 80 and hands each request to the handler of its Host header (the map `hosts`).
// The TLS certificate is made at start with the JDK's keytool (target/stub-tls/), naming every host of
// stubs/hosts, and the JVM is made to trust it on top of the JDK's own trusted certificates.
// The start command (src/test/java/start/Start.java) and the tests call StubServer.start().
package stubserver;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.videolan.libvlc.Media;

public final class StubServer {
    /** stubs/ (hosts file, data/); surefire sets stubserver.dir, otherwise ./stubs. */
    static final File STUBS = new File(System.getProperty("stubserver.dir", new File(System.getProperty("user.dir"), "stubs").getPath()));
    /** Where the certificate and the trust store are made; surefire sets stubserver.tls. */
    static final File TLS = new File(System.getProperty("stubserver.tls", new File(System.getProperty("user.dir"), "target/stub-tls").getPath()));
    static final String ALIAS = "stub";
    static final char[] PASSWORD = "stubserver".toCharArray();
    /** The add-on's dates (news expiry, sports days, guides) are Madrid dates. */
    static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
    /** Set once per JVM when the listeners run (Robolectric may load this class more than once). */
    static final String LISTENING = "stubserver.listening";

    /** The handler of each stub host (lower case), for HTTPS and HTTP alike. */
    static final Map<String, HttpHandler> hosts = new HashMap<>();
    private static boolean started;

    private StubServer() {
    }

    /**
     * Starts the stand-ins once: loads the data, registers the VOD media lengths with the LibVLC
     * stand-in, makes and trusts the TLS certificate and opens the listeners on 127.0.0.1. Calling it
     * again does nothing.
     */
    public static synchronized void start() {
        if (started) return;
        try {
            File data = new File(STUBS, "data");
            Provider provider = new Provider(data);
            hosts.put("provider.example", provider);
            // The add-on's own hosts.
            News news = new News(data);
            hosts.put("news.example", news);
            hosts.put("carousel-host.example", news);
            Epg epg = new Epg(data);
            hosts.put("epg.example", epg);
            hosts.put("guide.example", epg);
            hosts.put("downloads.example", new Downloads(data));
            Sports sports = new Sports(data);
            hosts.put("sports-guide.example", sports);
            hosts.put("sports-feed.example", sports);
            hosts.put("media-host.example", sports);
            Wikipedia wikipedia = new Wikipedia(data);
            hosts.put("en.wikipedia.org", wikipedia);
            hosts.put("es.wikipedia.org", wikipedia);
            hosts.put("upload.wikimedia.org", wikipedia);
            for (Map.Entry<String, Long> media : provider.mediaLengths().entrySet()) {
                Media.register(media.getKey(), media.getValue());
            }
            synchronized (System.getProperties()) {
                if (System.getProperty(LISTENING) == null) {
                    listen(tls());
                    System.setProperty(LISTENING, "true");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The stub server could not start: " + e, e);
        }
        started = true;
    }

    // ---- TLS ----

    /**
     * Makes (or reuses, when it already names every host and is valid) the stub's key store, writes a
     * trust store of the JDK's trusted certificates plus the stub's, and makes it the JVM's default:
     * javax.net.ssl.trustStore for every TrustManagerFactory initialised with the default store
     * (okhttp builds its trust that way) and SSLContext/HttpsURLConnection defaults for the rest.
     * Returns the server's SSLContext.
     */
    static SSLContext tls() throws Exception {
        Files.createDirectories(TLS.toPath());
        File keys = new File(TLS, "stub.p12");
        File trust = new File(TLS, "truststore.p12");
        Set<String> names = hostNames();
        // Parallel runs in the same tree share the files: one makes them at a time.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(TLS, ".lock"), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            if (!covers(keys, names)) {
                keys.delete();
                List<String> command = new ArrayList<>();
                command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
                for (String arg : new String[] {"-genkeypair", "-noprompt", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=provider.example, O=OTT GOLD stub server", "-storetype", "PKCS12",
                        "-keystore", keys.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)}) {
                    command.add(arg);
                }
                StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
                for (String name : names) san.append(",dns:").append(name);
                command.add("-ext");
                command.add(san.toString());
                Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            }
            KeyStore stubKeys = load(keys, "PKCS12", PASSWORD);
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            KeyStore jdk = jdkTrust();
            for (Enumeration<String> aliases = jdk.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (jdk.isCertificateEntry(alias)) trusted.setCertificateEntry(alias, jdk.getCertificate(alias));
            }
            trusted.setCertificateEntry("stubserver", stubKeys.getCertificate(ALIAS));
            // Written aside and moved in, so a run reading the trust store never sees half a file.
            File written = File.createTempFile("truststore", ".p12", TLS);
            try (OutputStream out = new FileOutputStream(written)) {
                trusted.store(out, PASSWORD);
            }
            Files.move(written.toPath(), trust.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trustManagers.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(stubKeys, PASSWORD);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(keyManagers.getKeyManagers(), null, null);
            return server;
        }
    }

    /** Every host name of stubs/hosts. */
    static Set<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(new File(STUBS, "hosts").toPath(), StandardCharsets.UTF_8)) {
            int comment = line.indexOf('#');
            String[] fields = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) names.add(fields[i].toLowerCase());
        }
        return names;
    }

    /** Whether the key store exists, holds a currently valid certificate and names every host. */
    static boolean covers(File keys, Set<String> names) {
        if (!keys.isFile()) return false;
        try {
            X509Certificate certificate = (X509Certificate) load(keys, "PKCS12", PASSWORD).getCertificate(ALIAS);
            certificate.checkValidity();
            Set<String> named = new HashSet<>();
            Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
            if (alternatives != null) {
                for (List<?> alternative : alternatives) named.add(String.valueOf(alternative.get(1)).toLowerCase());
            }
            return named.containsAll(names);
        } catch (Exception e) {
            return false;
        }
    }

    /** The JDK's trusted certificates (the store named by javax.net.ssl.trustStore, or cacerts). */
    static KeyStore jdkTrust() throws Exception {
        String named = System.getProperty("javax.net.ssl.trustStore");
        if (named != null && !named.isEmpty()) {
            String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
            return load(new File(named), System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()),
                    password.isEmpty() ? null : password.toCharArray());
        }
        return load(new File(System.getProperty("java.home"), "lib/security/cacerts"), KeyStore.getDefaultType(), "changeit".toCharArray());
    }

    static KeyStore load(File file, String type, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    // ---- listeners and routing ----

    /**
     * Opens HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80. When another run in this tree already
     * holds the ports, its server (same data, same certificate) answers instead.
     */
    static void listen(SSLContext tls) throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        final HttpsServer https;
        final HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        } catch (BindException e) {
            System.err.println("StubServer: 127.0.0.1:443 is taken, using the stub server already running there.");
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        } catch (BindException e) {
            https.stop(0);
            System.err.println("StubServer: 127.0.0.1:80 is taken, using the stub server already running there.");
            return;
        }
        ExecutorService workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", StubServer::route);
            server.setExecutor(workers);
        }
        // The servers' dispatcher threads take the daemon state of the thread that starts them, so
        // they do not keep the JVM alive.
        Thread starter = new Thread(() -> {
            https.start();
            http.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Hands a request to the handler of its host; 404 for a host nobody serves. */
    static void route(HttpExchange exchange) throws IOException {
        try {
            String host = host(exchange);
            HttpHandler handler = hosts.get(host);
            if (handler == null) {
                text(exchange, 404, "No stub for host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- helpers for the handlers ----

    /** The request's host (its Host header without the port), lower case. */
    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
    }

    /** The query parameters of a request, decoded (the first value of a repeated name). */
    static Map<String, String> query(HttpExchange exchange) {
        return query(exchange.getRequestURI().getRawQuery());
    }

    /** The parameters of a query or a URL-encoded form. */
    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(name, value);
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    /** The request body as UTF-8 text. */
    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
