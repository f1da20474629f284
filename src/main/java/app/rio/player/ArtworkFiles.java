/*
 * Loads poster images by URL through a disk cache under root/posters. load hashes the normalized
 * URL into a file name, returns a recent cached copy when one exists, and otherwise fetches the
 * bytes, checks that they decode as an image and stores them. Cache reads, writes and trimming are
 * serialized on the class lock, while network fetches run outside it.
 */
package app.rio.player;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class ArtworkFiles {
    static String normalize(String url) {
        // Null becomes empty; a protocol-relative URL gains https, spaces are percent-encoded, and
        // an original-size path on that image host is rewritten to the w342 size.
        url = url == null ? "" : url.trim();
        return (url.startsWith("//") ? "https:" + url : url)
                .replace(" ", "%20").replace("image.tmdb.org/t/p/original/", "image.tmdb.org/t/p/w342/");
    }

    static byte[] load(File root, String url) throws Exception {
        url = normalize(url);
        File directory = new File(root, "posters");
        StringBuilder name = new StringBuilder();
        // The file name is the SHA-256 hex of the normalized URL, so URLs that normalize alike
        // share one entry.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8")))
            name.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        File cached = new File(directory, name.toString());
        synchronized (ArtworkFiles.class) {
            // Cached entries younger than 7 days are served; an unreadable one is deleted and
            // refetched, but an interrupted read leaves it in place.
            if (cached.isFile() && System.currentTimeMillis() - cached.lastModified() < 7L * 24 * 60 * 60 * 1000)
                try (FileInputStream input = new FileInputStream(cached)) { return read(input); }
                catch (InterruptedIOException e) { throw e; }
                catch (IOException e) { cached.delete(); }
        }
        // The fetch runs outside the lock, so a slow download does not block other threads' cache
        // hits.
        byte[] output = fetch(url);
        BitmapFactory.Options bounds = bounds();
        BitmapFactory.decodeByteArray(output, 0, output.length, bounds);
        // Only the header is decoded; bytes that give no width or height are rejected before
        // anything is cached.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("image");
        synchronized (ArtworkFiles.class) {
            File temporary = null;
            boolean saved = false;
            try {
                // Writing to a temp file and renaming it keeps a partial write from appearing
                // under the cached name; the finally removes any temp left behind.
                directory.mkdirs(); temporary = File.createTempFile("poster-", ".tmp", directory);
                try (FileOutputStream stream = new FileOutputStream(temporary)) { stream.write(output); }
                temporary.renameTo(cached);
                saved = true;
            } catch (IOException ignored) {
            } finally { if (temporary != null) temporary.delete(); }
            // After a successful write, keep the cache within 64 MB and 512 files, oldest first.
            File[] files = saved ? directory.listFiles() : null;
            long bytes = 0; if (files != null) for (File item : files) bytes += item.length();
            if (files != null && (bytes > 64L * 1024 * 1024 || files.length > 512)) {
                // Example: 600 files of 50 KB stay under 64 MB but exceed 512 files, so the 88
                // oldest by modification time are deleted; a file that fails to delete is not
                // subtracted.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                int count = files.length;
                for (File item : files) { if (bytes <= 64L * 1024 * 1024 && count <= 512) break; long size = item.length(); if (item.delete()) { bytes -= size; count--; } }
            }
        }
        // The fetched bytes are returned even when saving them to the cache failed.
        return output;
    }

    private static BitmapFactory.Options bounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384]; int count;
        while ((count = input.read(buffer)) != -1) {
            // The interrupt flag is checked between chunks; load rethrows this exception instead
            // of treating it as a broken cache file.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // Caps every image, cached or fetched, at 8 MiB.
            if (output.size() + count > 8 * 1024 * 1024) throw new IOException("image size");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static byte[] fetch(String target) throws Exception {
        URL url = new URL(target);
        // Redirects are followed by hand so each hop's scheme is checked; after five requests that
        // all redirect, the loop ends with the redirect limit error.
        for (int step = 0; step < 5; step++) {
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) throw new IOException("scheme");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000); connection.setReadTimeout(7000);
            connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", "RIO/0.6.39");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("redirect");
                    // Location is resolved against the current URL, so relative redirects work.
                    url = new URL(url, location); continue;
                }
                if (code != 200) throw new IOException("image HTTP");
                try (InputStream input = connection.getInputStream()) { return read(input); }
            } finally { connection.disconnect(); }
        }
        throw new IOException("redirect limit");
    }
}
