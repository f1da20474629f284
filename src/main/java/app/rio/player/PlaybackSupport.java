/*
 * Holds the Media3 setup shared by player screens: subtitle appearance, audio selection limits,
 * per-portal language preferences and the renderer factory. The parameter helpers take the current
 * TrackSelectionParameters and return an altered copy, which the caller must still set on the
 * player.
 */
package app.rio.player;

import android.content.Context;
import android.graphics.Color;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

/** Shared Media3 player configuration. */
final class PlaybackSupport {
    /** White outlined subtitles on a transparent background. */
    static CaptionStyleCompat subtitleStyle() {
        return new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
    }

    /** Ignores embedded subtitle styles and applies the shared subtitle style. */
    static void subtitles(PlayerView view) {
        SubtitleView subtitles = view.getSubtitleView();
        if (subtitles == null)
            return;
        subtitles.setApplyEmbeddedStyles(false);
        subtitles.setStyle(subtitleStyle());
        subtitles.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Lifts the channel-count cap and empties the preferred MIME list, so audio choice is no
     * longer narrowed by channel count or codec preference.
     */
    static TrackSelectionParameters audioParameters(TrackSelectionParameters current) {
        return current.buildUpon()
                // Allow any channel count.
                .setMaxAudioChannelCount(Integer.MAX_VALUE)
                // Clear any preferred audio MIME types.
                .setPreferredAudioMimeTypes()
                .build();
    }

    /**
     * Portal ids "101", "102" and "103" map to "it". Every other id, including null, maps to "nl".
     */
    static String portalLanguage(String portalId) {
        return !"101".equals(portalId) && !"102".equals(portalId) && !"103".equals(portalId)
                ? "nl" : "it";
    }

    /** For movies and series, clears audio and text overrides and applies the portal's language defaults. */
    static TrackSelectionParameters languageDefaults(TrackSelectionParameters current,
            String type, String portalId) {
        // Other content types come back unchanged, so any manual track overrides are kept.
        if (!"movie".equals(type) && !"series".equals(type))
            return current;
        // Italian portals prefer Italian audio and subtitles. All others prefer English audio with
        // Dutch subtitles, each listed under both two- and three-letter codes. Text is re-enabled,
        // so a subtitle switched off earlier does not stay off.
        boolean italian = "it".equals(portalLanguage(portalId));
        return current.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setPreferredAudioLanguages(italian ? new String[] {"it", "ita"} : new String[] {"en", "eng"})
                .setPreferredTextLanguages(
                        italian ? new String[] {"it", "ita"} : new String[] {"nl", "nld", "dut"})
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build();
    }

    /**
     * The codec selector is built from the decoder setting that AppSettings returns at the time
     * the factory is created.
     */
    static DefaultRenderersFactory renderers(Context context) {
        return new DefaultRenderersFactory(context)
                // Prefer Media3's decoder extensions over the platform renderers.
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setMediaCodecSelector(VideoDecoders.selector(new AppSettings(context).decoder()))
                // Fall back to other decoders when initialisation fails.
                .setEnableDecoderFallback(true);
    }
}
