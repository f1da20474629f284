package app.rio.player;

import app.rio.stubs.Screen;
import app.rio.stubs.Stubs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The tests' setup: the stand-ins on fresh data, and MainActivity started as the launcher does. */
final class Rio implements AutoCloseable {
    interface Edit { void apply(JSONObject data) throws Exception; }

    final Stubs stubs;
    ActivityController<MainActivity> controller;
    Screen screen;

    /** Starts the stand-ins with rio.json edited first; the app is not started yet. */
    Rio(Edit rio) throws Exception {
        Path data = Stubs.copyData(Files.createTempDirectory("rio-data"));
        stubs = new Stubs(data);
        JSONObject value = stubs.rio.data();
        rio.apply(value);
        stubs.rio.data(value);
    }

    /** Every device enabled, with the data file's playlists. */
    static Rio enabled() throws Exception { return new Rio(data -> data.put("enable_all", true)); }

    Rio start() {
        app.rio.stubs.Decoders.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = new Screen(controller.get());
        return this;
    }

    /** Starts the app and opens the playlist of that name from the chooser. */
    Rio open(String playlist) {
        start();
        screen.await(playlist);
        screen.click(playlist);
        screen.await("Instellingen");
        return this;
    }

    /** The film or episode player, once it is READY. */
    androidx.media3.common.Player playing() {
        androidx.media3.common.Player[] player = new androidx.media3.common.Player[1];
        try {
            screen.await(shown -> {
                android.view.View content = ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
                player[0] = content instanceof VodPlayerView ? ((VodPlayerView) content).video.getPlayer() : null;
                return player[0] != null && player[0].getPlaybackState() == androidx.media3.common.Player.STATE_READY;
            }, "player ready");
        } catch (AssertionError stalled) {
            if (player[0] == null) throw stalled;
            throw new AssertionError("player state " + player[0].getPlaybackState() + ", buffered " + player[0].getBufferedPosition()
                    + " ms, loading " + player[0].isLoading() + ", error " + player[0].getPlayerError(), stalled);
        }
        return player[0];
    }

    @Override public void close() {
        if (controller != null) controller.pause().stop().destroy();
        stubs.close();
    }
}
