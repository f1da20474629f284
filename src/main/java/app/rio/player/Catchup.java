/*
 * Decides whether a programme of a live stream can be replayed from the provider's archive, and
 * builds the timeshift URL for it. Times come from timestamp fields in seconds when present,
 * otherwise from text dates parsed in the given zone. url repeats available's check with the same
 * times, so both depend on the same zone.
 */
package app.rio.player;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Timeshift URLs for provider-supported TV archives. */
final class Catchup {
    static boolean supported(JSONObject stream) {
        // tv_archive may arrive as a number or as a boolean, and either form counts.
        return (stream.optInt("tv_archive", 0) == 1 || stream.optBoolean("tv_archive", false))
                && stream.optInt("tv_archive_duration", 0) > 0;
    }

    static long time(JSONObject programme, boolean stop, TimeZone zone) {
        long stamp = programme.optLong(stop ? "stop_timestamp" : "start_timestamp", 0);
        // A missing stop_timestamp falls back to end_timestamp, and 0 means unknown.
        if (stop && stamp <= 0) stamp = programme.optLong("end_timestamp", 0);
        if (stamp > 0) return stamp;
        String text = programme.optString(stop ? "end" : "start");
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            format.setLenient(false);
            format.setTimeZone(zone);
            // Parsing is strict, and an unparsable or missing date yields 0, which available
            // treats as unavailable.
            return format.parse(text).getTime() / 1000;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static boolean available(JSONObject stream, JSONObject programme, long now, TimeZone zone) {
        long start = time(programme, false, zone);
        long stop = time(programme, true, zone);
        if (!supported(stream) || start <= 0 || stop <= start || stop > now) return false;
        // Example: with a duration of 7 and now = 1000000, earliest = 1000000 - 604800 = 395200.
        long earliest = now - stream.optLong("tv_archive_duration") * 86_400L;
        if (start < earliest) return false;
        // has_archive can only refuse a programme when the field is present.
        if (programme.has("has_archive")) {
            if (programme.optInt("has_archive", 0) != 1
                    && !programme.optBoolean("has_archive", false)) return false;
        }
        return true;
    }

    static String url(String base, String username, String password, JSONObject stream,
                      JSONObject programme, long now, TimeZone zone) {
        if (!available(stream, programme, now, zone)) throw new IllegalArgumentException();
        String id = stream.optString("stream_id");
        if (!id.matches("[0-9]+")) throw new IllegalArgumentException();
        long start = time(programme, false, zone);
        long stop = time(programme, true, zone);
        // The duration is rounded up to whole minutes: 3601 seconds gives (3601 + 59) / 60 = 61.
        long minutes = (stop - start + 59) / 60;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        format.setTimeZone(zone);
        String rawStart = programme.optString("start");
        // When the provider's start text has the expected layout, it is reused directly, with ':'
        // in the time turned into '-'. Otherwise the parsed start is formatted in zone.
        String providerStart = rawStart.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} "
                + "[0-9]{2}:[0-9]{2}:[0-9]{2}")
                ? rawStart.substring(0, 10) + ":"
                + rawStart.substring(11, 16).replace(':', '-')
                : format.format(new Date(start * 1000));
        return base + "/timeshift/" + Uri.encode(username) + '/' + Uri.encode(password)
                + '/' + minutes + '/' + providerStart + '/' + id + ".ts";
    }
}
