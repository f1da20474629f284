/*
 * Stand-in media: the clips that the portals stream, made once with Debian's ffmpeg. The film (2
 * minutes) and the episodes (8 s) have two audio languages and a Dutch subtitle track; the live
 * clip is a 10 s MPEG-TS stream.
 */
package app.rio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Media {
    private Media() {}

    static synchronized void make(Path folder) throws Exception {
        Files.createDirectories(folder);
        Path film = folder.resolve("film.mkv"), episode = folder.resolve("episode.mkv"), live = folder.resolve("live.ts");
        Path subtitles = folder.resolve("film.srt");
        Files.write(subtitles, ("1\n00:00:01,000 --> 00:00:15,000\nDe zee is stil vannacht.\n\n"
                + "2\n00:00:16,000 --> 00:00:19,000\nTot morgen.\n").getBytes(StandardCharsets.UTF_8));
        if (!Files.exists(film)) clip(film, subtitles, 120);
        if (!Files.exists(episode)) clip(episode, subtitles, 8);
        if (!Files.exists(live))
            ffmpeg(live, "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10:duration=10",
                    "-f", "lavfi", "-i", "sine=frequency=550:duration=10:sample_rate=8000",
                    "-c:v", "mpeg2video", "-c:a", "mp2");
    }

    private static void clip(Path output, Path subtitles, int seconds) throws Exception {
        ffmpeg(output, "-f", "lavfi", "-i", "testsrc=size=160x90:rate=2:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds + ":sample_rate=8000",
                "-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds + ":sample_rate=8000",
                "-i", subtitles.toString(), "-map", "0", "-map", "1", "-map", "2", "-map", "3",
                "-c:v", "mpeg4", "-c:a", "pcm_s16le", "-ac", "1", "-c:s", "srt",
                "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=ita",
                "-metadata:s:s:0", "language=nld");
    }

    private static void ffmpeg(Path output, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(arguments));
        Path part = output.resolveSibling("part-" + output.getFileName());
        command.add(part.toString());
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("ffmpeg failed for " + output);
        Files.move(part, output);
    }
}
