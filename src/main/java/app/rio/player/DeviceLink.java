/*
 * Links the device to the configured server without an account and mirrors the playlist state the
 * server returns. sync creates a random id and secret once, in the __rio_identity__ entry of
 * PortalStore. If no code is kept, it registers for an eight-digit code, then requests status.
 * Depending on the enabled flag in that status, it saves or removes the "101" and "201" portal
 * entries using the code and secret. language, portalName and portalCode prefer the chosen
 * playlist's values and fall back to the last status.
 */
package app.rio.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Anonymous device link and playlist synchronisation. */
final class DeviceLink {
    private final SharedPreferences prefs;
    private final PortalStore store;
    /**
     * These are volatile because the synchronized sync writes them while the getters read without
     * locking.
     */
    private volatile boolean enabled;
    private volatile JSONArray playlists;
    private String language = "nl";
    private String portalName = "RIO";
    /**
     * Compared with each status, together with enabled, to detect changes. It is -1 before any
     * sync.
     */
    private int revision = -1;

    DeviceLink(Context c, PortalStore s) {
        store = s;
        prefs = c.getSharedPreferences("rio_device", Context.MODE_PRIVATE);
    }

    String code() { return prefs.getString("code", ""); }
    boolean enabled() { return enabled; }
    String language() {
        JSONObject list = selected();
        return list == null ? language : list.optString("language", language);
    }
    String portalName() {
        JSONObject list = selected();
        return list == null ? portalName : list.optString("name", portalName);
    }
    /**
     * Any language other than "it" maps to "201".
     */
    String portalCode() { return "it".equals(language()) ? "101" : "201"; }

    /**
     * Returns lowercase hex, two characters per byte, so random(16) gives 32 characters.
     */
    static String random(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        StringBuilder result = new StringBuilder();
        for (byte item : data) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    synchronized boolean sync() throws Exception {
        JSONObject identity = store.read("__rio_identity__");
        if (identity == null) {
            store.save("__rio_identity__", random(16), random(32), "");
            // The identity is read back so that id and secret are taken as the store returns them.
            identity = store.read("__rio_identity__");
        }
        String id = identity.getString("user");
        String secret = identity.getString("pass");
        // Registration runs only while no code is stored. Later syncs only request status.
        if (code().isEmpty()) {
            JSONObject response = request("/device/register", new JSONObject()
                    .put("id", id).put("secret", secret));
            String newCode = response.getString("code");
            if (!newCode.matches("[0-9]{8}")) throw new IOException("code");
            // Stored synchronously; a failed write aborts the sync.
            if (!prefs.edit().putString("code", newCode).commit()) throw new IOException("storage");
        }
        JSONObject status = request("/device/status", new JSONObject()
                .put("code", code()).put("secret", secret));
        boolean newEnabled = status.getBoolean("enabled");
        int newRevision = status.getInt("revision");
        // Computed before the fields are overwritten. Changes to language, name or playlists alone
        // do not count as a change.
        boolean changed = newEnabled != enabled || newRevision != revision;
        language = "it".equals(status.optString("language")) ? "it" : "nl";
        portalName = status.optString("portal", "RIO");
        playlists = status.optJSONArray("playlists");
        if (newEnabled) {
            store.save("101", code(), secret, "");
            store.save("201", code(), secret, "");
        } else {
            store.remove("101");
            store.remove("201");
        }
        enabled = newEnabled;
        revision = newRevision;
        return changed;
    }

    JSONArray playlists() { return playlists; }
    JSONObject selected() {
        JSONArray items = playlists;
        if (items == null || items.length() == 0) return null;
        String selected = prefs.getString("selected_list", "");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString("id").equals(selected)) return item;
        }
        // With no match, a single playlist is chosen implicitly. With several playlists and no
        // match, the result is null.
        return items.length() == 1 ? items.optJSONObject(0) : null;
    }
    void choose(String id) { prefs.edit().putString("selected_list", id).apply(); }

    private JSONObject request(String path, JSONObject body) throws Exception {
        URL url = new URL(BuildConfig.RIO_SERVER + path);
        // Only https is accepted, and redirects are not followed, so a redirect fails as a non-200
        // response.
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) throw new IOException("RIO unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // A body over 262144 bytes (256 KiB) is rejected before it is buffered
                    // further.
                    if (output.size() + read > 262144) throw new IOException("size");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
