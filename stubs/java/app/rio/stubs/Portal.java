/*
 * Stand-in for an Xtream-style portal, over catalog.json: player_api.php with the username and
 * password checked (auth 0 for a wrong pair) and the actions that RIO calls; the stream files
 * under /live/, /movie/, /series/ and /timeshift/; artwork under /art/; and the M3U playlist and
 * XMLTV guide of the local playlist path ({portal} and {time+N} filled in). Guide times are
 * offsets from the current hour. The device's own portal on portal.example answers the same API
 * for an enabled device's code and secret.
 */
package app.rio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    interface Accounts { boolean valid(String user, String password) throws Exception; }

    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\\.[A-Za-z0-9]+");
    private static final Pattern TIMESHIFT = Pattern.compile("/timeshift/([^/]+)/([^/]+)/[0-9]+/[^/]+/([0-9]+)\\.ts");
    private static final Pattern TIME = Pattern.compile("\\{time([+-][0-9]+)\\}");
    final String base;
    private final Stubs stubs;
    private final Path file;

    Portal(Stubs stubs, Path file, String base) {
        this.stubs = stubs;
        this.file = file;
        this.base = base;
    }

    public JSONObject catalog() throws Exception {
        return Stubs.read(file);
    }

    Stubs.Reply handle(HttpExchange exchange) throws Exception {
        JSONObject accounts = catalog().getJSONObject("accounts");
        return handle(exchange, (user, password) -> password.equals(accounts.optString(user, null)));
    }

    Stubs.Reply handleDevice(HttpExchange exchange, RioServer rio) throws Exception {
        return handle(exchange, rio::enabledDevice);
    }

    private Stubs.Reply handle(HttpExchange exchange, Accounts accounts) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/player_api.php")) return api(query, accounts);
        if (path.equals("/playlist.m3u")) return fill(stubs.data.resolve("playlist.m3u"), "audio/x-mpegurl");
        if (path.equals("/guide.xml")) return fill(stubs.data.resolve("guide.xml"), "application/xml");
        if (path.startsWith("/art/")) return art(path);
        Matcher stream = STREAM.matcher(path), timeshift = TIMESHIFT.matcher(path);
        // Every valid stream path of a kind gets the same clip, whatever its stream id or
        // extension, whereas a real Xtream portal streams the one asked for.
        if (stream.matches() && accounts.valid(decode(stream.group(2)), decode(stream.group(3))))
            return Stubs.Reply.file(stubs.media.resolve(stream.group(1).equals("live") ? "live.ts" : stream.group(1).equals("movie") ? "film.mkv" : "episode.mkv"), "video/octet-stream");
        // The archive's time fields in the path are ignored and the whole live clip is sent, where
        // a real portal sends the recorded programme.
        if (timeshift.matches() && accounts.valid(decode(timeshift.group(1)), decode(timeshift.group(2))))
            return Stubs.Reply.file(stubs.media.resolve("live.ts"), "video/mp2t");
        return Stubs.Reply.text(404, "not found");
    }

    private Stubs.Reply api(Map<String, String> query, Accounts accounts) throws Exception {
        JSONObject catalog = catalog();
        String user = query.getOrDefault("username", ""), password = query.getOrDefault("password", "");
        if (!accounts.valid(user, password))
            return Stubs.Reply.json(new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
        String action = query.get("action");
        String category = query.get("category_id");
        if (action == null) {
            long expires = System.currentTimeMillis() / 1000 + catalog.optLong("valid_days", 30) * 86_400L;
            // Only auth, status, username and expiry are returned, with the timezone fixed to UTC;
            // this is a small part of what a real portal's user_info and server_info hold.
            return Stubs.Reply.json(new JSONObject()
                    .put("user_info", new JSONObject().put("auth", 1).put("status", "Active").put("username", user)
                            .put("exp_date", String.valueOf(expires)))
                    .put("server_info", new JSONObject().put("timezone", "UTC")));
        }
        switch (action) {
            case "get_live_categories": return Stubs.Reply.json(catalog.getJSONArray("live_categories"));
            case "get_vod_categories": return Stubs.Reply.json(catalog.getJSONArray("vod_categories"));
            case "get_series_categories": return Stubs.Reply.json(catalog.getJSONArray("series_categories"));
            case "get_live_streams": return Stubs.Reply.json(list(catalog.getJSONArray("live"), category));
            case "get_vod_streams": return Stubs.Reply.json(list(catalog.getJSONArray("vod"), category));
            case "get_series": return Stubs.Reply.json(list(catalog.getJSONArray("series"), category));
            case "get_vod_info": {
                JSONObject film = find(catalog.getJSONArray("vod"), "stream_id", query.get("vod_id"));
                return Stubs.Reply.json(film == null ? new JSONObject().put("info", new JSONArray())
                        : new JSONObject().put("info", new JSONObject().put("plot", film.optString("plot")))
                                .put("movie_data", new JSONObject().put("stream_id", film.get("stream_id"))));
            }
            case "get_series_info": {
                JSONObject show = find(catalog.getJSONArray("series"), "series_id", query.get("series_id"));
                if (show == null) return Stubs.Reply.json(new JSONObject().put("episodes", new JSONArray()));
                JSONObject episodes = new JSONObject(), seasons = show.getJSONObject("seasons");
                for (java.util.Iterator<String> names = seasons.keys(); names.hasNext(); ) {
                    String season = names.next();
                    JSONArray list = new JSONArray(), given = seasons.getJSONArray(season);
                    for (int i = 0; i < given.length(); i++)
                        list.put(new JSONObject(given.getJSONObject(i).toString()).put("episode_num", i + 1)
                                .put("season", Integer.parseInt(season)).put("container_extension", "mkv"));
                    episodes.put(season, list);
                }
                return Stubs.Reply.json(new JSONObject().put("info", new JSONObject().put("name", show.optString("name"))
                        .put("plot", show.optString("plot"))).put("episodes", episodes));
            }
            case "get_short_epg":
            case "get_simple_data_table":
                return Stubs.Reply.json(new JSONObject().put("epg_listings", guide(catalog, query.get("stream_id"),
                        action.equals("get_short_epg"), Integer.parseInt(query.getOrDefault("limit", "1000")))));
            default: return Stubs.Reply.json(new JSONArray());
        }
    }

    private static JSONArray list(JSONArray items, String category) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            item.remove("plot");
            item.remove("seasons");
            if (category == null || category.isEmpty() || category.equals(item.optString("category_id"))) out.put(item);
        }
        return out;
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optString(key).equals(value)) return items.optJSONObject(i);
        return null;
    }

    /** The catalogue's programmes for one channel; the short guide keeps those not yet ended. */
    private static JSONArray guide(JSONObject catalog, String streamId, boolean upcoming, int limit) throws Exception {
        JSONObject channel = find(catalog.getJSONArray("live"), "stream_id", streamId);
        JSONArray out = new JSONArray(), programmes = catalog.getJSONArray("guide");
        if (channel == null) return out;
        long now = System.currentTimeMillis() / 1000, hour = now / 3600 * 3600;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Base64.Encoder base64 = Base64.getEncoder();
        for (int i = 0; i < programmes.length() && out.length() < limit; i++) {
            JSONObject programme = programmes.getJSONObject(i);
            long start = hour + programme.getLong("start"), stop = start + programme.getLong("length");
            if (upcoming && stop < now) continue;
            out.put(new JSONObject().put("id", streamId + "-" + i).put("epg_id", channel.optString("epg_channel_id"))
                    .put("title", base64.encodeToString(programme.getString("title").getBytes(StandardCharsets.UTF_8)))
                    .put("description", base64.encodeToString(programme.getString("description").getBytes(StandardCharsets.UTF_8)))
                    .put("start", format.format(new Date(start * 1000))).put("end", format.format(new Date(stop * 1000)))
                    .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop))
                    .put("has_archive", channel.optInt("tv_archive") == 1 && stop <= now ? 1 : 0));
        }
        return out;
    }

    private Stubs.Reply fill(Path template, String type) throws Exception {
        String text = new String(Files.readAllBytes(template), StandardCharsets.UTF_8).replace("{portal}", base);
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher match = TIME.matcher(text);
        StringBuffer out = new StringBuffer();
        while (match.find())
            match.appendReplacement(out, format.format(new Date((hour + Long.parseLong(match.group(1).replace("+", ""))) * 1000)));
        match.appendTail(out);
        return new Stubs.Reply(200, type, out.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** A plain poster: one colour per name, so posters differ. */
    private static Stubs.Reply art(String path) throws Exception {
        // Posters are drawn on request as one-colour PNGs rather than served from stored artwork.
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D paint = image.createGraphics();
        paint.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        paint.fillRect(0, 0, 60, 90);
        paint.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Stubs.Reply(200, "image/png", out.toByteArray(), null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) out.put(decode(pair.substring(0, split)), decode(pair.substring(split + 1)));
        }
        return out;
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }
}
