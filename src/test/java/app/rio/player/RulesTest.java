/*
 * Unit checks of the app's rules, each calling the real class with fixed inputs. They cover live
 * reconnect timing, catch-up windows and URLs, the catalogue cache and reader, M3U line parsing,
 * portal URL parsing, the adult lock, external player results, release checks, stores and
 * settings, decoder choice and sealed account records. Times are passed as plain numbers so no
 * test waits; only the cache expiry advances Robolectric's clock.
 */
package app.rio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.Player;

import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric's application, for the stores and preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void liveRecoveryWaitsTheWindowThenBacksOffAndResetsAfterStablePlay() {
        LiveRecovery recovery = new LiveRecovery(0);
        // From a start at 0, nothing reconnects before 20 s. After the reconnect at 20 s the next
        // one is due 2 s later, at 22 s, and then 4 s later, at 26 s, so the gap doubles.
        assertFalse(recovery.shouldReconnect(19_000, true, Player.STATE_BUFFERING, 0));
        assertTrue(recovery.shouldReconnect(20_000, true, Player.STATE_ENDED, 0));
        assertFalse(recovery.shouldReconnect(21_000, true, Player.STATE_ENDED, 0));
        assertTrue(recovery.shouldReconnect(22_000, true, Player.STATE_ENDED, 0));
        assertFalse(recovery.shouldReconnect(25_000, true, Player.STATE_ENDED, 0));
        assertTrue(recovery.shouldReconnect(26_000, true, Player.STATE_ENDED, 0));
        // With playWhenReady false there is no reconnect, however late.
        assertFalse(recovery.shouldReconnect(100_000, false, Player.STATE_BUFFERING, 0));
        LiveRecovery failing = new LiveRecovery(0);
        failing.failed(1_000);
        // After a failure reported at 1 s, 3 s already reconnects from IDLE, well inside the 20 s
        // window.
        assertTrue(failing.shouldReconnect(3_000, true, Player.STATE_IDLE, 0));
    }

    @Test public void catchupNeedsAnArchiveAndBuildsRoundedTimeshiftUrls() throws Exception {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        JSONObject channel = new JSONObject().put("stream_id", "7").put("tv_archive", 1).put("tv_archive_duration", 2);
        JSONObject programme = new JSONObject().put("start", "2024-01-02 20:30:00").put("end", "2024-01-02 21:30:01");
        // One minute past the programme time that Catchup.time returns for the flag true.
        long now = Catchup.time(programme, true, utc) + 60;
        assertTrue(Catchup.supported(channel));
        // Without a stream_id a channel is not supported, even with tv_archive set.
        assertFalse(Catchup.supported(new JSONObject().put("tv_archive", 1)));
        assertTrue(Catchup.available(channel, programme, now, utc));
        // Three days later is beyond the channel's two-day archive.
        assertFalse(Catchup.available(channel, programme, now + 3 * 86_400L, utc));
        // The programme is copied first so the original stays unchanged. has_archive 0 on the
        // programme alone makes it unavailable.
        assertFalse(Catchup.available(channel, new JSONObject(programme.toString()).put("has_archive", 0), now, utc));
        // The programme lasts one hour and one second, and the duration rounds up to 61 whole
        // minutes. The path runs base, timeshift, user, password, minutes, start, then stream id
        // with .ts.
        assertEquals("b/timeshift/u/p/61/2024-01-02:20-30/7.ts", Catchup.url("b", "u", "p", channel, programme, now, utc));
        // A current time of 0 is rejected.
        try { Catchup.url("b", "u", "p", channel, programme, 0, utc); fail(); } catch (IllegalArgumentException expected) { }
    }

    @Test public void catalogCacheEvictsTheColdestAndSkipsHugeArrays() {
        CatalogCache cache = new CatalogCache();
        for (int i = 0; i < 9; i++) cache.put("k" + i, new JSONArray().put(i));
        // After nine puts, k0, the first and never-read entry, has been evicted while k8 stays.
        assertNull(cache.get("k0"));
        assertEquals(1, cache.get("k8").length());
        JSONArray huge = new JSONArray();
        for (int i = 0; i < 60_001; i++) huge.put(i);
        // 60,001 elements is too large, so put keeps nothing.
        cache.put("huge", huge);
        assertNull(cache.get("huge"));
        // Three minutes on Robolectric's clock expire k8, so entries live for less than that.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(3));
        assertNull(cache.get("k8"));
    }

    @Test public void catalogReaderKeepsListedFieldsAndRejectsTrailingData() throws Exception {
        // Only listed fields are kept. plot is dropped, stream_id stays a string with its leading
        // zeros, and the non-object element 3 is dropped.
        JSONArray read = CatalogLoader.read(new StringReader("[{\"name\":\"A\",\"stream_id\":\"00123\",\"plot\":\"x\"},3]"));
        assertEquals(1, read.length());
        assertEquals("00123", read.getJSONObject(0).getString("stream_id"));
        assertFalse(read.getJSONObject(0).has("plot"));
        // A second top-level value after the array is an error.
        try { CatalogLoader.read(new StringReader("[] []")); fail(); } catch (java.io.IOException expected) { }
    }

    @Test public void m3uAttributesSeparatorsAndIds() {
        // Values may use double or single quotes and may contain spaces and commas.
        Map<String, String> attributes = LocalM3u.attrs("-1 tvg-id=\"a b\" group-title='Films, new'");
        assertEquals("a b", attributes.get("tvg-id"));
        assertEquals("Films, new", attributes.get("group-title"));
        String line = "-1 tvg-id=\"a\" group-title=\"x, y\",Name";
        // The separator is the comma before the name; commas inside quoted values are skipped.
        assertEquals(line.indexOf(",Name"), LocalM3u.separator(line));
        assertEquals(LocalM3u.id("http://a/1.ts"), LocalM3u.id("http://a/1.ts"));
        // Ids are stable for one URL and below 2^53, so they fit a JSON number read as a double
        // without loss.
        assertTrue(Long.parseLong(LocalM3u.id("http://a/2.ts")) < (1L << 53));
    }

    @Test public void portalConnectionNeedsGetPhpAndCredentials() throws Exception {
        PortalConnection connection = PortalConnection.from(new JSONObject().put("url", "http://h:8080/x/get.php?username=u&password=p"));
        // The base drops get.php and the query.
        assertEquals("http://h:8080/x", connection.base);
        assertEquals("u", connection.user);
        // A URL without get.php gives null, and so does one missing the password.
        assertNull(PortalConnection.from(new JSONObject().put("url", "http://h/list.m3u?username=u&password=p")));
        assertNull(PortalConnection.from(new JSONObject().put("url", "http://h/get.php?username=u")));
    }

    @Test public void adultGateMarksByNameOrFlagAndNeedsAThreeSecondHold() throws Exception {
        assertTrue(AdultGate.marked(new JSONObject().put("category_name", "XXX films")));
        assertTrue(AdultGate.marked(new JSONObject().put("name", "Kanaal").put("is_adult", "true")));
        // Only whole words mark a category: neither adult inside a longer word nor xxxl counts.
        assertFalse(AdultGate.marked(new JSONObject().put("category_name", "Badulteratie xxxl")));
        AdultGate.Hold hold = new AdultGate.Hold();
        hold.start(0);
        // Released 2,999 ms after a start at 0 is too short.
        assertFalse(hold.release(2_999));
        hold.start(0);
        // A second start while held does not restart the timer, so the release at 3,000 counts
        // from 0.
        hold.start(1_000);
        assertTrue(hold.release(3_000));
    }

    @Test public void vlcResultIsSavedClearedAtTheEndOrIgnored() {
        PlaybackStore store = new PlaybackStore(context);
        // An OK result at 5,000 of 9,000 ms saves 5,000.
        ExternalVlc.saveResult(store, "a", Activity.RESULT_OK, new Intent().putExtra("extra_position", 5_000L).putExtra("extra_duration", 9_000L));
        assertEquals(5_000, store.position("a"));
        // A position equal to the duration means finished, so the saved position is cleared.
        ExternalVlc.saveResult(store, "a", Activity.RESULT_OK, new Intent().putExtra("extra_position", 9_000L).putExtra("extra_duration", 9_000L));
        assertEquals(0, store.position("a"));
        // A cancelled result is ignored and leaves the position at 0.
        ExternalVlc.saveResult(store, "a", Activity.RESULT_CANCELED, new Intent().putExtra("extra_position", 5_000L));
        assertEquals(0, store.position("a"));
    }

    @Test public void updaterAcceptsOnlyWellFormedReleasesOnItsHost() throws Exception {
        JSONObject release = new JSONObject().put("versionCode", 8).put("versionName", "0.3.5").put("sizeBytes", 10)
                .put("sha256", "A".repeat(64)).put("apkUrl", "https://rio-beheer.example/updates/rio.apk");
        // The uppercase hash is kept in lower case.
        assertEquals("a".repeat(64), new AppUpdater.Release(release).sha);
        // Each is refused: plain http, an explicit port, another host, a query string.
        for (String url : new String[] {"http://rio-beheer.example/updates/rio.apk", "https://rio-beheer.example:8443/updates/rio.apk",
                "https://other.example/updates/rio.apk", "https://rio-beheer.example/updates/rio.apk?x=1"})
            assertFalse(url, AppUpdater.trustedUrl(url));
        // A size of 0 is rejected with an IOException.
        try { new AppUpdater.Release(new JSONObject(release.toString()).put("sizeBytes", 0)); fail(); } catch (java.io.IOException expected) { }
        android.content.pm.Signature one = new android.content.pm.Signature("0102");
        assertTrue(AppUpdater.signaturesMatch(new android.content.pm.Signature[] {one}, new android.content.pm.Signature[] {one}));
        // Two empty signature arrays do not match.
        assertFalse(AppUpdater.signaturesMatch(new android.content.pm.Signature[0], new android.content.pm.Signature[0]));
    }

    @Test public void storesKeepKeysTimesFavouritesAndSettings() throws Exception {
        // Key parts stay separate, so moving a character between parts changes the key.
        assertFalse(PlaybackStore.key("ab", "c", "", "", "").equals(PlaybackStore.key("a", "bc", "", "", "")));
        // 3,725,000 ms is 1 h, 2 min and 5 s.
        assertEquals("1:02:05", PlaybackStore.time(3_725_000));
        // Each step is 10 s. 25,000 plus one step is capped at the duration of 30,000, and minus
        // six steps is capped at 0. With an unknown duration of -1, six steps from 10,000 reach
        // 70,000.
        assertEquals(30_000, VodPlayerView.seekPosition(25_000, 30_000, 1));
        assertEquals(0, VodPlayerView.seekPosition(25_000, 30_000, -6));
        assertEquals(70_000, VodPlayerView.seekPosition(10_000, -1, 6));
        Favorites favorites = new Favorites(context, "s", "u", "p");
        JSONObject item = new JSONObject().put("stream_id", "5").put("name", "N").put("plot", "x");
        // toggle returns true when it adds, and the stored copy lacks plot. A second toggle
        // removes and returns false.
        assertTrue(favorites.toggle("live", item));
        assertFalse(favorites.list("live").getJSONObject(0).has("plot"));
        assertFalse(favorites.toggle("live", item));
        // An item without a stream_id returns false.
        assertFalse(favorites.toggle("live", new JSONObject()));
        AppSettings settings = new AppSettings(context);
        // The defaults are auto and false, and a set value persists into a new AppSettings.
        assertEquals("auto", settings.decoder());
        assertFalse(settings.vlc());
        settings.vlc(true);
        assertTrue(new AppSettings(context).vlc());
        // An unknown decoder reads back as auto, and de reads back as nl.
        settings.decoder("bogus");
        assertEquals("auto", settings.decoder());
        settings.language("de");
        assertEquals("nl", settings.language());
    }

    @Test public void videoDecoderSettingChoosesHardwareSoftwareOrHardwareFirst() throws Exception {
        // Both caches are cleared, so only the three codecs below are seen.
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        org.robolectric.shadows.ShadowMediaCodecList.reset();
        // A software and a hardware video decoder, plus a software audio decoder.
        for (String name : new String[] {"sw.mp4v", "hw.mp4v", "sw.mpeg"}) {
            android.media.MediaFormat format = new android.media.MediaFormat();
            format.setString(android.media.MediaFormat.KEY_MIME, name.endsWith("mpeg") ? "audio/mpeg" : "video/mp4v-es");
            org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                    .setName(name).setIsEncoder(false).setIsHardwareAccelerated(name.startsWith("hw")).setIsSoftwareOnly(name.startsWith("sw"))
                    .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setIsEncoder(false).setColorFormats(name.endsWith("mpeg") ? null : new int[] {0x7f420888}).build()).build());
        }
        // software keeps only sw, hardware keeps only hw, and auto keeps both, hardware first.
        assertEquals("[sw.mp4v]", names(VideoDecoders.selector("software")));
        assertEquals("[hw.mp4v]", names(VideoDecoders.selector("hardware")));
        assertEquals("[hw.mp4v, sw.mp4v]", names(VideoDecoders.selector("auto")));
        // Audio is not filtered: the hardware mode still offers the software audio decoder.
        assertEquals("sw.mpeg", VideoDecoders.selector("hardware").getDecoderInfos("audio/mpeg", false, false).get(0).name);
    }

    private static String names(androidx.media3.exoplayer.mediacodec.MediaCodecSelector selector) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (androidx.media3.exoplayer.mediacodec.MediaCodecInfo info : selector.getDecoderInfos("video/mp4v-es", false, false)) names.add(info.name);
        return names.toString();
    }

    @Test public void portalStoreRefusesARecordUnderAnotherId() throws Exception {
        // Installs the key store that PortalStore seals records with.
        app.rio.stubs.AndroidKeyStoreStub.install();
        PortalStore store = new PortalStore(context);
        store.save("101", "u", "p", "");
        assertEquals("u", store.read("101").getString("user"));
        String sealed = context.getSharedPreferences("rio_portal_accounts", Context.MODE_PRIVATE).getString("101", null);
        // The record sealed for 101 is copied under 201, and reading it fails authentication, so a
        // record opens only under the id it was saved with.
        context.getSharedPreferences("rio_portal_accounts", Context.MODE_PRIVATE).edit().putString("201", sealed).commit();
        try { store.read("201"); fail(); } catch (javax.crypto.AEADBadTagException expected) { }
    }
}
