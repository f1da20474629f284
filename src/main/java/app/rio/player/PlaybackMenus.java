/*
 * Builds the single-choice dialogs the player uses to pick an audio track, a subtitle track or a
 * resize mode. choices turns the player's current Tracks into labelled Choice rows for one track
 * type. tracks shows those rows after a leading entry and passes the pick to apply, which rewrites
 * the player's TrackSelectionParameters. aspect sets the PlayerView resize mode and saves it
 * through PlaybackStore.
 */
package app.rio.player;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;

/** Audio, subtitle and aspect-ratio picker menus for the player. */
final class PlaybackMenus {
    /**
     * One selectable track. The group and index together form the override that apply pins.
     * selected mirrors the player's current selection, and supported tells whether a renderer can
     * play the track.
     */
    static final class Choice {
        final TrackGroup group;
        final int index;
        final String label;
        final boolean selected;
        final boolean supported;

        Choice(TrackGroup group, int index, String label, boolean selected, boolean supported) {
            this.group = group;
            this.index = index;
            this.label = label;
            this.selected = selected;
            this.supported = supported;
        }
    }

    /**
     * Emits one Choice per track of the given type, in group order and then track order, so list
     * positions line up with the dialog rows after the leading entry.
     */
    static ArrayList<Choice> choices(Tracks tracks, int trackType) {
        ArrayList<Choice> out = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType)
                continue;
            for (int i = 0; i < group.length; i++) {
                boolean supported = group.isTrackSupported(i);
                // Unsupported audio tracks stay listed and are marked as such; other unsupported tracks are skipped.
                if (!supported && trackType != C.TRACK_TYPE_AUDIO)
                    continue;
                Format format = group.getTrackFormat(i);
                String label = "";
                // An absent, empty or "und" language adds no language part. Otherwise the tag's
                // display name in the app locale is used, or the raw tag when no name exists.
                if (format.language != null && !format.language.isEmpty()
                        && !format.language.equals("und")) {
                    String localized = Locale.forLanguageTag(format.language).getDisplayLanguage(I18n.locale());
                    label = localized.isEmpty() ? format.language : localized;
                }
                if (format.label != null && !format.label.isEmpty())
                    label += (label.isEmpty() ? "" : " · ") + format.label;
                // With neither a language nor a label, the entry is numbered by out.size() + 1.
                // That counts rows already emitted across all groups, so the third listed track
                // becomes number 3 even when it is first in its own group.
                if (label.isEmpty())
                    label = (trackType == C.TRACK_TYPE_AUDIO ? "Audio " : I18n.t("Ondertiteling ")) + (out.size() + 1);
                if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount > 0)
                    label += " · " + format.channelCount + I18n.t(" kanalen");
                // The MIME type is shortened for display. "audio/mp4a-latm" becomes "mp4a-latm"
                // and then "AAC", while "audio/eac3" ends as "EAC3".
                if (trackType == C.TRACK_TYPE_AUDIO && format.sampleMimeType != null)
                    label += " · " + format.sampleMimeType
                            .replace("audio/", "")
                            .replace("mp4a-latm", "AAC")
                            .toUpperCase(Locale.ROOT);
                if (trackType == C.TRACK_TYPE_AUDIO && format.codecs != null
                        && !format.codecs.isEmpty())
                    label += " · " + format.codecs;
                if (!supported)
                    label += " · " + I18n.t("Niet ondersteund op deze audio-uitvoer");
                out.add(new Choice(group.getMediaTrackGroup(), i, label, group.isTrackSelected(i), supported));
            }
        }
        return out;
    }

    /**
     * Drops any existing override for the type and sets its disabled flag, then pins the chosen
     * track if there is one. A null choice with disabled false leaves the pick to the player's own
     * rules. An unsupported choice returns before anything changes.
     */
    static void apply(Player player, int trackType, Choice choice, boolean disabled) {
        if (choice != null && !choice.supported)
            return;
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                .buildUpon()
                .clearOverridesOfType(trackType)
                .setTrackTypeDisabled(trackType, disabled);
        if (choice != null)
            builder.setOverrideForType(new TrackSelectionOverride(choice.group, choice.index));
        player.setTrackSelectionParameters(builder.build());
    }

    static void tracks(Context context, Player player, int trackType) {
        boolean text = trackType == C.TRACK_TYPE_TEXT;
        ArrayList<Choice> choices = choices(player.getCurrentTracks(), trackType);
        ArrayList<String> labels = new ArrayList<>();
        labels.add(I18n.t(text ? "Uit" : "Automatisch"));
        for (Choice choice : choices)
            labels.add(choice.label);
        // A track at choices index i is row i + 1. If several tracks are flagged, the last one
        // wins; if none are, row 0 is checked.
        int checked = 0;
        for (int i = 0; i < choices.size(); i++)
            if (choices.get(i).selected)
                checked = i + 1;
        // With no tracks of this type there is nothing to pick, so only a message is shown and the
        // parameters stay unchanged.
        if (choices.isEmpty()) {
            new RIODialogs.Builder(context)
                    .setTitle(text ? I18n.t("Ondertiteling") : "Audio")
                    .setMessage(I18n.t(
                            text
                                    ? "Deze video biedt momenteel geen ondersteunde ondertitels aan. Probeer het opnieuw zodra het beeld speelt."
                                    : "Er zijn nog geen audiosporen gevonden. Probeer het opnieuw zodra het beeld speelt."))
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        new RIODialogs.Builder(context)
                .setTitle(I18n.t(text ? "Ondertiteling kiezen" : "Audio kiezen"))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                    Choice selected = which == 0 ? null : choices.get(which - 1);
                    dialog.dismiss();
                    // Unsupported audio tracks are listed, but picking one only shows its label
                    // with an explanation and changes nothing.
                    if (selected != null && !selected.supported) {
                        new RIODialogs.Builder(context)
                                .setTitle("Audio")
                                .setMessage(selected.label + "\n\n" + I18n.t(
                                        "Dit audiospoor is herkend, maar kan met de huidige audio-uitvoer niet worden afgespeeld."))
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    // Only row 0 of the subtitle menu disables the text type. Row 0 of the audio
                    // menu clears the override but keeps audio enabled.
                    apply(player, trackType, selected, text && which == 0);
                })
                .setNegativeButton(I18n.t("Annuleren"), null)
                .show();
    }

    static void aspect(Context context, PlayerView playerView, PlaybackStore store) {
        // The chosen row indexes this array, so its order must match the order of the row labels
        // below.
        final int[] values = {
                AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FILL
        };
        // If the view's current mode is none of these three, the first row is checked.
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (playerView.getResizeMode() == values[i])
                checked = i;
        }
        new RIODialogs.Builder(context)
                .setTitle(I18n.t("Beeldformaat"))
                .setSingleChoiceItems(new String[] {
                        I18n.t("Origineel — volledig beeld"),
                        I18n.t("Scherm vullen — randen bijsnijden"),
                        I18n.t("Uitrekken naar scherm")
                }, checked, (dialog, which) -> {
                    playerView.setResizeMode(values[which]);
                    store.aspect(values[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(I18n.t("Annuleren"), null)
                .show();
    }
}
