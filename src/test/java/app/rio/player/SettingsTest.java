/*
 * Drives the settings screen, cache clearing, the M3U playlist and the app update through
 * Robolectric, clicking views by their text on rio.screen and checking what is shown, stored or
 * requested. Each test opens a Rio in try-with-resources, so it is closed afterwards. rio.stubs
 * records the request paths the app sent and lets a test replace the update data between checks.
 */
package app.rio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, clearing the cache, the local M3U playlist and the app update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The decoder choice must reach storage, not only the label: an AppSettings built afresh on
     * the activity has to return "software".
     */
    @Test public void softwareDecoderIsStoredAndTheNoticeShows() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            rio.screen.click("Instellingen");
            rio.screen.click("Videodecoder: Automatisch (Hardware/Software)");
            rio.screen.click("Alleen software");
            rio.screen.await("Videodecoder: Alleen software");
            assertEquals("software", new AppSettings(rio.controller.get()).decoder());
            rio.screen.click("Open-source audio");
            rio.screen.await("Apache License, Version 2.0");
        }
    }

    @Test public void clearingTheCacheKeepsFavouritesAndPositions() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            Context context = rio.controller.get();
            // A position of 5 000 ms in 20 000 ms is saved under "k" before clearing, so it can be
            // read back with a new PlaybackStore after the cache is cleared.
            new PlaybackStore(context).save("k", 5_000, 20_000);
            rio.screen.click("Films");
            File posters = new File(context.getCacheDir(), "posters");
            // list() gives null while the posters folder does not exist, hence the null check
            // before counting files.
            rio.screen.await(s -> posters.list() != null && posters.list().length > 0, "posters cached");
            // The long click is what puts this film among the favourites that the end of the test
            // looks for.
            rio.screen.longClick("Avond in Rome");
            rio.screen.click("‹");
            rio.screen.click("Cache legen");
            rio.screen.click("Legen");
            rio.screen.await("Cache geleegd.");
            // Clearing may delete the folder or only empty it; either way no poster may be left.
            assertEquals(0, posters.exists() ? posters.list().length : 0);
            assertEquals(5_000, new PlaybackStore(context).position("k"));
            rio.screen.click("OK");
            rio.screen.click("Films");
            rio.screen.click("★ Favorieten");
            rio.screen.await("★ Avond in Rome");
        }
    }

    @Test public void localM3uShowsItsChannelsFilmsSeriesAndGuide() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo M3U")) {
            rio.screen.click("TV");
            rio.screen.click("Nieuws Een");
            rio.screen.await("Live verslag");
            rio.screen.key(android.view.KeyEvent.KEYCODE_BACK);
            rio.screen.click("Films");
            rio.screen.await("Zee van Licht");
            rio.screen.click("‹");
            rio.screen.click("Series");
            rio.screen.click("De Haven");
            rio.screen.await("De Haven S01E02");
            rio.screen.key(android.view.KeyEvent.KEYCODE_BACK);
            rio.screen.key(android.view.KeyEvent.KEYCODE_BACK);
            rio.screen.click("Catch-up");
            rio.screen.click("Nieuws Een");
            rio.screen.click("Ochtendnieuws");
            // Catch-up is judged by the request alone: a timeshift path with the portal's user and
            // password, 60, a number and stream id 101.
            rio.screen.await(s -> rio.stubs.requests.stream().anyMatch(r -> r.matches("/timeshift/demo/kijken/60/[0-9]+/101\\.ts")), "archive");
        }
    }

    @Test public void updateOffersOnlyANewerReleaseAndChecksIt() throws Exception {
        try (Rio rio = Rio.enabled().open("Demo portal")) {
            AppUpdater updater = new AppUpdater(rio.controller.get());
            // The first check must only report that the app is up to date.
            updater.check();
            rio.screen.await("Je hebt de nieuwste versie.");
            rio.screen.click("OK");
            // With this sha256 in the offer, taking the update has to end in the download error
            // awaited next.
            rio.stubs.updates.data(new JSONObject().put("versionCode", 8).put("versionName", "0.3.5")
                    .put("apk", "rio-0.3.5.apk").put("sha256", "0".repeat(64)));
            updater.check();
            rio.screen.click("Bijwerken");
            rio.screen.await("De update kon niet veilig worden gedownload.");
            rio.screen.click("OK");
            // This offer carries no sha256, so the install then rests on the package check
            // prepared below.
            rio.stubs.updates.data(new JSONObject().put("versionCode", 8).put("versionName", "0.3.5").put("apk", "rio-0.3.5.apk"));
            // Robolectric reads no APK: the package check gets what a device would read from it.
            android.content.pm.PackageInfo installed = rio.controller.get().getPackageManager().getPackageInfo("app.rio.player",
                    android.content.pm.PackageManager.GET_PROVIDERS | android.content.pm.PackageManager.GET_ACTIVITIES
                    | android.content.pm.PackageManager.GET_META_DATA);
            // The installed app gets a signature, and the downloaded archive gets the same one,
            // with the package name and the offer's versionCode 8.
            installed.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0102")};
            android.content.pm.PackageInfo archive = new android.content.pm.PackageInfo();
            archive.packageName = "app.rio.player";
            archive.versionCode = 8;
            archive.signatures = installed.signatures;
            File updates = new File(rio.controller.get().getFilesDir(), "updates");
            // The archive info is set for both the .part and the .apk file, so it is found
            // whichever path is read.
            for (String name : new String[] {"rio-update.part", "rio-update.apk"})
                shadowOf(rio.controller.get().getPackageManager()).setPackageArchiveInfo(new File(updates, name).getAbsolutePath(), archive);
            shadowOf(rio.controller.get().getPackageManager()).installPackage(installed);
            shadowOf(rio.controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
            updater.check();
            rio.screen.click("Bijwerken");
            // Waits for a started activity, then takes it off the queue to check its action and
            // URI.
            rio.screen.await(s -> shadowOf(rio.controller.get()).peekNextStartedActivity() != null, "install intent");
            Intent install = shadowOf(rio.controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content://app.rio.player.updates/updates/rio-update.apk", install.getDataString());
        }
    }
}
