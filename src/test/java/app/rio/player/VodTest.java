/*
 * Plays films and episodes from the demo portal on a touch screen: the film grid's sorting, search
 * and resume, the player's subtitle, audio and picture menus and seek keys, an episode that ends,
 * and handing a film to VLC. Positions are judged against SystemClock.uptimeMillis(), the clock
 * that rio.screen.run moves on, so a film that plays for n ms of it should be about n ms further
 * on. The Player checked is the Media3 one that rio.playing() returns.
 */
package app.rio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;


import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Films, series, the player and VLC, on a touch screen. */
@RunWith(RobolectricTestRunner.class)
public class VodTest {
    @Test public void filmsShowPostersSortAndResumeWhereTheFilmStopped() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("Films");
            // The grid is two parents above the film's title view; its adapter items are the
            // films' JSON objects, read back after sorting.
            android.widget.GridView grid = (android.widget.GridView) rio.screen.find("Avond in Rome").getParent().getParent();
            rio.screen.await(s -> grid.getAdapter().getCount() == 3, "three films");
            rio.screen.await(s -> new File(rio.controller.get().getCacheDir(), "posters").list() != null
                    && new File(rio.controller.get().getCacheDir(), "posters").list().length > 0, "posters cached");
            rio.screen.click("⋮");
            rio.screen.click("Titel A–Z");
            // With three films, items 0 and 2 are the first and last of the A–Z order.
            assertEquals("Avond in Rome", ((org.json.JSONObject) grid.getAdapter().getItem(0)).optString("name"));
            assertEquals("Zee van Licht", ((org.json.JSONObject) grid.getAdapter().getItem(2)).optString("name"));
            rio.screen.type("zee");
            String shown;
            rio.screen.click("Zee van Licht");
            rio.screen.await("vuurtorenwachter");
            rio.screen.click("▶  Film afspelen");
            rio.playing();
            rio.screen.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            rio.screen.key(KeyEvent.KEYCODE_BACK);
            // One back key may not yet bring up the stop question, so a second is sent only when
            // the question is missing.
            if (!rio.screen.text().contains("Stoppen met kijken?")) rio.screen.key(KeyEvent.KEYCODE_BACK);
            rio.screen.await("Stoppen met kijken?");
            rio.screen.click("Ja, stoppen");
            // Only the start of the label is matched, so the exact resumed second does not matter.
            shown = rio.screen.await("▶  Verder kijken vanaf 0:00:");
            assertTrue(shown, shown.contains("Opnieuw beginnen"));
        }
    }

    @Test public void playerMenusSwitchAudioSubtitlesAndPictureAndKeysSeek() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("Films");
            rio.screen.click("Zee van Licht");
            rio.screen.click("▶  Film afspelen");
            Player player = rio.playing();
            long clock = SystemClock.uptimeMillis();
            rio.screen.run(1_000);
            // After a 1 000 ms run, the position must equal the clock time since rio.playing()
            // returned, within 500 ms, which shows the film began at 0.
            assertEquals("the film starts at 0", SystemClock.uptimeMillis() - clock, player.getCurrentPosition(), 500);
            long before = player.getCurrentPosition();
            clock = SystemClock.uptimeMillis();
            rio.screen.run(10_000);
            assertPlayedAlong(player, before, clock);
            before = player.getCurrentPosition();
            rio.screen.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            // The key alone moves playback at least 10 s on, with no clock run in between.
            assertTrue(player.getCurrentPosition() >= before + 10_000);
            rio.screen.click("CC Ondertitels");
            rio.screen.await("Nederlands");
            rio.screen.click("Uit");
            // Subtitles off shows up as the text track type being disabled in the track selection
            // parameters.
            rio.screen.await(s -> player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT), "subtitles off");
            rio.screen.click("CC Ondertitels");
            rio.screen.click("Nederlands");
            rio.screen.await(s -> PlaybackMenus.choices(player.getCurrentTracks(), C.TRACK_TYPE_TEXT).stream()
                    .anyMatch(choice -> choice.selected), "Dutch subtitles on");
            rio.screen.click("Beeldformaat");
            rio.screen.click("Uitrekken naar scherm");
            // The fill mode is stored, so a new PlaybackStore reads it back.
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, new PlaybackStore(rio.controller.get()).aspect());
            rio.screen.click("Audio");
            String shown = rio.screen.await("Audio kiezen");
            assertTrue(shown, shown.contains("Engels") && shown.contains("Italiaans"));
            before = player.getCurrentPosition();
            clock = SystemClock.uptimeMillis();
            rio.screen.click("Italiaans");
            rio.screen.await(s -> PlaybackMenus.choices(player.getCurrentTracks(), C.TRACK_TYPE_AUDIO).stream()
                    .anyMatch(choice -> choice.selected && choice.label.startsWith("Italiaans")), "Italian audio selected");
            rio.screen.run(5_000);
            // Changing the audio language must neither reset nor stall playback: after 5 s the
            // film is about 5 s further on.
            assertPlayedAlong(player, before, clock);
        }
    }

    /** The film went on from where it was at the pace of the app's clock, a second either way. */
    private static void assertPlayedAlong(Player player, long position, long clock) {
        // Example: from 30 000 with 5 000 ms passed on the clock, 35 000 is expected, and anything
        // from 34 000 to 36 000 passes.
        assertEquals(position + SystemClock.uptimeMillis() - clock, player.getCurrentPosition(), 1_000);
    }

    @Test public void episodeThatEndsIsMarkedWatchedAndTheNextIsRemembered() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("Series");
            rio.screen.click("De Haven");
            String shown = rio.screen.await("De aankomst");
            assertTrue(shown, shown.contains("Seizoen 1") && shown.contains("Seizoen 2"));
            rio.screen.click("De aankomst");
            // 10 s of app time is more than the 8 s episode, so it plays to its end and gets its
            // check mark.
            rio.screen.run(10_000);
            shown = rio.screen.await("De aankomst  ✓");
            Map<String, ?> memory = rio.controller.get().getSharedPreferences("rio_browse", Context.MODE_PRIVATE).getAll();
            // The next episode is remembered in the rio_browse preferences: some key ending in
            // .episode.301 holds "3012".
            assertTrue(memory.toString(), memory.entrySet().stream()
                    .anyMatch(e -> e.getKey().endsWith(".episode.301") && "3012".equals(e.getValue())));
            rio.screen.click("Seizoen 2");
            rio.screen.await("Terugkeer");
        }
    }

    @Test public void vlcGetsTheStreamAndItsPositionIsSavedOrItIsOffered() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("Instellingen");
            rio.screen.click("Standaardspeler: RIO-speler (Hardware/Software)");
            rio.screen.click("VLC");
            rio.screen.await("Standaardspeler: VLC");
            rio.screen.click("‹  Welkom");
            rio.screen.click("Films");
            rio.screen.click("Zee van Licht");
            rio.screen.click("▶  Film afspelen");
            // VLC is chosen but not installed, so playing offers to install it; cancelling comes
            // back to the film.
            rio.screen.await("VLC installeren");
            rio.screen.click("Annuleren");
            PackageInfo vlc = new PackageInfo();
            vlc.packageName = "org.videolan.vlc";
            shadowOf(rio.controller.get().getPackageManager()).installPackage(vlc);
            // The component comes from ExternalVlc.intent itself, so the activity registered below
            // is the one the app targets; the URL, title and position only serve to build the
            // intent.
            Intent expected = ExternalVlc.intent("http://x", "t", 0);
            shadowOf(rio.controller.get().getPackageManager()).addActivityIfNotPresent(expected.getComponent());
            shadowOf(rio.controller.get().getPackageManager()).addIntentFilterForActivity(expected.getComponent(),
                    new android.content.IntentFilter(Intent.ACTION_VIEW));
            rio.screen.click("▶  Film afspelen");
            ShadowActivity activity = shadowOf(rio.controller.get());
            ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
            // VLC must get the movie URL with the portal's user, password and stream id 201, along
            // with the title and position 0.
            assertEquals(rio.stubs.portalBase() + "/movie/demo/kijken/201.mkv", started.intent.getDataString());
            assertEquals("Zee van Licht", started.intent.getStringExtra("title"));
            assertEquals(0L, started.intent.getLongExtra("position", -1));
            // A result with extra_position 7 000 ms must be saved, so the film offers to resume at
            // 0:00:07.
            activity.receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra("extra_position", 7_000L).putExtra("extra_duration", 20_000L));
            rio.screen.await("Verder kijken vanaf 0:00:07");
        }
    }
}
