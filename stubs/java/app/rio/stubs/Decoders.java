/*
 * Stand-in for the device's audio decoding and output, which Robolectric lacks: an MPEG audio
 * decoder (for the live stream's MP2) on Robolectric's MediaCodec shadows, turning each input
 * buffer into whole 16-bit PCM frames of silence; and a speaker that plays the PCM written to an
 * AudioTrack at the pace of the app's clock (Robolectric's AudioTrack takes it all at once), so
 * Media3's position moves as time passes. Video tracks have no decoder here, as on a device
 * without one: Media3 then plays the audio and subtitles.
 */
package app.rio.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Decoders {
    /** Per track: the app-clock time of its first write and the bytes written since. */
    private static final Map<AudioTrack, long[]> PLAYED = new WeakHashMap<>();
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = Decoders::play;

    private Decoders() {}

    /** Registers the decoder and the speaker; call before MainActivity starts a player. */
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
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
    }

    /**
     * While the track plays, holds the writer until the app's clock has reached the end of what it
     * wrote since play began, less half a second of buffer; gives up after 20 ms of real time so
     * a release never waits on it. A paused track takes its data at once, as a buffer fills.
     */
    private static void play(AudioTrack track, byte[] data, AudioFormat format) {
        long[] played;
        synchronized (PLAYED) {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) { PLAYED.remove(track); return; }
            played = PLAYED.computeIfAbsent(track, ignored -> new long[] {SystemClock.uptimeMillis(), 0});
        }
        played[1] += data.length;
        long bytesPerSecond = (long) format.getSampleRate() * format.getChannelCount() * 2;
        long due = played[0] + played[1] * 1000 / Math.max(1, bytesPerSecond) - 500;
        long giveUp = System.currentTimeMillis() + 20;
        while (SystemClock.uptimeMillis() < due && System.currentTimeMillis() < giveUp) {
            try { Thread.sleep(1); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
        }
    }
}
