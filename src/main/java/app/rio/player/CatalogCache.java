/*
 * Keeps up to eight catalogue arrays in memory for three minutes each, within a budget of 60000
 * elements in total. The access-ordered LinkedHashMap keeps the least recently used entry first,
 * so eviction walks from the front. elements holds the sum of the stored array lengths, and every
 * add or drop adjusts it.
 */
package app.rio.player;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;

final class CatalogCache {
    private static final int MAX_ENTRIES = 8;
    private static final long TTL_MS = 3 * 60_000L;
    private final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<>(MAX_ENTRIES, 0.75f, true);
    private int elements;

    synchronized JSONArray get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) return null;
        // elapsedRealtime is monotonic, so wall-clock changes do not affect expiry.
        if (SystemClock.elapsedRealtime() >= entry.until) {
            entries.remove(key);
            elements -= entry.data.length();
            return null;
        }
        return entry.data;
    }

    synchronized void put(String key, JSONArray data) {
        Entry old = entries.remove(key);
        if (old != null) elements -= old.data.length();
        // A single array larger than the whole budget is not cached at all rather than evicting
        // everything; an older entry under its key is still dropped.
        if (data.length() > 60000) return;
        entries.put(key, new Entry(data));
        elements += data.length();
        Iterator<Entry> iterator = entries.values().iterator();
        // Older entries are evicted first, and the new entry is never evicted: once it is alone it
        // holds at most 60000 elements in one entry.
        while ((elements > 60000 || entries.size() > MAX_ENTRIES) && iterator.hasNext()) {
            elements -= iterator.next().data.length();
            iterator.remove();
        }
    }

    synchronized void clear() {
        entries.clear();
        elements = 0;
    }

    private static final class Entry {
        final JSONArray data;
        final long until;

        Entry(JSONArray data) {
            this.data = data;
            until = SystemClock.elapsedRealtime() + TTL_MS;
        }
    }
}
