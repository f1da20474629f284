/*
 * Fetches a JSON catalogue array and streams it into a JSONArray of flat objects, keeping
 * whitelisted fields as strings. If LocalM3u handles the source, the array comes from LocalM3u
 * instead of the network. Request.load makes up to three attempts with growing pauses, and each
 * attempt makes at most five HTTP requests while following redirects by hand, decompressing gzip
 * bodies. Request.cancel may be called from another thread: it sets a flag and disconnects the
 * live connection, and check turns cancellation or thread interruption into
 * InterruptedIOException. An optional Preview gets copies of the list at 40 and at 200 items.
 */
package app.rio.player;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogLoader {
    /**
     * Only these keys are kept. Other keys, and values that are not strings or numbers, are
     * skipped.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "category_id", "category_name", "name", "stream_id", "series_id",
            "container_extension", "cover", "stream_icon", "added", "last_modified", "rating",
            "rating_5based", "num", "stream_type"));

    interface Preview {
        void accept(JSONArray partial);
    }

    static final class Request {
        /**
         * Holds the connection being read, so that cancel on another thread can disconnect it and
         * unblock the read.
         */
        private volatile HttpURLConnection current;
        private volatile boolean cancelled;

        void cancel() {
            cancelled = true;
            HttpURLConnection connection = current;
            if (connection != null) connection.disconnect();
        }

        private void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        }

        JSONArray load(String source, Preview preview) throws Exception {
            // Example: attempt 0 fails and sleeps 500 ms, attempt 1 fails and sleeps 1000 ms, and
            // a failure on attempt 2 is rethrown. PermanentFailure ends the loop at once.
            for (int attempt = 0; ; attempt++) {
                check();
                try {
                    return once(source, preview);
                } catch (Exception e) {
                    // A failure caused by cancel's disconnect surfaces here as
                    // InterruptedIOException instead of being retried.
                    check();
                    if (attempt >= 2 || e instanceof PermanentFailure) throw e;
                    Thread.sleep((attempt + 1) * 500L);
                }
            }
        }

        private JSONArray once(String source, Preview preview) throws Exception {
            if (LocalM3u.handles(source)) {
                JSONArray data = LocalM3u.current.array(source);
                check();
                return data;
            }
            URL url = new URL(source);
            // The scheme of every hop is checked, and any target other than http or https is a
            // permanent failure.
            for (int redirects = 0; redirects <= 4; redirects++) {
                check();
                if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
                    throw new PermanentFailure();
                }
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                current = connection;
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", "RIO/0.6.39");
                try {
                    check();
                    int code = connection.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) throw new PermanentFailure();
                        // The Location value is resolved against the current URL, so relative
                        // redirects work.
                        url = new URL(url, location);
                        continue;
                    }
                    if (code != 200) {
                        // Any 4xx code except 408 and 429 is permanent. 408, 429, 5xx and other
                        // non-200 codes become an IOException that load retries.
                        if (code >= 400 && code < 500 && code != 408 && code != 429) {
                            throw new PermanentFailure();
                        }
                        throw new IOException("Catalogue HTTP error");
                    }
                    InputStream raw = connection.getInputStream();
                    // The body is decompressed only when the response declares gzip encoding.
                    InputStream input = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                            ? new GZIPInputStream(raw) : raw;
                    JSONArray data = read(
                            new BufferedReader(new InputStreamReader(input, "UTF-8"), 32768),
                            preview);
                    check();
                    return data;
                } finally {
                    connection.disconnect();
                    // current is cleared only while it still refers to this connection.
                    if (current == connection) current = null;
                }
            }
            // Reached when the fifth response in a row is also a redirect.
            throw new PermanentFailure();
        }
    }

    /** A failure that retrying the same request will not fix. */
    private static final class PermanentFailure extends IOException {}

    static JSONArray read(Reader input) throws Exception {
        return read(input, null);
    }

    static JSONArray read(Reader input, Preview preview) throws Exception {
        try (JsonReader reader = new JsonReader(input)) {
            final int PREVIEW = 40;
            final int INITIAL = 200;
            JSONArray array = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // Array elements that are not objects are skipped rather than rejected.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                JSONObject item = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    JsonToken token = reader.peek();
                    if (!FIELDS.contains(name) || (token != JsonToken.STRING
                            && token != JsonToken.NUMBER)) {
                        reader.skipValue();
                    } else {
                        // Preserve provider identifiers such as "00123".
                        item.put(name, reader.nextString());
                    }
                }
                reader.endObject();
                array.put(item);
                // Reading stops with an error on the 200001st item.
                if (array.length() > 200000) throw new IOException("Catalogue too large");
                // The preview gets a separate array at exactly 40 and at 200 items, while reading
                // continues into the original.
                if (preview != null && (array.length() == PREVIEW || array.length() == INITIAL)) {
                    JSONArray copy = new JSONArray();
                    for (int i = 0; i < array.length(); i++) copy.put(array.get(i));
                    preview.accept(copy);
                }
            }
            reader.endArray();
            // Any content after the closing bracket makes the catalogue invalid.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Invalid catalogue");
            return array;
        }
    }

    /**
     * Uses a fresh Request that no caller holds, so only thread interruption can stop it.
     */
    static JSONArray load(String source) throws Exception {
        return new Request().load(source, null);
    }
}
