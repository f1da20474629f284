/*
 * Stand-in for the device's screen, remote and touch: reads the visible texts of every window of
 * the app (activity and dialogs), clicks or long-presses a view by its text, types into a search
 * field, sends remote keys, and keeps Robolectric's paused main looper and clock moving. The start
 * (Start.java) and the tests drive MainActivity through it.
 */
package app.rio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class Screen {
    public final Activity activity;
    /** How long await and the clicks wait for a text, in real milliseconds. */
    public long patience = 60_000;

    public Screen(Activity activity) { this.activity = activity; }

    /** System.nanoTime of the last step when the app's clock keeps in step with real time, else -1. */
    private long realTime = -1;

    /** From now on each step moves the app's clock by the real time passed since the last (the start). */
    public void keepRealTime() { realTime = System.nanoTime(); }

    /**
     * One step of the main looper: 10 ms of the app's clock (or the real time passed, see
     * keepRealTime), then 1 ms of real time for the threads.
     */
    public void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(realTime < 0 ? Duration.ofMillis(10) : Duration.ofNanos(now - realTime));
        if (realTime >= 0) realTime = now;
        try { Thread.sleep(1); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }

    /** Runs the app's clock forward by the given time. */
    public void run(long millis) {
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) step();
    }

    /** Steps until the screen shows the text, for up to patience; returns the screen. */
    public String await(String text) {
        return await(screen -> screen.contains(text), text);
    }

    public String await(Predicate<String> condition, String what) {
        long end = System.currentTimeMillis() + patience;
        String screen = text();
        while (!condition.test(screen)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not shown: " + what + "\n" + screen);
            step();
            screen = text();
        }
        return screen;
    }

    /** The windows' root views, bottom (the activity) first. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isShown()) out.add(root);
        return out;
    }

    /** The visible texts, a line each, the activity's first and then each dialog's. */
    public String text() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = view instanceof EditText ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText();
            out.append(text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The visible view with this text (exactly, or else containing it), topmost window first;
     * waits for it as await does.
     */
    public View find(String text) {
        View[] found = new View[1];
        await(screen -> (found[0] = find(windows(), text)) != null, text);
        return found[0];
    }

    private static View find(List<View> roots, String text) {
        for (boolean exact : new boolean[] {true, false})
            for (int i = roots.size() - 1; i >= 0; i--) {
                View found = find(roots.get(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    private static View find(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view that shows the text: a list or grid row, or the nearest clickable view. */
    public void click(String text) { press(find(text), false); }

    /** Long-presses the view that shows the text, as holding a row or OK does. */
    public void longClick(String text) { press(find(text), true); }

    private void press(View view, boolean hold) {
        View target = null;
        for (View child = view; target == null && child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                long id = list.getItemIdAtPosition(position);
                if (hold) list.getOnItemLongClickListener().onItemLongClick(list, child, position, id);
                else list.performItemClick(child, position, id);
                step();
                return;
            }
            if (hold ? child.isLongClickable() : child.isClickable()) target = child;
        }
        if (hold && target != null) target.performLongClick();
        else if (!hold) (target == null ? view : target).performClick();
        step();
    }

    /** Types into the first visible search field, replacing what it held. */
    public void type(String value) {
        EditText field = field(windows().get(windows().size() - 1));
        if (field == null) throw new AssertionError("no text field\n" + text());
        field.setText(value);
        step();
    }

    private static EditText field(View view) {
        if (!view.isShown()) return null;
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Presses and releases a remote key in the topmost window. */
    public void key(int code) {
        hold(code, 0);
    }

    /** Holds a remote key down for the given time of the app's clock, then releases it. */
    public void hold(int code, long millis) {
        long down = SystemClock.uptimeMillis();
        send(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        run(millis);
        send(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        step();
    }

    private void send(KeyEvent event) {
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        // A remote's key takes the window out of touch mode, as on a device, so focus can show.
        if (top.isInTouchMode()) {
            top.getViewRootImpl().touchModeChanged(false);
            step();
        }
        // As the window's input stage does: the view tree first, then focus moves with the arrows.
        if (!top.dispatchKeyEvent(event) && event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focused = top.findFocus();
            View next = direction == 0 || focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        step();
    }

    /** A picture of each window, drawn into one PNG (needs Robolectric's native graphics). */
    public void shot(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        for (View root : windows()) root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
