/*
 * Opens a stream in an external player by explicit package and activity, passing the title and
 * resume position, and stores the position the player reports back. saveResult ignores results
 * that are not OK, empty keys and inconsistent values. A position that reaches the reported
 * duration clears the saved entry.
 */
package app.rio.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

final class ExternalVlc {
    static final int REQUEST = 5701;

    static Intent intent(String url, String title, long lastPositionMs) {
        return new Intent(Intent.ACTION_VIEW)
                .setPackage("org.videolan.vlc")
                .setClassName("org.videolan.vlc", "org.videolan.vlc.StartActivity")
                .setDataAndType(Uri.parse(url), "video/*")
                .putExtra("title", title)
                .putExtra("position", Math.max(0L, lastPositionMs))
                .putExtra("from_start", lastPositionMs <= 0L);
    }

    static void saveResult(PlaybackStore store, String key, int resultCode, Intent intent) {
        if (key == null || key.isEmpty() || resultCode != Activity.RESULT_OK || intent == null) return;
        long position = intent.getLongExtra("extra_position", -1L);
        long duration = intent.getLongExtra("extra_duration", 0L);
        // A negative position or duration, or a position past the duration, is discarded. A
        // duration of 0 is treated as unknown, and the position is saved as is.
        if (position < 0L || duration < 0L) return;
        if (duration > 0L && position > duration) return;
        if (duration > 0L && position >= duration) store.clear(key);
        else store.save(key, position, duration);
    }
}
