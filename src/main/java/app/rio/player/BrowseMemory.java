/*
 * Remembers browsing state per account in the private "rio_browse" preferences. Every key is
 * prefixed with a scope that PlaybackStore.key builds from server, user and password. The last
 * opened show is stored as JSON, and its season and episode are stored under keys that carry its
 * series_id.
 */
package app.rio.player;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class BrowseMemory {
    private final SharedPreferences prefs;
    private final String scope;

    BrowseMemory(Context c, String server, String user, String password) {
        prefs = c.getSharedPreferences("rio_browse", Context.MODE_PRIVATE);
        scope = PlaybackStore.key(server, user, password, "browse", "") + ".";
    }

    String get(String key) {
        return prefs.getString(scope + key, "");
    }

    void put(String key, String value) {
        prefs.edit().putString(scope + key, value).apply();
    }

    JSONObject show() {
        try {
            // Any parse failure gives null, including the empty default that get returns when
            // nothing is stored.
            return new JSONObject(get("show"));
        } catch (Exception e) {
            return null;
        }
    }

    void episode(JSONObject show, String season, String episode) {
        put("show", show.toString());
        put("season." + show.optString("series_id"), season);
        put("episode." + show.optString("series_id"), episode);
    }
}
