/*
 * The start: runs the real MainActivity in Robolectric (its host here, as an Android TV) against
 * the stand-ins on a TV's landscape 960x540 dp screen, with the device's wall clock set to the
 * time of day, keeping its main looper and clock in step with real time, and prints the screen's
 * texts. Each line of standard input is one act of the remote or touch screen: a visible
 * text to click, "long TEXT", "type TEXT", a key name (DPAD_UP, DPAD_CENTER, BACK, CHANNEL_UP,
 * ...), "hold KEY SECONDS", "wait SECONDS" or "shot FILE.png". The screen is printed after each
 * line; the stand-ins stop at the end of input, or when RIO closes itself (the activity is then
 * paused, stopped and destroyed, as a device does). Not part of the test run (./start runs it).
 */
package app.rio.stubs;

import android.os.SystemClock;
import android.view.KeyEvent;

import app.rio.player.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    private static final String END = "\u0000end";
    private static final java.util.List<String> KEYS = java.util.Arrays.asList("DPAD_UP", "DPAD_DOWN", "DPAD_LEFT",
            "DPAD_RIGHT", "DPAD_CENTER", "ENTER", "BACK", "CHANNEL_UP", "CHANNEL_DOWN");

    @Test public void run() throws Exception {
        Path data = Stubs.copyData(Paths.get("target", "stubs", "data").toAbsolutePath());
        try (Stubs stubs = new Stubs(data)) {
            System.out.println("# RIO server data (edit while it runs): " + data.resolve("rio.json"));
            System.out.println("# Xtream portal: " + stubs.portalBase() + " (catalog: " + data.resolve("catalog.json") + ")");
            Decoders.install();
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            Screen screen = new Screen(app.get());
            screen.patience = 2_000;
            screen.keepRealTime();
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
                lines.add(END);
            });
            reader.setDaemon(true);
            reader.start();
            live(screen, 3000, null);
            print(screen, "start");
            while (!screen.activity.isFinishing()) {
                String line = live(screen, Long.MAX_VALUE, lines);
                if (line == END) break;
                if (line == null || line.isBlank()) continue;
                try {
                    act(screen, line.trim());
                } catch (Throwable error) {
                    System.out.println("! " + error.getMessage().split("\n")[0]);
                }
                live(screen, 700, null);
                print(screen, line.trim());
            }
            if (screen.activity.isFinishing()) {
                app.pause().stop().destroy();
                System.out.println("# RIO closed");
            }
        }
    }

    /**
     * Moves the looper in step with real time for the given time, or until a line arrives or the
     * activity finishes.
     */
    private static String live(Screen screen, long millis, BlockingQueue<String> lines) throws Exception {
        long start = System.nanoTime();
        while ((System.nanoTime() - start) / 1_000_000 < millis && !screen.activity.isFinishing()) {
            String line = lines == null ? null : lines.poll(5, TimeUnit.MILLISECONDS);
            if (line != null) return line;
            if (lines == null) Thread.sleep(5);
            screen.step();
        }
        return null;
    }

    private static void act(Screen screen, String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("wait")) live(screen, (long) (Double.parseDouble(words[1]) * 1000), null);
        else if (words[0].equals("shot")) screen.shot(words[1]);
        else if (words[0].equals("long")) screen.longClick(line.substring(5));
        else if (words[0].equals("type")) screen.type(line.substring(5));
        else if (words[0].equals("hold")) screen.hold(key(words[1]), (long) (Double.parseDouble(words[2]) * 1000));
        else if (KEYS.contains(line)) screen.key(key(line));
        else screen.click(line);
    }

    private static int key(String name) { return KeyEvent.keyCodeFromString("KEYCODE_" + name); }

    private static void print(Screen screen, String after) {
        System.out.println("----- " + after);
        if (!screen.activity.isFinishing()) System.out.print(screen.text());
        System.out.flush();
    }
}
