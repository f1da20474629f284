/*
 * Stand-in: starts the servers RIO talks to on this machine. One HTTPS server on port 443 answers
 * for the code's fixed hosts (portal.example: the RIO device server and the device's own portal;
 * rio-beheer.example: the update host), which stubs/hosts points at 127.0.0.1 and whose
 * certificate the JVM trusts (build/android.sh makes it). A plain HTTP server on a loopback port
 * is the Xtream-style portal that the playlists name. Media clips are made with ffmpeg.
 */
package app.rio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Stubs implements AutoCloseable {
    /** Every request path with its query, in order, for tests that check what the app asked for. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final Path data;
    public final Path media;
    public final RioServer rio;
    public final Portal portal;
    public final UpdateHost updates;
    private final HttpServer http;
    private final HttpsServer https;

    /** data: a folder holding rio.json, catalog.json, playlist.m3u, guide.xml and update.json. */
    public Stubs(Path data) throws Exception {
        this.data = data;
        media = Paths.get("target", "stubs", "media").toAbsolutePath();
        Media.make(media);
        AndroidKeyStoreStub.install();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + http.getAddress().getPort();
        portal = new Portal(this, data.resolve("catalog.json"), base);
        rio = new RioServer(data.resolve("rio.json"), base);
        updates = new UpdateHost(data.resolve("update.json"));
        http.createContext("/", exchange -> serve(exchange, portal::handle));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/device/", exchange -> serve(exchange, rio::handle));
        https.createContext("/updates/", exchange -> serve(exchange, updates::handle));
        https.createContext("/", exchange -> serve(exchange, request -> portal.handleDevice(request, rio)));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** The Xtream portal's base URL, as the playlists in rio.json name it through {portal}. */
    public String portalBase() { return portal.base; }

    @Override public void close() {
        http.stop(0);
        https.stop(0);
    }

    /** A copy of stubs/data in a fresh folder, so a run or test may edit it freely. */
    public static Path copyData(Path target) throws IOException {
        Files.createDirectories(target);
        try (var files = Files.list(Paths.get("stubs", "data"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, target.resolve(file.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    interface Handler { Reply handle(HttpExchange exchange) throws Exception; }

    /** A status, a content type and a body, or a file to stream. */
    static final class Reply {
        final int status; final String type; final byte[] body; final Path file;
        Reply(int status, String type, byte[] body, Path file) { this.status = status; this.type = type; this.body = body; this.file = file; }
        static Reply json(Object value) { return new Reply(200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8), null); }
        static Reply text(int status, String value) { return new Reply(status, "text/plain", value.getBytes(StandardCharsets.UTF_8), null); }
        static Reply file(Path file, String type) { return new Reply(200, type, null, file); }
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        Reply reply;
        try { reply = handler.handle(exchange); } catch (Exception error) { reply = Reply.text(500, String.valueOf(error)); }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply.file == null) {
                exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                out.write(reply.body);
            } else {
                exchange.sendResponseHeaders(reply.status, Files.size(reply.file));
                Files.copy(reply.file, out);
            }
        } catch (IOException closedByClient) {
            // players drop a stream they no longer need
        }
    }

    /** A data file's JSON; the stand-ins read theirs on every request, so edits take effect at once. */
    static JSONObject read(Path file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    static void write(Path file, JSONObject value) throws Exception {
        Files.write(file, value.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) { return in.readAllBytes(); }
    }

    /** The certificate made by build/android.sh, in the key store that the JVM also trusts. */
    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs/keys.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
