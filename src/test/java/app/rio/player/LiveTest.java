/*
 * Drives the app in a television configuration through remote keys and clicks. It checks live
 * channels with zapping and the remembered channel, search and favourites, the adult lock,
 * reconnection, the stop question during film playback, and catch-up. Progress is judged by the
 * screen text and by the request paths the server recorded, which count tallies. Each test opens
 * the demo portal first and closes everything through try-with-resources.
 */
package app.rio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live TV on a TV (remote only), its recovery, and catch-up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LiveTest {
    /**
     * Counts exact path matches only. The lock is held while streaming over the list because
     * requests can still be appended while it is read.
     */
    private static long count(Rio rio, String path) {
        synchronized (rio.stubs.requests) { return rio.stubs.requests.stream().filter(r -> r.equals(path)).count(); }
    }

    @Test public void channelPlaysWithItsGuideZapsInFullscreenAndIsRemembered() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("TV");
            rio.screen.await("Nieuws Een");
            rio.screen.click("Nieuws Een");
            rio.screen.await("Live verslag");
            // Playback is proven by the stream path being fetched, not by anything on screen.
            rio.screen.await(s -> count(rio, "/live/demo/kijken/101.ts") > 0, "stream 101 requested");
            // Clicking the playing channel again goes to full screen, where DPAD_DOWN zaps to the
            // next channel, 102.
            rio.screen.click("Nieuws Een");
            rio.screen.key(KeyEvent.KEYCODE_DPAD_DOWN);
            rio.screen.await(s -> count(rio, "/live/demo/kijken/102.ts") > 0, "zapped to 102");
            // Two Backs lead back to the main menu, where Instellingen shows.
            rio.screen.key(KeyEvent.KEYCODE_BACK);
            rio.screen.key(KeyEvent.KEYCODE_BACK);
            rio.screen.await("Instellingen");
            rio.screen.click("TV");
            // Reopening TV plays 102 again without a click. A count above one means a request
            // beyond the zap itself.
            rio.screen.await(s -> count(rio, "/live/demo/kijken/102.ts") > 1, "102 played again");
        }
    }

    @Test public void searchFiltersAndFavouritesAreListed() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("TV");
            rio.screen.await("Sport Twee");
            rio.screen.type("drie");
            // Waits until Sport Twee is filtered out; Sport Drie must remain.
            String shown = rio.screen.await(s -> !s.contains("Sport Twee"), "filtered");
            assertTrue(shown, shown.contains("Sport Drie"));
            rio.screen.longClick("Sport Drie");
            // The empty text clears the filter, so only the favourites choice decides what is
            // listed next.
            rio.screen.type("");
            rio.screen.click("★ Favorieten");
            shown = rio.screen.await("★ 3  Sport Drie");
            // Only the long-clicked channel is a favourite, so Nieuws Een must be absent.
            assertFalse(shown, shown.contains("Nieuws Een"));
        }
    }

    @Test public void adultCategoryOpensOnlyAfterOkIsHeldThreeSeconds() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("TV");
            rio.screen.await("Nacht");
            rio.screen.click("Adult");
            rio.screen.await("Beschermde categorie");
            // A one-second hold is too short, so the lock text must still show.
            rio.screen.hold(KeyEvent.KEYCODE_DPAD_CENTER, 1000);
            String shown = rio.screen.text();
            assertTrue(shown, shown.contains("Beschermde categorie"));
            // 3,100 ms is past the three-second hold the lock needs.
            rio.screen.hold(KeyEvent.KEYCODE_DPAD_CENTER, 3100);
            // Waits for both the lock and the normal channel list to be gone, so that what shows
            // is the adult category itself.
            shown = rio.screen.await(s -> !s.contains("Beschermde categorie") && !s.contains("Nieuws Een"), "adult category");
            assertTrue(shown, shown.contains("Nacht"));
        }
    }

    @Test public void liveStreamThatStopsIsReconnected() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("TV");
            rio.screen.await("Nieuws Een");
            rio.screen.click("Nieuws Een");
            // No key is pressed, so a second request for the same stream can only come from the
            // player reconnecting.
            rio.screen.await(s -> count(rio, "/live/demo/kijken/101.ts") > 1, "reconnected");
        }
    }

    @Test public void stoppingAFilmOnTvAsksWithTheRemoteDialog() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("Films");
            rio.screen.click("Zee van Licht");
            rio.screen.click("▶  Film afspelen");
            // Blocks until the film player is ready, so the dialog below acts on a running player.
            androidx.media3.common.Player player = rio.playing();
            rio.screen.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            rio.screen.click("Stoppen");
            rio.screen.click("Nee, verder kijken");
            // Answering no must leave playback running.
            assertTrue(player.getPlayWhenReady());
            rio.screen.click("Stoppen");
            rio.screen.click("Ja, stoppen");
            // Answering yes stops playback and returns to a page that offers to resume.
            rio.screen.await("Verder kijken vanaf");
        }
    }

    @Test public void catchupListsArchiveChannelsAndPlaysAPastProgramme() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("Catch-up");
            String shown = rio.screen.await("Nieuws Een");
            // Catch-up lists only channels with an archive, so Sport Twee is absent.
            assertFalse(shown, shown.contains("Sport Twee"));
            rio.screen.click("Nieuws Een");
            shown = rio.screen.await("Ochtendnieuws");
            // Only past programmes are offered, so the live one must not show.
            assertFalse(shown, shown.contains("Live verslag"));
            rio.screen.click("Ochtendnieuws");
            // The path holds a 60-minute span, a start date and time, and stream 101.
            rio.screen.await(s -> rio.stubs.requests.stream().anyMatch(r -> r.matches("/timeshift/demo/kijken/60/[0-9-]+:[0-9-]+/101\\.ts")), "timeshift");
        }
    }
}
