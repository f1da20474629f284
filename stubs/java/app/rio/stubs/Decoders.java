/*
 * Stand-in for the device's audio decoding and output, which Robolectric lacks: an MPEG audio
 * decoder (for the live stream's MP2) on Robolectric's MediaCodec shadows, turning each input
 * buffer into whole 16-bit PCM frames of silence; and a speaker (Speaker, an AudioTrack shadow
 * named in robolectric.properties) that plays the PCM written to an AudioTrack at the pace of the
 * app's clock, so Media3's position moves with time. Video tracks have no decoder here, as on a
 * device without one: Media3 then plays the audio and subtitles.
 */
package app.rio.stubs;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Decoders {
    private Decoders() {}

    /** Registers the decoder; call before MainActivity starts a player. */
    public static void install() {
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.reset();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("sw.audio.mpeg").setIsEncoder(false)
                .setIsSoftwareOnly(true).setCapabilities(capabilities).build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(64_000, 4_608, (in, out) -> {
            in.position(in.limit());
            while (out.remaining() >= 2) out.putShort((short) 0);
        }));
    }

    /**
     * The speaker: an AudioTrack that plays as a device's does. It holds no more than the buffer
     * the track was built with, so a non-blocking write takes only what fits; its playback head
     * moves with the app's clock while it plays (from its start, not counting what was written
     * before), stands still while paused, and never passes what was written: after an underrun it
     * goes on when new data comes. No call waits, so releasing a player never hangs on it.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        /** Frames written, and frames played by the app-clock time since (-1 while not playing). */
        private long written, played, since = -1;

        private synchronized long head() {
            if (since < 0) return played;
            return Math.min(written, played + (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000);
        }

        /** The bytes of a write of this size that fit in the buffer now. */
        private synchronized int room(int size) {
            long head = head();
            if (since >= 0 && head >= written) {
                played = written;
                since = SystemClock.uptimeMillis();
            }
            long free = Math.max(0, track.getBufferSizeInFrames() - (written - head));
            return (int) Math.min(size, free * track.getFormat().getFrameSizeInBytes());
        }

        private synchronized int wrote(int bytes) {
            if (bytes > 0) written += bytes / track.getFormat().getFrameSizeInBytes();
            return bytes;
        }

        @Override @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return wrote(super.native_write_byte(data, offset, room(size), format, blocking));
        }

        @Override @Implementation
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            return wrote(super.native_write_native_bytes(data, position, room(size), format, blocking));
        }

        @Override @Implementation
        protected int getPlaybackHeadPosition() { return (int) head(); }

        @Implementation
        protected synchronized void native_start() {
            if (since < 0) since = SystemClock.uptimeMillis();
        }

        @Implementation
        protected synchronized void native_pause() {
            played = head();
            since = -1;
        }

        @Override @Implementation
        protected synchronized void flush() {
            super.flush();
            written = played = 0;
            if (since >= 0) since = SystemClock.uptimeMillis();
        }
    }
}
