/*
 * Derives a portal's base URL and credentials from the get.php URL in an account's JSON "url"
 * field. It returns null when the URL lacks http(s), a host, a /get.php path or a non-empty
 * username and password.
 */
package app.rio.player;

import android.net.Uri;

import org.json.JSONObject;

/** Base URL and credentials parsed from a portal account's get.php URL. */
final class PortalConnection {
    final String base;
    final String user;
    final String password;

    private PortalConnection(String base, String user, String password) {
        this.base = base;
        this.user = user;
        this.password = password;
    }

    static PortalConnection from(JSONObject account) {
        if (account == null) return null;
        Uri uri = Uri.parse(account.optString("url", ""));
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (!("http".equals(scheme) || "https".equals(scheme))
                || uri.getHost() == null
                || path == null || !path.endsWith("/get.php"))
            return null;
        String user = uri.getQueryParameter("username");
        String password = uri.getQueryParameter("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty())
            return null;
        String encodedPath = uri.getEncodedPath();
        return new PortalConnection(scheme + "://" + uri.getEncodedAuthority()
                + encodedPath.substring(0, encodedPath.length() - "/get.php".length()),
                user, password);
    }
}
