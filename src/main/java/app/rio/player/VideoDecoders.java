package app.rio.player;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.util.ArrayList;
import java.util.List;

/** The video decoder choice of the settings: "hardware", "software" or "auto" (hardware first). */
final class VideoDecoders {
    private VideoDecoders() {}

    static MediaCodecSelector selector(String mode) {
        return (mimeType, secure, tunneling) -> {
            List<MediaCodecInfo> all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling);
            // Audio and other tracks keep every decoder; the setting is for video.
            if (!MimeTypes.isVideo(mimeType)) return all;
            List<MediaCodecInfo> chosen = new ArrayList<>();
            for (MediaCodecInfo info : all)
                if ("hardware".equals(mode) ? info.hardwareAccelerated
                        : !"software".equals(mode) || info.softwareOnly) chosen.add(info);
            if (!"hardware".equals(mode) && !"software".equals(mode))
                chosen.sort((a, b) -> Boolean.compare(b.hardwareAccelerated, a.hardwareAccelerated));
            return chosen;
        };
    }
}
