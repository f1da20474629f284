/*
 * Downloads an M3U playlist, stores its entries in a local SQLite cache and answers action-based
 * API queries from that cache, so the player can browse a plain playlist as categories, streams,
 * series and guide data. prepare builds the cache, or reuses one younger than six hours, and
 * activate installs the result as the shared current instance, closing the instance it replaces.
 * Callers use handles to check whether a URL falls under the active instance's base, then read
 * through query, array, stream or archive, which are synchronized on the instance. The XMLTV guide
 * is downloaded into the guide table on the first guide request. All downloads go through open,
 * which checks the scheme of each redirect and caps the number of bytes read.
 */
package app.rio.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class LocalM3u {
    /**
     * Matches key="value" or key='value'. The closing quote must be the same character as the
     * opening one and must be followed by whitespace or the end of the text, so in tvg-name="A"B"
     * the value is A"B. Unquoted values, such as the -1 duration, are not matched.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*([\"'])(.*?)\\2(?=\\s|$)");
    /**
     * Splits a title into series name, season, episode and rest, ignoring case. For
     * "Show.Name.S01E05.720p", group 1 is "Show.Name", season is "01" and episode is "05".
     */
    private static final Pattern SERIES = Pattern.compile("^(.*?)\\s*[ ._-]*s(\\d{1,3})[ ._-]*e(\\d{1,4})(?:\\b|[ ._-])(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Volatile so that handles, running on other threads, sees the instance most recently passed
     * to activate.
     */
    static volatile LocalM3u current;
    private final SQLiteDatabase db;
    private final String origin;
    /**
     * Guide URL. An empty value means guide requests return empty listings.
     */
    private final String epg;
    /**
     * Set before the guide download starts, so a failed download is not retried for this instance.
     */
    private boolean guideLoaded;

    // Makes the given playlist the active one and closes the database of the one it replaces.
    static void activate(LocalM3u next) {
        LocalM3u previous = current;
        current = next;
        // Comparing with next keeps a re-activated instance from closing its own database. Locking
        // on previous waits for any synchronized query on it to finish before the database closes.
        if (previous != null && previous != next) {
            synchronized (previous) {
                previous.db.close();
            }
        }
    }

    private LocalM3u(SQLiteDatabase db, String origin, String epg) {
        this.db = db;
        this.origin = origin;
        this.epg = epg;
    }

    /**
     * Gives a lowercase 64-character SHA-256 hex string. prepare uses it to name cache files, so
     * each combination of playlist id, URL and guide URL gets its own cache.
     */
    static String hash(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format(Locale.ROOT, "%02x", x & 255));
        return b.toString();
    }

    // Combines two 32-bit multiplicative hashes into one numeric id.
    static String id(String s) {
        // a is 32-bit FNV-1a with its standard offset basis and prime. b runs the same loop with
        // different constants. Each step is masked back to 32 bits.
        long a = 0x811C9DC5L, b = 3335557771L;
        for (int i = 0; i < s.length(); i++) {
            a = (a ^ s.charAt(i)) * 0x1000193L & 0xFFFFFFFFL;
            b = (b ^ s.charAt(i)) * 0x85EBCA77L & 0xFFFFFFFFL;
        }
        // a shifted left 21 bits plus the top 21 bits of b stays below 2^53, so the id is exact
        // even when read as a double. For an empty string, the low part is 3335557771 >>> 11 =
        // 1628690.
        return Long.toString(a * 2097152L + (b >>> 11));
    }

    /**
     * When a key appears twice, the later value overwrites the earlier one.
     */
    static Map<String, String> attrs(String s) {
        Map<String, String> out = new HashMap<>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) out.put(m.group(1), m.group(3));
        return out;
    }

    /**
     * Returns the index of the comma between the EXTINF attributes and the title, skipping commas
     * inside quoted values. A quote opens only after "=" and optional spaces. It closes on the
     * same quote character when that character is not escaped and is followed by whitespace, a
     * comma or the end of the line. For -1 a="x, y",News this returns the comma before News.
     */
    static int separator(String line) {
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quote != 0) {
                if (ch == quote && (i == 0 || line.charAt(i - 1) != '\\')
                        && (i + 1 == line.length() || Character.isWhitespace(line.charAt(i + 1)) || line.charAt(i + 1) == ','))
                    quote = 0;
            } else if ((ch == '"' || ch == '\'') && line.substring(0, i).matches("(?s).*=[\\s]*$")) {
                quote = ch;
            } else if (ch == ',') {
                return i;
            }
        }
        // Reached when no comma lies outside quotes, for example when a quote is never closed.
        // Falls back to the last comma, or -1 when the line has none.
        return line.lastIndexOf(',');
    }

    /**
     * A missing key and an empty value both give the fallback.
     */
    static String attr(Map<String, String> attributes, String key, String fallback) {
        String value = attributes.get(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    static LocalM3u prepare(Context context, JSONObject playlist) throws Exception {
        String url = playlist.getString("url");
        // A synthetic origin unique to each playlist id. handles matches request URLs against it,
        // and this class serves those URLs locally.
        String base = "https://rio-playlists.invalid/" + playlist.getString("id");
        File directory = new File(context.getFilesDir(), "m3u");
        directory.mkdirs();
        String key = hash(playlist.getString("id") + url + playlist.optString("epg_url"));
        File cache = new File(directory, key + ".db");
        // The build time is the modification time of an empty file beside the cache, since
        // writing the guide into the cache changes the cache file's own.
        File built = new File(directory, key + ".built");
        // A cache younger than 21600000 ms (6 hours) is reused without downloading. Setting the
        // build file's modification time to 0, as invalidate does, forces a rebuild on the next
        // call.
        if (cache.exists() && System.currentTimeMillis() - built.lastModified() < 21600000L) {
            SQLiteDatabase cached = SQLiteDatabase.openDatabase(cache.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // The guide URL from the playlist settings wins. The URL saved from the playlist
            // header at build time is used only when the settings have none.
            String savedEpg = playlist.optString("epg_url");
            try (Cursor result = cached.rawQuery("SELECT value FROM meta WHERE name='epg'", null)) {
                if (savedEpg.isEmpty() && result.moveToFirst()) savedEpg = result.getString(0);
            }
            return new LocalM3u(cached, base, savedEpg);
        }

        // Builds into a uniquely named temporary file, so the current cache and any parallel build
        // stay untouched until the rename.
        File source = new File(directory, key + "-" + UUID.randomUUID() + ".tmp");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(source, null);
        String epgUrl = playlist.optString("epg_url");
        try {
            db.execSQL("CREATE TABLE items(id TEXT PRIMARY KEY,kind TEXT,category TEXT,category_name TEXT,series TEXT,season INTEGER,episode INTEGER,url TEXT,data TEXT)");
            db.execSQL("CREATE INDEX by_kind ON items(kind,category)");
            db.execSQL("CREATE INDEX by_series ON items(series,season,episode)");
            db.execSQL("CREATE TABLE meta(name TEXT PRIMARY KEY,value TEXT)");
            db.execSQL("CREATE TABLE guide(channel TEXT,start INTEGER,stop INTEGER,title TEXT,description TEXT)");
            db.execSQL("CREATE INDEX by_channel ON guide(channel,start)");
            // Caps the download at 50 << 20 = 52,428,800 bytes, counted after decompression.
            try (InputStream stream = open(url, 50L << 20);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 32 * 1024)) {
                // All inserts share one transaction. It is committed only when the whole file
                // parses, so a failure leaves nothing half-written.
                db.beginTransaction();
                int count = 0;
                boolean started = false;
                Map<String, String> pending = null;
                String pendingTitle = "";
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lets a cancelled build stop between lines. The exception reaches the outer
                    // catch, which deletes the temporary file.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (line.length() > 128 * 1024) throw new IOException("M3U line too long");
                    // Removes byte-order marks anywhere in the line, then trims it.
                    line = line.replace("\ufeff", "").trim();
                    if (!started) {
                        // The very first line must be the header, so even a blank first line
                        // rejects the file.
                        if (!line.startsWith("#EXTM3U")) throw new IOException("Invalid M3U");
                        Map<String, String> header = attrs(line);
                        // Header guide URLs are used only when the settings give none. x-tvg-url
                        // is preferred over url-tvg.
                        if (epgUrl.isEmpty()) epgUrl = attr(header, "x-tvg-url", attr(header, "url-tvg", ""));
                        started = true;
                        continue;
                    }
                    if (line.startsWith("#EXTINF:")) {
                        // For #EXTINF:-1 tvg-id="n1",News, body is -1 tvg-id="n1",News. The
                        // attributes come from the text before the separator and the title "News"
                        // from the text after it.
                        String body = line.substring(8);
                        int split = separator(body);
                        pending = attrs(split < 0 ? body : body.substring(0, split));
                        pendingTitle = split < 0 ? "" : body.substring(split + 1).trim();
                        continue;
                    }
                    // Overrides group-title, but only for an entry whose EXTINF line came before.
                    if (line.startsWith("#EXTGRP:") && pending != null) {
                        pending.put("group-title", line.substring(8).trim());
                        continue;
                    }
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // A URL line with no EXTINF before it fails the whole import, as does a URL
                    // that cannot be parsed or is not http or https.
                    if (pending == null) throw new IOException("Missing EXTINF");
                    URL item = new URL(line);
                    if (!item.getProtocol().equals("http") && !item.getProtocol().equals("https"))
                        throw new IOException("Invalid stream");
                    String name = pendingTitle.isEmpty() ? attr(pending, "tvg-name", "Zender") : pendingTitle;
                    String group = attr(pending, "group-title", "Overige");
                    String path = item.getPath();
                    // Text after the last dot of the path. With no dot, lastIndexOf gives -1, so
                    // the whole path is taken, and it then fails every extension test below.
                    String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                    Matcher match = SERIES.matcher(name);
                    boolean episode = match.matches();
                    // The title pattern decides first, so "Show S02E03" in group "Films" is
                    // series. Otherwise an entry is vod when the path contains /movie/, the
                    // extension is a file container, or the group contains the word film(s),
                    // movie(s) or vod. Anything else is live.
                    String kind = episode ? "series" : path.toLowerCase(Locale.ROOT).contains("/movie/")
                            || extension.matches("mp4|mkv|avi|mov|webm|m4v")
                            || group.toLowerCase(Locale.ROOT).matches(".*\\b(films?|movies?|vod)\\b.*") ? "vod" : "live";
                    // The id comes from the URL, so a repeated URL yields the same id. INSERT OR
                    // IGNORE then keeps the first entry, although the repeat still counts toward
                    // the limit.
                    String streamId = id(line);
                    String seriesId = "";
                    int season = 0;
                    int episodeNumber = 0;
                    // Includes the kind, so the same group name under live and vod gets two
                    // different category ids.
                    String categoryId = id(kind + ":" + group);
                    JSONObject stored = new JSONObject()
                            .put("stream_id", streamId).put("name", name).put("category_id", categoryId)
                            .put("category_name", group).put("stream_icon", attr(pending, "tvg-logo", ""))
                            .put("cover", attr(pending, "tvg-logo", ""))
                            .put("container_extension", extension.matches("mp4|mkv|ts|m3u8|avi|mov|webm|m4v") ? extension : "ts")
                            .put("epg_channel_id", attr(pending, "tvg-id", ""));
                    int archiveDays = 0;
                    try {
                        // Clamped to 0..30. A non-numeric value leaves 0.
                        archiveDays = Math.min(30, Math.max(0, Integer.parseInt(attr(pending, "catchup-days", "0"))));
                    } catch (Exception ignored) {
                    }
                    String catchupSource = attr(pending, "catchup-source", "");
                    // Archive is flagged only when the source has the {utc} placeholder that
                    // archive fills in.
                    stored.put("tv_archive", archiveDays > 0 && catchupSource.contains("{utc}") ? 1 : 0)
                            .put("tv_archive_duration", archiveDays).put("catchup_source", catchupSource);
                    if (episode) {
                        // The name before SxxEyy, with trailing separators removed. A title that
                        // begins with the season marker falls back to the full title. The series
                        // id includes the group, so the same show in two groups forms two series.
                        String extractedSeries = match.group(1).trim().replaceAll("[ ._-]+$", "");
                        if (extractedSeries.isEmpty()) extractedSeries = name;
                        seriesId = id(group + ":" + extractedSeries);
                        season = Integer.parseInt(match.group(2));
                        episodeNumber = Integer.parseInt(match.group(3));
                        stored.put("series_id", seriesId).put("series_name", extractedSeries);
                    }
                    db.execSQL("INSERT OR IGNORE INTO items VALUES(?,?,?,?,?,?,?,?,?)",
                            new Object[]{streamId, kind, categoryId, group, seriesId, season, episodeNumber, line, stored.toString()});
                    count++;
                    if (count > 200000) throw new IOException("Too many entries");
                    // Cleared so that each EXTINF is used by at most one URL.
                    pending = null;
                }
                // A trailing EXTINF with no URL, or a file with no entries, rejects the import.
                if (pending != null || count == 0) throw new IOException("Incomplete M3U");
                db.setTransactionSuccessful();
            } finally {
                // Ending without setTransactionSuccessful rolls back every insert.
                if (db.inTransaction()) db.endTransaction();
            }
            db.execSQL("INSERT INTO meta VALUES('epg',?)", new Object[]{epgUrl});
            // The database is closed before the rename so the file is complete. The old cache is
            // deleted first because renameTo is not relied on to replace it.
            db.close();
            if (cache.exists() && !cache.delete()) throw new IOException("Cache busy");
            if (!source.renameTo(cache)) throw new IOException("Cache write failed");
            // The marker is touched only after the new cache is in place, which restarts the
            // six-hour window.
            built.createNewFile();
            built.setLastModified(System.currentTimeMillis());
            return new LocalM3u(SQLiteDatabase.openDatabase(cache.getPath(), null, SQLiteDatabase.OPEN_READWRITE), base, epgUrl);
        } catch (Exception e) {
            // On any failure the temporary database is closed and deleted before the exception is
            // rethrown.
            if (db.isOpen()) db.close();
            source.delete();
            throw e;
        }
    }

    /**
     * Follows at most five redirects by hand, so the scheme of every hop is checked. A sixth
     * redirect response ends in "Too many redirects". The returned stream owns the connection.
     */
    static InputStream open(String url, long limit) throws Exception {
        URL current = new URL(url);
        for (int redirects = 0; redirects < 5; redirects++) {
            if (!current.getProtocol().equals("http") && !current.getProtocol().equals("https"))
                throw new IOException("Unsupported URL");
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "RIO/0.3.0");
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Redirect");
                // A relative Location is resolved against the URL that returned it.
                current = new URL(current, location);
                continue;
            }
            if (code != 200) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            InputStream body = connection.getInputStream();
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) body = new GZIPInputStream(body);
            // Counts bytes on top of the decompressing stream, so the limit applies to
            // decompressed size. Reading past the limit throws "File too large".
            return new FilterInputStream(body) {
                long n;

                void counted(long bytes) throws IOException {
                    // End-of-stream (-1) and zero-length reads do not count.
                    if (bytes > 0 && (n += bytes) > limit) throw new IOException("File too large");
                }

                @Override
                public int read() throws IOException {
                    int x = super.read();
                    counted(x < 0 ? 0 : 1);
                    return x;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int x = super.read(buffer, offset, length);
                    counted(x);
                    return x;
                }

                @Override
                public void close() throws IOException {
                    try {
                        // Disconnects even if closing the body throws.
                        super.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Synchronized so it waits for a running query before closing the database.
     */
    synchronized void close() {
        db.close();
    }

    String base() {
        return origin;
    }

    static boolean handles(String url) {
        LocalM3u value = current;
        // The trailing slash keeps base /12 from matching a URL under /123.
        return value != null && url.startsWith(value.origin + "/");
    }

    synchronized String query(String url) throws Exception {
        return result(url).toString();
    }

    /**
     * result returns a JSONArray for the category and stream-list actions. array casts its result
     * to that type.
     */
    synchronized JSONArray array(String url) throws Exception {
        return (JSONArray) result(url);
    }

    private Object result(String url) throws Exception {
        Uri uri = Uri.parse(url);
        String action = uri.getQueryParameter("action");
        if (action == null)
            return "{\"user_info\":{\"auth\":1,\"status\":\"Active\"},\"server_info\":{\"timezone\":\"UTC\"}}";
        String category = uri.getQueryParameter("category_id");
        JSONArray out = new JSONArray();
        if (action.endsWith("_categories")) {
            // substring(4, length - 11) strips "get_" and "_categories", so get_live_categories
            // queries kind live and get_series_categories queries kind series.
            try (Cursor result = db.rawQuery("SELECT DISTINCT category,category_name FROM items WHERE kind=? ORDER BY rowid", new String[]{action.substring(4, action.length() - 11)})) {
                while (result.moveToNext())
                    out.put(new JSONObject().put("category_id", result.getString(0)).put("category_name", result.getString(1)).put("parent_id", 0));
            }
            return out;
        }
        if (action.equals("get_live_streams") || action.equals("get_vod_streams") || action.equals("get_series")) {
            String kind = action.equals("get_series") ? "series" : action.equals("get_live_streams") ? "live" : "vod";
            List<String> args = new ArrayList<>();
            args.add(kind);
            String where = "kind=?";
            // A missing or empty category_id lists every item of the kind.
            if (category != null && !category.isEmpty()) {
                where += " AND category=?";
                args.add(category);
            }
            // For series, episodes collapse to the first row of each series_id, renamed to the
            // series name.
            Set<String> seen = new HashSet<>();
            try (Cursor result = db.rawQuery("SELECT data FROM items WHERE " + where + " ORDER BY rowid", args.toArray(new String[0]))) {
                while (result.moveToNext()) {
                    JSONObject item = new JSONObject(result.getString(0));
                    // The catch-up template stays internal and is read only by archive.
                    item.remove("catchup_source");
                    if (kind.equals("series")) {
                        if (!seen.add(item.getString("series_id"))) continue;
                        item.put("name", item.getString("series_name"));
                    }
                    out.put(item);
                }
            }
            return out;
        }
        if (action.equals("get_series_info")) {
            JSONObject episodes = new JSONObject();
            // Episodes are grouped under their season number as a string key, in season and
            // episode order. This action returns a String, not a JSONObject.
            try (Cursor result = db.rawQuery("SELECT id,data,season,episode FROM items WHERE series=? ORDER BY season,episode", new String[]{uri.getQueryParameter("series_id")})) {
                while (result.moveToNext()) {
                    String season = result.getString(2);
                    JSONArray entries = episodes.optJSONArray(season);
                    if (entries == null) episodes.put(season, entries = new JSONArray());
                    JSONObject item = new JSONObject(result.getString(1));
                    entries.put(new JSONObject().put("id", result.getString(0)).put("title", item.getString("name"))
                            .put("episode_num", result.getInt(3)).put("container_extension", item.getString("container_extension")));
                }
            }
            return new JSONObject().put("episodes", episodes).put("info", new JSONObject()).toString();
        }
        if (action.equals("get_short_epg") || action.equals("get_simple_data_table")) return guide(action, uri.getQueryParameter("stream_id"));
        return "{\"info\":{}}";
    }

    /**
     * Returns the stored URL, or an empty string for an unknown id.
     */
    synchronized String stream(String id) {
        try (Cursor result = db.rawQuery("SELECT url FROM items WHERE id=?", new String[]{id})) {
            return result.moveToFirst() ? result.getString(0) : "";
        }
    }

    /**
     * Fills the catch-up template with numbers from the caller. For start 1000 and duration 3600,
     * {utc} becomes 1000, {utcend} 4600 and {duration} 3600. A relative template resolves against
     * the stream URL, and only http or https results are returned.
     */
    synchronized String archive(JSONObject request, long start, long duration) throws Exception {
        try (Cursor result = db.rawQuery("SELECT url,data FROM items WHERE id=?", new String[]{request.getString("stream_id")})) {
            // An unknown stream id throws.
            if (!result.moveToFirst()) throw new IOException();
            String value = new JSONObject(result.getString(1)).getString("catchup_source")
                    .replace("{utc}", Long.toString(start)).replace("{utcend}", Long.toString(start + duration))
                    .replace("{duration}", Long.toString(duration));
            URL source = new URL(new URL(result.getString(0)), value);
            if (!source.getProtocol().matches("https?")) throw new IOException();
            return source.toString();
        }
    }

    private long time(String value) {
        try {
            // XMLTV times like 20240101120000 +0100 have 20 or more characters and are parsed with
            // their offset. Shorter values are read as UTC. The result is in epoch seconds, and
            // unparseable or null input gives 0.
            SimpleDateFormat format = new SimpleDateFormat(value.length() >= 20 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs from guide, inside the synchronized query, so only one load happens at a time per
     * instance. The guide table is replaced as a whole within a single transaction.
     */
    private void loadGuide() throws Exception {
        if (guideLoaded || epg.isEmpty()) return;
        guideLoaded = true;
        // The guide download is capped at 30 << 20 bytes.
        try (InputStream source = open(epg, 30L << 20)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(source, null);
            db.beginTransaction();
            try {
                // Deleted inside the transaction, so a failed parse rolls back to the previous
                // guide rows.
                db.execSQL("DELETE FROM guide");
                int kind = parser.getEventType();
                String channel = "", title = "", description = "";
                long start = 0, stop = 0;
                int count = 0;
                while (kind != XmlPullParser.END_DOCUMENT) {
                    if (kind == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // A programme start tag resets title and description, which its child tags
                        // then fill. The row is written at the end tag.
                        if (name.equals("programme")) {
                            channel = parser.getAttributeValue(null, "channel");
                            start = time(parser.getAttributeValue(null, "start"));
                            stop = time(parser.getAttributeValue(null, "stop"));
                            title = ""; description = "";
                        } else if (name.equals("title")) title = parser.nextText();
                        else if (name.equals("desc")) description = parser.nextText();
                    } else if (kind == XmlPullParser.END_TAG && parser.getName().equals("programme") && channel != null && start > 0 && stop > start) {
                        db.execSQL("INSERT INTO guide VALUES(?,?,?,?,?)", new Object[]{channel, start, stop, title, description});
                        // More than 200000 rows aborts, and the whole guide is rolled back.
                        if (++count > 200000) throw new IOException("EPG too large");
                    }
                    kind = parser.next();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private String guide(String action, String streamId) throws Exception {
        loadGuide();
        String epgId = "";
        boolean archive = false;
        // An unknown stream leaves epgId empty, so only guide rows with an empty channel would
        // match.
        try (Cursor result = db.rawQuery("SELECT data FROM items WHERE id=?", new String[]{streamId})) {
            if (result.moveToFirst()) {
                JSONObject item = new JSONObject(result.getString(0));
                epgId = item.optString("epg_channel_id");
                archive = item.optInt("tv_archive") == 1;
            }
        }
        JSONArray out = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        // Short EPG lists programmes that have not ended yet, at most 12. The table lists
        // programmes starting within the last 30 days or later, at most 2000.
        String column = action.equals("get_short_epg") ? "stop>=?" : "start>=?";
        try (Cursor result = db.rawQuery("SELECT start,stop,title,description FROM guide WHERE channel=? AND " + column + " ORDER BY start LIMIT 2000",
                new String[]{epgId, Long.toString(action.equals("get_short_epg") ? now : now - 30 * 86400)})) {
            while (result.moveToNext()) {
                out.put(new JSONObject().put("start_timestamp", result.getLong(0)).put("stop_timestamp", result.getLong(1))
                        .put("title", Base64.encodeToString(result.getString(2).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                        .put("description", Base64.encodeToString(result.getString(3).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                        .put("has_archive", archive ? 1 : 0));
                if (action.equals("get_short_epg") && out.length() >= 12) break;
            }
        }
        return new JSONObject().put("epg_listings", out).toString();
    }

    /**
     * Sets the modification time of every file in the cache directory to 0, including the build
     * markers, so the next prepare for each playlist rebuilds its cache.
     */
    static void invalidate(Context context) {
        File[] files = new File(context.getFilesDir(), "m3u").listFiles();
        if (files != null) for (File file : files) file.setLastModified(0);
    }
}
