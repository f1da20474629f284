/*
 * Stand-in for the device's media decoders, which Robolectric lacks: a hardware and a software
 * MPEG-4 video decoder, an MPEG-2 video decoder and an MPEG audio decoder, registered with
 * Robolectric's MediaCodec shadows. They turn each input buffer into blank output of the right
 * size (video frames; whole 16-bit PCM audio frames), so Media3 selects, renders and times the
 * tracks of the stand-ins' clips.
 */
package app.rio.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Decoders {
    private Decoders() {}

    /** Registers the decoders; call before MainActivity starts a player. */
    public static void install() {
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.reset();
        add("hw.video.mp4v", MediaFormat.MIMETYPE_VIDEO_MPEG4, true);
        add("sw.video.mp4v", MediaFormat.MIMETYPE_VIDEO_MPEG4, false);
        add("hw.video.mpeg2", MediaFormat.MIMETYPE_VIDEO_MPEG2, true);
        add("sw.audio.mpeg", MediaFormat.MIMETYPE_AUDIO_MPEG, false);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_MPEG4, new ShadowMediaCodec.CodecConfig(64_000, 64_000, Decoders::blank));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_MPEG2, new ShadowMediaCodec.CodecConfig(64_000, 64_000, Decoders::blank));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(64_000, 4_608, Decoders::blank));
    }

    private static void add(String name, String mime, boolean hardware) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false)
                .setColorFormats(mime.startsWith("video/") ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setCapabilities(capabilities).build());
    }

    /** Consumes the input and fills the output with silence or a black frame. */
    private static void blank(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
        in.position(in.limit());
        while (out.remaining() >= 2) out.putShort((short) 0);
    }
}
