/*
 * Stand-in for the update host (AppUpdater.MANIFEST on rio-beheer.example): the release manifest
 * made from update.json ("versionCode", "versionName", "apk"; "sha256" and "sizeBytes" are taken
 * from the APK unless the file gives them) and the APK itself under /updates/. The APK is the one
 * that build/android.sh packs from stubs/update/ with the stand-in's key, or a file named in
 * update.json that lies in target/stubs.
 */
package app.rio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class UpdateHost {
    private final Path file;

    UpdateHost(Path file) { this.file = file; }

    public JSONObject data() throws Exception {
        return Stubs.read(file);
    }

    public void data(JSONObject value) throws Exception {
        Stubs.write(file, value);
    }

    Stubs.Reply handle(HttpExchange exchange) throws Exception {
        JSONObject data = data();
        Path apk = Paths.get("target", "stubs", data.getString("apk")).toAbsolutePath();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/updates/rio-latest.json")) {
            byte[] bytes = Files.exists(apk) ? Files.readAllBytes(apk) : new byte[0];
            StringBuilder sha = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", item & 0xff));
            return Stubs.Reply.json(new JSONObject().put("versionCode", data.getInt("versionCode"))
                    .put("versionName", data.getString("versionName"))
                    .put("apkUrl", "https://rio-beheer.example/updates/" + data.getString("apk"))
                    .put("sha256", data.optString("sha256", sha.toString()))
                    .put("sizeBytes", data.optLong("sizeBytes", bytes.length)));
        }
        if (path.equals("/updates/" + data.getString("apk")) && Files.exists(apk))
            return Stubs.Reply.file(apk, "application/vnd.android.package-archive");
        return Stubs.Reply.text(404, "not found");
    }
}
