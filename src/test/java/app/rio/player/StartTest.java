/*
 * Checks the way from launch to a playlist's home: the device-code screen while no server answers
 * or the code is not enabled, the playlist chooser, a refused portal login, the device's own
 * portal, Italian text, the periodic access check and quitting. Most tests build a Rio from a
 * function that edits the JSON data served to the device, then start it. rio.stubs.rio gives the
 * last device code and lets a test replace that data mid-run.
 */
package app.rio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import app.rio.stubs.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, the device link, the playlist chooser, the portals and the access check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Built without a Rio, the activity has no server to reach, so the code screen shows the
     * connection error next to the retry button.
     */
    @Test public void unreachableServerShowsTheDeviceCodeScreen() {
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        String shown = screen.await("Opnieuw proberen");
        assertTrue(shown, shown.contains("Jouw RIO-apparaat"));
        assertTrue(shown, shown.contains("Verbinding niet beschikbaar"));
    }

    @Test public void registeredDeviceShowsItsCodeUntilEnabledThenOpensItsPlaylist() throws Exception {
        // Only the first playlist is kept, so once enabled the device goes straight to it without
        // the chooser.
        try (Rio rio = new Rio(data -> data.put("playlists", new JSONArray().put(data.getJSONArray("playlists").get(0)))).start()) {
            String shown = rio.screen.await("Opnieuw proberen");
            String code = rio.stubs.rio.lastCode();
            // The code is eight digits and is shown on screen, with no connection error, since the
            // server answered.
            assertTrue(code.matches("[0-9]{8}"));
            assertTrue(shown, shown.contains(code));
            assertFalse(shown, shown.contains("Verbinding niet beschikbaar"));
            JSONObject data = rio.stubs.rio.data();
            // Enabling the code in the served data only shows after the retry below.
            rio.stubs.rio.data(data.put("enabled", new JSONArray().put(code)));
            rio.screen.click("Opnieuw proberen");
            shown = rio.screen.await("Demo portal · welkom");
            assertTrue(shown, shown.contains("Geldig t/m"));
        }
    }

    @Test public void chooserListsThePlaylistsAndOpensTheChosenOne() throws Exception {
        try (Rio rio = Rio.enabled().start()) {
            String shown = rio.screen.await("Mijn lijsten");
            assertTrue(shown, shown.contains("Demo portal") && shown.contains("Demo M3U") && shown.contains("Vernieuwen"));
            rio.screen.click("Demo portal");
            shown = rio.screen.await("Demo portal · welkom");
            for (String tile : new String[] {"TV", "Films", "Series", "Playlist", "Instellingen", "Catch-up", "Cache legen"})
                assertTrue(shown, shown.contains(tile));
            // The portal login sent player_api.php with the playlist's username and password.
            assertTrue(rio.stubs.requests.stream().anyMatch(r -> r.equals("/player_api.php?username=demo&password=kijken")));
        }
    }

    @Test public void refusedPortalLoginShowsTheAccessTextAndRetry() throws Exception {
        try (Rio rio = new Rio(data -> {
            JSONObject portal = data.getJSONArray("playlists").getJSONObject(0);
            // The playlist URL gets a wrong password while enable_all passes the device check, so
            // only the portal refuses.
            portal.put("url", portal.getString("url").replace("kijken", "fout"));
            data.put("enable_all", true).put("playlists", new JSONArray().put(portal));
        }).start()) {
            String shown = rio.screen.await("De portal weigert toegang");
            assertTrue(shown, shown.contains("Opnieuw proberen"));
        }
    }

    @Test public void withoutPlaylistsTheDeviceOpensItsOwnPortal() throws Exception {
        try (Rio rio = new Rio(data -> data.put("enable_all", true).remove("playlists")).start()) {
            String shown = rio.screen.await("RIO Demo · welkom");
            assertTrue(shown, shown.contains("Apparaatcode"));
            String code = rio.stubs.rio.lastCode();
            // The device's own portal is logged into with the device code as username.
            assertTrue(rio.stubs.requests.stream().anyMatch(r -> r.startsWith("/player_api.php?username=" + code + "&password=")));
        }
    }

    @Test public void italianLinkShowsHomeInItalian() throws Exception {
        try (Rio rio = new Rio(data -> data.put("enable_all", true).put("language", "it").remove("playlists")).start()) {
            String shown = rio.screen.await("RIO Demo · benvenuto");
            assertTrue(shown, shown.contains("Impostazioni"));
        }
    }

    @Test public void aFailedCheckKeepsThePortalAndDisablingReturnsToTheCodeScreen() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            JSONObject data = rio.stubs.rio.data();
            // A lone brace makes rio.json unreadable, so the access check that runs in the next 31
            // s of app time fails; the portal must stay open.
            java.nio.file.Files.write(rio.stubs.data.resolve("rio.json"), "{".getBytes());
            rio.screen.run(31_000);
            assertTrue(rio.screen.text(), rio.screen.text().contains("Demo portal · welkom"));
            // The data is readable again but has enable_all false, so the following check sends
            // the device back to the code screen.
            rio.stubs.rio.data(data.put("enable_all", false));
            rio.screen.run(31_000);
            rio.screen.await("Jouw RIO-apparaat");
        }
    }

    @Test public void backOnHomeAsksToQuit() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.key(KeyEvent.KEYCODE_BACK);
            rio.screen.await("RIO afsluiten?");
            rio.screen.click("Ja, afsluiten");
            // Confirming the dialog finishes the activity.
            assertTrue(rio.controller.get().isFinishing());
        }
    }
}
