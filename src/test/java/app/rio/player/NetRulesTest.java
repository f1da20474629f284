/*
 * Checks the network rules against a small HTTP server on the loopback address and a free port.
 * These cover the catalogue loader's retries and redirects, the artwork file cache, the conversion
 * of a local M3U list into the portal API's JSON, and the device link. Each test fills replies
 * with canned answers per path before calling the app code. The server tallies every request per
 * path in hits, and those tallies show how often the code fetched. A fresh server is started
 * before each test and stopped after it.
 */
package app.rio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The download rules: catalogue retries and redirects, the artwork cache, M3U parsing, the device link. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {
    /**
     * Robolectric's application, used for the cache directory and stored preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** Path to {status, location or body}; every request is counted per path. */
    private final Map<String, String[]> replies = new HashMap<>();
    /**
     * Written by the server's handler thread, so every access goes through a block synchronized on
     * this map.
     */
    private final Map<String, AtomicInteger> hits = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before public void serve() throws IOException {
        // Port 0 lets the system pick a free port; the second 0 keeps the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counting comes before the reply, so 404 and redirect answers are counted too.
            synchronized (hits) { hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet(); }
            // Unknown paths get a 404 with an empty body.
            String[] reply = replies.getOrDefault(path, new String[] {"404", ""});
            int status = Integer.parseInt(reply[0]);
            // ISO-8859-1 maps each char to one byte, so the PNG kept as a string below comes back
            // byte for byte.
            byte[] body = reply[1].getBytes(StandardCharsets.ISO_8859_1);
            // For any 3xx status, the second element becomes the Location header and no body is
            // sent.
            if (status / 100 == 3) { exchange.getResponseHeaders().set("Location", reply[1]); body = new byte[0]; }
            // A length of -1 tells HttpServer that no body follows; otherwise the exact length is
            // declared.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    /**
     * Returns 0 for a path never requested.
     */
    private int hits(String path) { synchronized (hits) { return hits.getOrDefault(path, new AtomicInteger()).get(); } }

    @Test public void catalogueLoaderRetriesServerErrorsFollowsRedirectsAndStopsOnClientErrors() throws Exception {
        replies.put("/list", new String[] {"200", "[{\"name\":\"A\"}]"});
        replies.put("/moved", new String[] {"302", "/list"});
        replies.put("/broken", new String[] {"500", ""});
        // /moved redirects to /list, so the load follows one redirect and parses that array.
        assertEquals("A", CatalogLoader.load(base + "/moved").getJSONObject(0).getString("name"));
        try { CatalogLoader.load(base + "/gone"); fail(); } catch (IOException expected) { }
        // A 404 is a client error: one request, no retry.
        assertEquals(1, hits("/gone"));
        try { CatalogLoader.load(base + "/broken"); fail(); } catch (IOException expected) { }
        // A 500 is retried, for three requests in all.
        assertEquals(3, hits("/broken"));
    }

    /**
     * Native graphics give real image decoding, so that a PNG can be told from HTML.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void artworkIsCachedFollowsRedirectsAndRefusesNonImages() throws Exception {
        // The path is relative to the working directory of the test run.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
        replies.put("/poster.png", new String[] {"200", new String(png, StandardCharsets.ISO_8859_1)});
        replies.put("/old.png", new String[] {"301", "/poster.png"});
        replies.put("/page.html", new String[] {"200", "<html></html>"});
        File cache = context.getCacheDir();
        assertArrayEquals(png, ArtworkFiles.load(cache, base + "/old.png"));
        assertArrayEquals(png, ArtworkFiles.load(cache, base + "/old.png"));
        // The second load is served from the cache, so the poster was fetched once.
        assertEquals(1, hits("/poster.png"));
        // Every cached poster is aged eight days (8 × 86,400,000 ms), after which the next load
        // fetches again.
        for (File file : new File(cache, "posters").listFiles()) file.setLastModified(System.currentTimeMillis() - 8L * 86_400_000);
        ArtworkFiles.load(cache, base + "/old.png");
        assertEquals(2, hits("/poster.png"));
        // HTML is refused even though it comes with a 200.
        try { ArtworkFiles.load(cache, base + "/page.html"); fail(); } catch (IOException expected) { }
    }

    @Test public void m3uKindsGroupsAndGuideAreParsedAndBrokenFilesRefused() throws Exception {
        // The header names the guide URL. The first entry has a guide id, catch-up and an #EXTGRP
        // line, and the assertions below expect one live channel, one film and one series from the
        // three entries.
        replies.put("/list.m3u", new String[] {"200", "#EXTM3U url-tvg=\"" + base + "/guide.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"n1\" group-title=\"Nieuws\" catchup-days=\"2\" catchup-source=\"/archive/{utc}/{duration}.ts\",Een\n"
                + "#EXTGRP:Regio\n" + base + "/live/1.ts\n"
                + "#EXTINF:-1 group-title=\"Nieuws\",Film\n" + base + "/a/film.mkv\n"
                + "#EXTINF:-1,Show S02E03\n" + base + "/s/3.mp4\n"});
        long now = System.currentTimeMillis() / 1000;
        // The guide uses the XMLTV time form, with a programme running from ten minutes ago to ten
        // minutes ahead.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.ROOT);
        replies.put("/guide.xml", new String[] {"200", "<tv><programme channel=\"n1\" start=\"" + format.format(new java.util.Date((now - 600) * 1000))
                + "\" stop=\"" + format.format(new java.util.Date((now + 600) * 1000)) + "\"><title>Nu</title></programme></tv>"});
        // prepare downloads and parses the list; activate makes it the one that query answers.
        LocalM3u m3u = LocalM3u.prepare(context, new JSONObject().put("id", "t").put("url", base + "/list.m3u"));
        try {
            LocalM3u.activate(m3u);
            String api = m3u.base() + "/player_api.php?username=a&password=b";
            JSONArray live = new JSONArray(m3u.query(api + "&action=get_live_streams"));
            assertEquals(1, live.length());
            // The #EXTGRP group wins over group-title.
            assertEquals("Regio", live.getJSONObject(0).getString("category_name"));
            // catchup-days makes the channel report an archive.
            assertEquals(1, live.getJSONObject(0).getInt("tv_archive"));
            assertEquals("Film", new JSONArray(m3u.query(api + "&action=get_vod_streams")).getJSONObject(0).getString("name"));
            JSONObject series = new JSONArray(m3u.query(api + "&action=get_series")).getJSONObject(0);
            assertEquals("Show", series.getString("name"));
            // The season 2 of S02E03 appears in the series info.
            assertTrue(m3u.query(api + "&action=get_series_info&series_id=" + series.getString("series_id")).contains("\"2\""));
            String id = live.getJSONObject(0).getString("stream_id");
            // Clearing the cache while the list is open, and then loading its guide, still rebuilds it.
            LocalM3u.invalidate(context);
            JSONObject guide = new JSONObject(m3u.query(api + "&action=get_short_epg&stream_id=" + id))
                    .getJSONArray("epg_listings").getJSONObject(0);
            // The start comes back as epoch seconds that equal the guide's start.
            assertEquals(now - 600, guide.getLong("start_timestamp"));
            // {utc} becomes 100 and {duration} becomes 60, and the relative source is resolved
            // against the list's host.
            assertEquals(base + "/archive/100/60.ts", m3u.archive(live.getJSONObject(0), 100, 60));
        } finally {
            // Clears the active list even when an assertion fails, so later tests start with none.
            LocalM3u.activate(null);
        }
        LocalM3u.activate(LocalM3u.prepare(context, new JSONObject().put("id", "t").put("url", base + "/list.m3u")));
        LocalM3u.activate(null);
        // Two downloads of the list in all, across both prepares and the guide rebuild.
        assertEquals(2, hits("/list.m3u"));
        // Without the #EXTM3U header the file is refused.
        replies.put("/bad.m3u", new String[] {"200", "#EXTINF:-1,Een\n" + base + "/1.ts\n"});
        // An #EXTINF with no URL after it is refused.
        replies.put("/cut.m3u", new String[] {"200", "#EXTM3U\n#EXTINF:-1,Een\n"});
        for (String broken : new String[] {"/bad.m3u", "/cut.m3u"})
            try { LocalM3u.prepare(context, new JSONObject().put("id", broken).put("url", base + broken)); fail(broken); }
            catch (IOException expected) { }
    }

    @Test public void deviceLinkSelectsPlaylistsAndDropsAccountsWhenDisabled() throws Exception {
        try (Rio rio = Rio.enabled()) {
            PortalStore store = new PortalStore(context);
            DeviceLink link = new DeviceLink(context, store);
            // The first sync returns true, and the link then has an eight-digit code, is enabled,
            // and has stored both playlists' accounts.
            assertTrue(link.sync());
            assertTrue(link.code().matches("[0-9]{8}"));
            assertTrue(link.enabled() && store.has("101") && store.has("201"));
            assertNull(link.selected());
            link.choose("m3u");
            assertEquals("Demo M3U", link.portalName());
            // A repeat sync with unchanged server data returns false.
            assertTrue(!link.sync());
            // Turning off enable_all on the server makes the next sync disable the link and remove
            // both stored accounts.
            rio.stubs.rio.data(rio.stubs.rio.data().put("enable_all", false));
            assertTrue(link.sync());
            assertTrue(!link.enabled() && !store.has("101") && !store.has("201"));
        }
    }
}
