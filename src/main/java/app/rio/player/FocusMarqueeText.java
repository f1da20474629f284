/*
 * A single-line label that scrolls its text as a marquee while its row is selected in a focused
 * list, or while it is hovered, and otherwise cuts the text off with an ellipsis. rows hooks a
 * list so that each pre-draw pass walks the list's children recursively and turns scrolling on in
 * the selected row and off everywhere else. A label also stops itself when it detaches.
 */
package app.rio.player;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.TextView;

/** A one-line label that remains elided until its row is focused or hovered. */
final class FocusMarqueeText extends TextView {
    private boolean running;

    FocusMarqueeText(Context context) {
        super(context);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        // -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
        // Not focusable, so focus stays on the row and the label follows the row's state.
        setFocusable(false);
    }

    void scrolling(boolean enabled) {
        // Pointer hover counts as focus.
        enabled = enabled || isHovered();
        // Returns early when nothing changes, so the per-frame sync costs little for labels
        // already in the right state.
        if (enabled == running) return;
        running = enabled;
        setEllipsize(enabled ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        // TextView runs a marquee only while selected, so selection is switched together with the
        // ellipsize mode.
        super.setSelected(enabled);
        // Resets the scroll offset so the elided text starts from its beginning again.
        if (!enabled) scrollTo(0, 0);
    }

    boolean scrolling() { return running; }

    @Override protected void onDetachedFromWindow() {
        // Hover is cleared first, because otherwise scrolling(false) would still see the label as
        // hovered and keep it running.
        setHovered(false);
        scrolling(false);
        super.onDetachedFromWindow();
    }

    // One pre-draw observer per list keeps every visible label in step with the selected row;
    // it is registered while the list is attached and removed when it detaches.
    static void rows(AbsListView list) {
        ViewTreeObserver.OnPreDrawListener sync = () -> {
            // No row counts as focused unless the list holds focus inside a focused window.
            View focused = list.hasFocus() && list.hasWindowFocus() ? list.getSelectedView() : null;
            for (int index = 0; index < list.getChildCount(); index++)
                update(list.getChildAt(index), list.getChildAt(index) == focused);
            return true;
        };
        list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private ViewTreeObserver observer;

            @Override public void onViewAttachedToWindow(View ignored) {
                observer = list.getViewTreeObserver();
                observer.addOnPreDrawListener(sync);
            }

            @Override public void onViewDetachedFromWindow(View ignored) {
                // The observer saved at attach is the one removed; isAlive skips an observer that
                // can no longer be used. All labels are then stopped.
                if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(sync);
                observer = null;
                update(list, false);
            }
        });
    }

    private static void update(View view, boolean enabled) {
        if (view instanceof FocusMarqueeText) ((FocusMarqueeText) view).scrolling(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                update(group.getChildAt(index), enabled);
        }
    }
}
