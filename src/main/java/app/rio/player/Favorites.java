/*
 * Stores lists of favourite items per category as JSON arrays in a private SharedPreferences file,
 * keyed by a scope built from server, username and profile. list parses a category once and caches
 * the array for this instance. has scans that array by id. toggle rebuilds the array without the
 * item, appends a trimmed copy if the item was absent, and then replaces both the cache and the
 * stored string.
 */
package app.rio.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Favorites {
    private final SharedPreferences prefs;
    private final String scope;
    private final Map<String, JSONArray> cache = new HashMap<>();
    static final String CATEGORY = "__velo_favorites__";

    Favorites(Context context, String server, String username, String profile) {
        prefs = context.getSharedPreferences("rio_favorites", Context.MODE_PRIVATE);
        scope = PlaybackStore.key(server, username, profile, "favorites", "");
    }

    private String key(String category) {
        return scope + "." + category;
    }

    /**
     * Series match on series_id and all other categories on stream_id; optString gives an empty
     * string when the field is absent.
     */
    static String id(String category, JSONObject item) {
        return item.optString(category.equals("series") ? "series_id" : "stream_id");
    }

    JSONArray list(String category) {
        if (cache.containsKey(category)) return cache.get(category);
        JSONArray array;
        // Missing or unparseable stored text becomes an empty array, which is cached like a real
        // one.
        try { array = new JSONArray(prefs.getString(key(category), "[]")); }
        catch (Exception ignored) { array = new JSONArray(); }
        cache.put(category, array);
        return array;
    }

    boolean has(String category, JSONObject item) {
        String wanted = id(category, item);
        JSONArray array = list(category);
        for (int i = 0; i < array.length(); i++)
            if (array.optJSONObject(i) != null && wanted.equals(id(category, array.optJSONObject(i)))) return true;
        return false;
    }

    boolean toggle(String category, JSONObject item) {
        String wanted = id(category, item);
        // An item without an id is neither added nor removed, and false is returned.
        if (wanted.isEmpty()) return false;
        boolean had = has(category, item);
        JSONArray current = list(category);
        JSONArray next = new JSONArray();
        for (int i = 0; i < current.length(); i++) {
            JSONObject candidate = current.optJSONObject(i);
            // Every entry with the same id is dropped, so duplicates go too; elements that are not
            // objects are discarded.
            if (candidate != null && !wanted.equals(id(category, candidate))) next.put(candidate);
        }
        if (!had) {
            JSONObject copy = new JSONObject();
            try {
                // Only these fields are copied, so other fields of the item are not stored.
                for (String field : new String[]{"stream_id", "series_id", "name", "stream_icon", "cover", "container_extension", "category_id", "tv_archive", "tv_archive_duration", "num", "added", "last_modified"})
                    if (item.has(field)) copy.put(field, item.get(field));
            } catch (JSONException ignored) {}
            next.put(copy);
        }
        cache.put(category, next);
        // apply writes in the background; the cache already holds the new array, so reads see it
        // at once.
        prefs.edit().putString(key(category), next.toString()).apply();
        return !had;
    }
}
