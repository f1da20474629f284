/*
 * Persists per-content playback position, duration and a watched flag, plus one global resize
 * mode, in a private SharedPreferences file. Each value lives under the content key plus a suffix
 * such as ".position".
 */
package app.rio.player;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Playback positions, watched state and the aspect preference, keyed per asset. */
final class PlaybackStore {
    private final SharedPreferences prefs;

    PlaybackStore(Context context) {
        this.prefs = context.getSharedPreferences("rio_playback", Context.MODE_PRIVATE);
    }

    /**
     * Hashes the five parts with SHA-256 and prefixes each part with its 4-byte UTF-8 length, so
     * ("ab","c") and ("a","bc") give different keys. The result is 64 lowercase hex characters. A
     * null part throws inside the try and surfaces as IllegalStateException.
     */
    static String key(String playlistHash, String providerId, String type, String categoryId, String streamId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : new String[] {playlistHash, providerId, type, categoryId, streamId}) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest())
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    long position(String contentKey) {
        return prefs.getLong(contentKey + ".position", 0L);
    }

    void save(String contentKey, long positionMs, long durationMs) {
        // An empty key or a negative position writes nothing. A negative duration is stored as 0.
        if (!contentKey.isEmpty() && positionMs >= 0)
            prefs.edit()
                    .putLong(contentKey + ".position", positionMs)
                    .putLong(contentKey + ".duration", Math.max(0L, durationMs))
                    .apply();
    }

    void clear(String contentKey) {
        prefs.edit().remove(contentKey + ".position").remove(contentKey + ".duration").apply();
    }

    boolean watched(String contentKey) {
        return prefs.getBoolean(contentKey + ".watched", false);
    }

    /**
     * Drops the resume position and duration before setting the watched flag. clear never removes
     * that flag.
     */
    void completed(String contentKey) {
        if (contentKey.isEmpty()) return;
        clear(contentKey);
        prefs.edit().putBoolean(contentKey + ".watched", true).apply();
    }

    int aspect() {
        // Any stored value other than FILL or ZOOM, including a missing one, reads back as FIT.
        int value = prefs.getInt("aspect", AspectRatioFrameLayout.RESIZE_MODE_FIT);
        return value == AspectRatioFrameLayout.RESIZE_MODE_FILL
                || value == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? value : AspectRatioFrameLayout.RESIZE_MODE_FIT;
    }

    void aspect(int mode) {
        prefs.edit().putInt("aspect", mode).apply();
    }

    /**
     * Formats as H:MM:SS with unbounded hours. For example, 3725000 ms is 3725 s, which gives
     * "1:02:05"; negative input gives "0:00:00".
     */
    static String time(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600L, seconds / 60 % 60, seconds % 60);
    }
}
