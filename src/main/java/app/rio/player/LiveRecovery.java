package app.rio.player;

import androidx.media3.common.Player;

/** Small state machine that decides when to reconnect frozen live streams, with bounded backoff. */
final class LiveRecovery {
    /**
     * MIN_VALUE means no position has been seen yet, so the first ready sample always counts as
     * progress; -1 means the stream is not currently healthy.
     */
    private long lastPosition = Long.MIN_VALUE, healthySince = -1, lastProgress;
    private long nextAttempt;
    private int attempts;

    /**
     * The first reconnect waits a full 20 s detection window after creation.
     */
    LiveRecovery(long now) { lastProgress = now; nextAttempt = now + 20_000L; }

    /** Returns true when the caller should reconnect now. Positions, not notifications, prove progress. */
    boolean shouldReconnect(long now, boolean playWhenReady, int playbackState, long position) {
        if (!playWhenReady) {
            // While paused, nothing counts as frozen, so the monitor restarts and any reconnect
            // waits 15 s after resuming.
            lastPosition = position; lastProgress = now; healthySince = -1; nextAttempt = now + 15_000L;
            return false;
        }
        if (playbackState == Player.STATE_READY && position != lastPosition) {
            lastPosition = position; lastProgress = now;
            if (healthySince < 0) healthySince = now;
            // The attempt count clears only after 30 s of continuous movement, so a stream that
            // flaps keeps its growing backoff.
            if (now - healthySince >= 30_000L) attempts = 0; // reset only after stable playback
            nextAttempt = Math.max(nextAttempt, now + 15_000L);
            return false;
        }
        healthySince = -1;
        boolean definitelyStarved = playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED;
        // Wait a full detection window before the first reconnect; give a fresh attempt 15 s to move.
        if (now < nextAttempt || (!definitelyStarved && now - lastProgress < 15_000L)) return false;
        // Capped at 5 so the shift below stays bounded.
        attempts = Math.min(attempts + 1, 5);
        // The backoff doubles from 2 s: attempts 1 to 5 give 2, 4, 8, 16 and 30 s, the last one
        // capped from 32 s.
        nextAttempt = now + Math.min(30_000L, (2_000L << (attempts - 1)));
        lastProgress = now; lastPosition = Long.MIN_VALUE; // a reconnect resets the monitor window
        return true;
    }

    void failed(long now) {
        long failureRetry = now + 2_000L;
        // A failure before any attempt brings the retry forward to at most 2 s; once attempts
        // exist, it never shortens the current backoff.
        nextAttempt = attempts == 0 ? Math.min(nextAttempt, failureRetry) : Math.max(nextAttempt, failureRetry);
        healthySince = -1;
    }
}
