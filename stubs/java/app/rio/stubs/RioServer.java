/*
 * Stand-in for the RIO device server (BuildConfig.RIO_SERVER). POST /device/register gives each
 * device id an 8-digit code and keeps it; POST /device/status answers a known code with its secret
 * from rio.json, a file a person may edit while it runs: "enabled" (codes) or "enable_all",
 * "revision", "language", "portal" and "playlists" ({portal} in a url becomes the Xtream portal's
 * base). Without "playlists" the server is the device's own portal (see Portal.handleDevice).
 */
package app.rio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RioServer {
    private final Path file;
    private final String portalBase;
    private final SecureRandom random = new SecureRandom();
    /** Device id to {code, secret}. */
    private final Map<String, String[]> devices = new HashMap<>();

    RioServer(Path file, String portalBase) {
        this.file = file;
        this.portalBase = portalBase;
    }

    /** The data file, read anew on every request. */
    public JSONObject data() throws Exception {
        return Stubs.read(file);
    }

    /** Writes the data file, as a person editing it would. */
    public void data(JSONObject value) throws Exception {
        Stubs.write(file, value);
    }

    /** The code that this server gave out, once a device registered. */
    public synchronized String lastCode() {
        String code = "";
        for (String[] device : devices.values()) code = device[0];
        return code;
    }

    synchronized boolean enabledDevice(String code, String secret) throws Exception {
        for (String[] device : devices.values())
            if (device[0].equals(code) && device[1].equals(secret)) return enabled(data(), code);
        return false;
    }

    private static boolean enabled(JSONObject data, String code) {
        if (data.optBoolean("enable_all")) return true;
        JSONArray codes = data.optJSONArray("enabled");
        for (int i = 0; codes != null && i < codes.length(); i++) if (code.equals(codes.optString(i))) return true;
        return false;
    }

    synchronized Stubs.Reply handle(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) return Stubs.Reply.text(405, "POST only");
        JSONObject body = new JSONObject(new String(Stubs.body(exchange), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/device/register")) {
            String id = body.getString("id"), secret = body.getString("secret");
            String[] device = devices.get(id);
            if (device == null) {
                String code;
                do code = String.format("%08d", random.nextInt(100_000_000)); while (taken(code));
                devices.put(id, device = new String[] {code, secret});
            }
            return Stubs.Reply.json(new JSONObject().put("code", device[0]));
        }
        if (path.equals("/device/status")) {
            String code = body.getString("code"), secret = body.getString("secret");
            for (String[] device : devices.values()) {
                if (!device[0].equals(code)) continue;
                if (!device[1].equals(secret)) break;
                JSONObject data = data();
                JSONObject status = new JSONObject().put("enabled", enabled(data, code))
                        .put("revision", data.optInt("revision")).put("language", data.optString("language", "nl"))
                        .put("portal", data.optString("portal", "RIO"));
                JSONArray playlists = data.optJSONArray("playlists");
                if (playlists != null)
                    status.put("playlists", new JSONArray(playlists.toString().replace("{portal}", portalBase)));
                return Stubs.Reply.json(status);
            }
            return Stubs.Reply.text(403, "unknown device");
        }
        return Stubs.Reply.text(404, "not found");
    }

    private boolean taken(String code) {
        for (String[] device : devices.values()) if (device[0].equals(code)) return true;
        return false;
    }
}
