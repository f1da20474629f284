/*
 * Checks a fixed update manifest over HTTPS, downloads the announced APK, verifies it and hands it
 * to the system installer. check fetches and parses the manifest on one background thread, then
 * offers the download on the UI thread; download streams the file while hashing it, verifies the
 * package and renames it into place before install. On API 26 and later install may first send the
 * user to a settings screen, whose outcome comes back through result. pending carries the release
 * between these steps, busy allows one check or download at a time, and close stops the worker and
 * silences later UI callbacks.
 */
package app.rio.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {
    static final String MANIFEST = "https://rio-beheer.example/updates/rio-latest.json";
    /**
     * Upper bound of 200 MiB for both the manifest's sizeBytes and the bytes actually downloaded.
     */
    static final long MAX_APK = 200L * 1024 * 1024;
    /**
     * Request code for the settings screen; result only handles results that carry it.
     */
    static final int PERMISSION_REQUEST = 784;
    private final Activity activity;
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private Release pending;
    private ProgressDialog progress;
    /**
     * busy is set by check and download and cleared by done; closed is set by close and makes
     * runOnUiThread drop queued actions.
     */
    private boolean busy, closed;

    static final class Release {
        final int code; final String name, url, sha; final long size;
        /**
         * getInt, getString and getLong throw when a field is missing or has the wrong type, so a
         * partial manifest fails the whole check. The hash is lowercased before the 64 hex digit
         * test, so uppercase input still compares equal to hex output later.
         */
        Release(JSONObject item) throws Exception {
            code = item.getInt("versionCode"); name = item.getString("versionName");
            url = item.getString("apkUrl"); sha = item.getString("sha256").toLowerCase(Locale.ROOT);
            size = item.getLong("sizeBytes");
            if (code < 1 || name.length() > 40 || !sha.matches("[0-9a-f]{64}") || size < 1 || size > MAX_APK || !trustedUrl(url))
                throw new IOException("Invalid release");
        }
    }

    AppUpdater(Activity activity) { this.activity = activity; }
    // Only plain HTTPS APK paths under /updates/ on the update host are accepted.
    static boolean trustedUrl(String value) {
        // A URI without a host makes getHost return null and equals throw, which lands in the
        // catch and gives false; an explicit port, even 443, is rejected.
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getHost().equals(new URI("https://rio-beheer.example").getHost())
                    && uri.getPort() == -1 && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && uri.getRawQuery() == null && uri.getPath().matches("/updates/[A-Za-z0-9._-]+\\.apk");
        } catch (Exception e) { return false; }
    }
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so each byte gives exactly
        // two lowercase digits and a SHA-256 digest gives 64 characters, the manifest's format.
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
    static boolean signaturesMatch(Signature[] installed, Signature[] candidate) {
        // Compares as sets, so order and duplicates don't matter, but every signature must appear
        // on both sides; an empty installed list never matches.
        return installed != null && candidate != null && installed.length > 0
                && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(candidate)));
    }

    private String translate(String value) { return I18n.t(value); }
    private void runOnUiThread(Runnable action) {
        // Drops the action once close has run or the activity is finishing or destroyed, so late
        // background results never show dialogs on a dead window.
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); });
    }
    private void message(String value) {
        new RIODialogs.Builder(activity).setTitle(translate("App bijwerken"))
                .setMessage(translate(value)).setPositiveButton("OK", null).show();
    }
    private void showProgress(String text) {
        progress = new RIODialogs.Progress(activity);
        progress.setMessage(translate(text));
        progress.setCancelable(false);
        progress.show();
    }
    /**
     * Every exit path of check and download calls this; without it busy stays set and later
     * attempts are ignored.
     */
    private void done() { busy = false; if (progress != null) { progress.dismiss(); progress = null; } }
    private static HttpURLConnection open(String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        // Redirects are not followed, so any 3xx response fails the status checks below; caching
        // is turned off for the manifest and the APK alike.
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache"); return connection;
    }

    void check() {
        if (busy) return;
        busy = true; showProgress("Zoeken naar updates…");
        work.execute(() -> {
            try {
                // A millisecond timestamp makes every request URL distinct, so a cache keyed on
                // the URL cannot answer it.
                HttpURLConnection connection = open(MANIFEST + "?t=" + System.currentTimeMillis());
                String text;
                try {
                    int code = connection.getResponseCode();
                    // A 404 means nothing has been published yet; the early return still runs the
                    // finally that disconnects.
                    if (code == 404) { runOnUiThread(() -> { done(); message("De beheerder heeft nog geen update gepubliceerd."); }); return; }
                    if (code != 200) throw new IOException();
                    try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[2048]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The manifest body is capped at 16 KiB; a larger one throws and the
                            // check reports failure.
                            if (output.size() + count > 16384) throw new IOException();
                            output.write(buffer, 0, count);
                        }
                        text = output.toString("UTF-8");
                    }
                } finally { connection.disconnect(); }
                Release release = new Release(new JSONObject(text));
                runOnUiThread(() -> {
                    done();
                    // Codes up to BuildConfig.VERSION_CODE count as already installed; the same
                    // limit is enforced again in verifyPackage.
                    if (release.code <= BuildConfig.VERSION_CODE) { message("Je hebt de nieuwste versie."); return; }
                    new RIODialogs.Builder(activity).setTitle(translate("Nieuwe versie: ") + release.name)
                            .setMessage(translate("Download en installeer de update. Je gegevens blijven bewaard. Android vraagt om bevestiging. Kies na installatie Openen om RIO te starten."))
                            .setPositiveButton(translate("Bijwerken"), (dialog, which) -> download(release))
                            .setNegativeButton(translate("Annuleren"), null).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> { done(); message("Updatecontrole niet gelukt. Controleer je internet of probeer later opnieuw."); });
            }
        });
    }

    private File apk() { return new File(new File(activity.getFilesDir(), "updates"), "rio-update.apk"); }
    private void download(Release release) {
        // pending is set before the work starts so install can find the release later; the failure
        // path clears it again.
        if (busy) return; busy = true; pending = release; showProgress("Update downloaden…");
        work.execute(() -> {
            // Bytes go to a .part file beside the final name; the final file appears only by
            // rename after every check has passed.
            File temp = new File(apk().getParentFile(), "rio-update.part");
            try {
                if (!temp.getParentFile().isDirectory() && !temp.getParentFile().mkdirs()) throw new IOException();
                HttpURLConnection connection = open(release.url);
                try {
                    if (connection.getResponseCode() != 200) throw new IOException();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0; byte[] buffer = new byte[65536]; int count;
                    try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                        while ((count = input.read(buffer)) != -1) {
                            // shutdownNow in close interrupts the worker; this check aborts the
                            // download, and the catch deletes the partial file.
                            if (Thread.currentThread().isInterrupted()) throw new IOException();
                            total += count;
                            // Stops as soon as the stream passes the announced size instead of
                            // reading to the end.
                            if (total > release.size || total > MAX_APK) throw new IOException();
                            digest.update(buffer, 0, count); output.write(buffer, 0, count);
                        }
                        // Forces the written bytes to storage before the package manager parses
                        // the file.
                        output.getFD().sync();
                    }
                    // Both the exact length and the SHA-256 hex must match the manifest, so a
                    // short or altered body throws.
                    if (total != release.size || !hex(digest.digest()).equals(release.sha)) throw new IOException();
                } finally { connection.disconnect(); }
                verifyPackage(temp, release);
                // An older file at the final name is removed first; if that fails the download
                // counts as failed.
                if (apk().exists() && !apk().delete()) throw new IOException();
                if (!temp.renameTo(apk())) throw new IOException();
                runOnUiThread(() -> { done(); install(); });
            } catch (Exception e) {
                // Any failure, including a hash or package mismatch, deletes the partial file and
                // clears pending.
                temp.delete();
                runOnUiThread(() -> { done(); pending = null; message("De update kon niet veilig worden gedownload. Probeer later opnieuw."); });
            }
        });
    }

    // The APK must be this app, the announced newer version, and signed with the installed signatures.
    private void verifyPackage(File file, Release release) throws Exception {
        PackageManager manager = activity.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        // archive is null when the file cannot be parsed as a package, which is also rejected
        // here.
        if (archive == null || !activity.getPackageName().equals(archive.packageName) || archive.versionCode != release.code
                || archive.versionCode <= BuildConfig.VERSION_CODE
                || !signaturesMatch(installed.signatures, archive.signatures))
            throw new IOException("Package mismatch");
    }
    private void install() {
        if (pending == null) return;
        // Without the install-unknown-apps permission the user is sent to its settings screen, and
        // result calls install again on return.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new RIODialogs.Builder(activity).setTitle(translate("Installatie toestaan"))
                    .setMessage(translate("Sta updates vanuit RIO eenmalig toe en ga daarna terug. Android vraagt vervolgens om de installatie te bevestigen."))
                    .setPositiveButton(translate("Instellingen"), (dialog, which) -> {
                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), PERMISSION_REQUEST);
                        } catch (ActivityNotFoundException e) { message("Dit toestel kan de installatie niet openen. Vraag de beheerder om hulp."); }
                    }).setNegativeButton(translate("Annuleren"), (dialog, which) -> pending = null).show();
            return;
        }
        try {
            // The file sat on disk since the download, so it is checked again just before
            // installing.
            verifyPackage(apk(), pending);
            // The authority is the package name plus ".updates"; the read grant and the ClipData
            // let the installer open this content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk());
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("RIO update", uri));
            // pending is cleared once the installer starts, so a repeated result cannot launch it
            // again.
            activity.startActivity(intent); pending = null;
        } catch (Exception e) { pending = null; message("Dit toestel kan de installatie niet openen. Vraag de beheerder om hulp."); }
    }
    /**
     * Returns false for other request codes, leaving them to the caller; true means this updater
     * consumed the result.
     */
    boolean result(int request, int result) {
        if (request != PERMISSION_REQUEST) return false;
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            pending = null; message("Installatie niet toegestaan. Je kunt later opnieuw bijwerken.");
        } else install();
        return true;
    }
    /**
     * Interrupts a running download and turns queued UI callbacks into no-ops; the shut-down
     * executor accepts no further checks or downloads.
     */
    void close() { closed = true; work.shutdownNow(); if (progress != null) progress.dismiss(); }
}
