/*
 * Builds a full-screen video player view that wraps a media3 PlayerView and adds a bottom toolbar
 * of four action buttons, with layout and styling that depend on whether the device looks like a
 * TV. On TV-like devices it restyles and repositions the built-in transport controls and time bar.
 * On touch devices it hides the built-in progress bar, adds its own time bar and time label
 * refreshed every 250 ms while attached, and lets presses in the left or right side zones seek.
 * D-pad seeking and back handling are package-level methods the owner calls with key events. Both
 * seek paths compute targets through seekPosition, and the toolbar's visibility follows the
 * controller's visibility.
 */
package app.rio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.Player;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

final class VodPlayerView extends FrameLayout {
    /**
     * Callbacks for the toolbar buttons, bound in the order audio, subtitles, aspect, exit; each
     * button click runs exactly one of them.
     */
    interface Actions {
        void audio();
        void subtitles();
        void aspect();
        void exit();
    }

    final PlayerView video;
    final LinearLayout toolbar;
    /**
     * Main-looper handler shared by progressTick and touchRepeat, so both run on the UI thread and
     * can be removed individually.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private DefaultTimeBar mobileProgress;
    private TextView mobileTimes;
    /**
     * True between onScrubStart and onScrubStop; while set, refreshMobileProgress returns early so
     * the periodic tick does not overwrite the position being dragged.
     */
    private boolean scrubbing;
    /**
     * Set once in the constructor; decides the styling branch, whether the progress tick runs and
     * whether touch seeking is allowed.
     */
    private boolean television;
    /**
     * touchX, touchY and touchStarted are recorded on the intercepted ACTION_DOWN and used for the
     * movement check and the hold duration.
     */
    private float touchX;
    private float touchY;
    private long touchStarted;
    /**
     * seekHoldStarted, heldSeekKey and lastSeekEvent carry D-pad repeat state between seekKey
     * calls.
     */
    private long seekHoldStarted;
    private int heldSeekKey;
    private long lastSeekEvent;
    /**
     * -1 for a left-zone touch seek, +1 for right, 0 when none is active; a non-zero value means
     * onTouchEvent owns the gesture.
     */
    private int touchDirection;
    /**
     * Set once the repeat fires, so lifting the finger after a hold does not add an extra single
     * jump.
     */
    private boolean touchHeld;

    /**
     * Reschedules itself every 250 ms; only started when not on TV and removed on detach.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            refreshMobileProgress();
            progressHandler.postDelayed(this, 250);
        }
    };

    /**
     * First runs 600 ms after the press and then every 600 ms, jumping 6 intervals (60 s) or, once
     * the hold passes 5 s, 30 intervals (300 s). It stops when touchDirection is cleared, since
     * cancelTouchSeek also removes it.
     */
    private final Runnable touchRepeat = new Runnable() {
        @Override public void run() {
            if (touchDirection == 0) {
                return;
            }
            touchHeld = true;
            touchJump(SystemClock.uptimeMillis() - touchStarted > 5_000 ? 30 : 6);
            progressHandler.postDelayed(this, 600);
        }
    };

    VodPlayerView(Context context, String title, Actions actions) {
        super(context);
        PackageManager packages = context.getPackageManager();
        // Treated as TV when the UI mode is television, leanback is present, or there is no
        // touchscreen.
        television = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        setBackgroundColor(Color.BLACK);
        // System bar, cutout and gesture insets become padding on this view; returning CONSUMED
        // keeps children from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, windowInsets) -> {
            Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.mandatorySystemGestures());
            view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Inflated without attaching so it can be added with explicit match-parent params below.
        video = (PlayerView) LayoutInflater.from(context).inflate(R.layout.velo_vod_video, this, false);
        video.setShowPreviousButton(false);
        video.setShowNextButton(false);
        video.setShowRewindButton(false);
        video.setShowFastForwardButton(false);
        video.setControllerAnimationEnabled(false);
        video.setUseController(true);
        // Touch seeking and scrubbing set this to 0 to keep the controller up, and restore 5 000
        // ms when they end.
        video.setControllerShowTimeoutMs(5_000);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setPadding(dp(12), dp(6), dp(12), dp(8));
        toolbar.setBackgroundColor(television ? Color.TRANSPARENT : 0xDD091320);
        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setTextColor(Color.WHITE);
        heading.setTextSize(17);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        // Stays null on TV; on touch devices it also holds the time label added in
        // installMobileProgressBar.
        LinearLayout headingRow = null;
        if (television) {
            toolbar.addView(heading, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(28)));
        } else {
            headingRow = new LinearLayout(context);
            headingRow.setGravity(Gravity.CENTER_VERTICAL);
            headingRow.addView(heading, new LinearLayout.LayoutParams(0, dp(28), 1));
            toolbar.addView(headingRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(28)));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        scroller.addView(buttons);
        toolbar.addView(scroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(46)));
        // labels and action are matched by index, so reordering one requires reordering the other.
        String[] labels = {"Audio", I18n.t("CC Ondertitels"), I18n.t("Beeldformaat"), I18n.t("Stoppen")};
        Runnable[] action = {actions::audio, actions::subtitles, actions::aspect, actions::exit};
        for (int index = 0; index < labels.length; index++) {
            Button button = new Button(context);
            button.setText(labels[index]);
            button.setAllCaps(false);
            button.setTextSize(13);
            button.setTextColor(Color.WHITE);
            button.setPadding(dp(12), 0, dp(12), 0);
            StateListDrawable background = new StateListDrawable();
            // StateListDrawable uses the first matching state, so the empty state set must come
            // last as the fallback.
            background.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0xFF167AA4));
            background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFF167AA4));
            background.addState(new int[0], new ColorDrawable(0xFF213448));
            Drawable buttonBackground = television ? tvButton() : background;
            button.setBackground(buttonBackground);
            if (television) {
                button.setTextColor(tvColors());
                button.setTextSize(15);
            }
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(42));
            buttonParams.setMargins(0, 0, dp(8), 0);
            buttons.addView(button, buttonParams);
            // Copied into a per-iteration local so each listener captures its own action.
            Runnable selected = action[index];
            button.setOnClickListener(ignored -> selected.run());
        }
        // The fixed 88 dp TV height matches the bottom margin given to the center controls and the
        // bottom bar height below.
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, television ? dp(88) : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Runs after the heading row and buttons exist, because it inserts the custom time bar at
        // index 0 of the toolbar and the time label into headingRow.
        if (!television) installMobileProgressBar(headingRow);
        // Passes the controller's visibility value straight to the toolbar, so both show and hide
        // together.
        video.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> toolbar.setVisibility(visibility));

        if (television) {
            // Each built-in control lookup is null-checked, so a layout lacking an ID just skips
            // that styling step.
            View controls = video.findViewById(androidx.media3.ui.R.id.exo_center_controls);
            if (controls != null) {
                styleTransport(controls);
                LayoutParams controlParams = (LayoutParams) controls.getLayoutParams();
                controlParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                // Lifts the center controls above the 88 dp toolbar; the cast assumes the controls
                // sit inside a FrameLayout.
                controlParams.bottomMargin = dp(88);
                controls.setLayoutParams(controlParams);
            }
            View bottom = video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (bottom != null) {
                bottom.getLayoutParams().height = dp(88);
                bottom.requestLayout();
            }
            View time = video.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (time != null) {
                LayoutParams progressParams = (LayoutParams) time.getLayoutParams();
                // Places the time bar at 176 dp, above both the toolbar and the lifted center
                // controls.
                progressParams.bottomMargin = dp(176);
                time.setLayoutParams(progressParams);
            }
            View transparentBottom = video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (transparentBottom != null) transparentBottom.setBackgroundColor(Color.TRANSPARENT);
            View transparentControls = video.findViewById(androidx.media3.ui.R.id.exo_controls_background);
            if (transparentControls != null) transparentControls.setBackgroundColor(Color.TRANSPARENT);
            View trackView = video.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (trackView instanceof DefaultTimeBar) {
                DefaultTimeBar bar = (DefaultTimeBar) trackView;
                bar.setPlayedColor(Color.WHITE);
                bar.setScrubberColor(Color.WHITE);
                bar.setBufferedColor(0x99FFFFFF);
                bar.setUnplayedColor(0x44FFFFFF);
            }
        }
        if (television) {
            whiteLabels(toolbar);
            whiteLabels(video);
        }
        // Shows the controller at start, which through the visibility listener also shows the
        // toolbar.
        video.showController();
    }

    /**
     * Hides the built-in progress bar and collapses the bottom bar to zero height, so the only
     * seek bar is the one inflated into the toolbar.
     */
    private void installMobileProgressBar(LinearLayout heading) {
        View built = video.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (built != null) built.setVisibility(GONE);
        View bottom = video.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
        if (bottom != null) {
            bottom.getLayoutParams().height = 0;
            bottom.setVisibility(GONE);
        }
        mobileProgress = (DefaultTimeBar) LayoutInflater.from(getContext()).inflate(R.layout.velo_mobile_seek, toolbar, false);
        toolbar.addView(mobileProgress, 0);
        mobileProgress.setContentDescription(I18n.t("Vooruit of terug spoelen"));
        mobileTimes = new TextView(getContext());
        mobileTimes.setTextColor(Color.WHITE);
        mobileTimes.setTextSize(12);
        mobileTimes.setPadding(dp(8), 0, 0, 0);
        mobileTimes.setSingleLine(true);
        heading.addView(mobileTimes, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mobileProgress.addListener(new TimeBar.OnScrubListener() {
            @Override public void onScrubStart(TimeBar bar, long position) {
                scrubbing = true;
                // A timeout of 0 keeps the controller from hiding while the user drags.
                video.setControllerShowTimeoutMs(0);
                video.showController();
                showMobileTime(position);
            }

            @Override public void onScrubMove(TimeBar bar, long position) {
                showMobileTime(position);
            }

            @Override public void onScrubStop(TimeBar bar, long position, boolean cancelled) {
                Player player = video.getPlayer();
                // Seeks only for a completed scrub on a seekable item; a cancelled scrub just
                // resets state.
                if (!cancelled && player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                        && player.isCurrentMediaItemSeekable()) player.seekTo(position);
                scrubbing = false;
                video.setControllerShowTimeoutMs(5_000);
                video.showController();
                // Called after clearing scrubbing, otherwise it would return early and leave the
                // bar at the dragged position.
                refreshMobileProgress();
            }
        });
        refreshMobileProgress();
    }

    private void showMobileTime(long position) {
        Player player = video.getPlayer();
        // An unknown duration is reported as a negative value, so Math.max shows it as 0 instead
        // of a negative time.
        long duration = player == null ? 0 : player.getDuration();
        mobileTimes.setText(PlaybackStore.time(Math.max(0, position)) + " / " + PlaybackStore.time(Math.max(0, duration)));
    }

    private void refreshMobileProgress() {
        if (mobileProgress == null || scrubbing) return;
        Player player = video.getPlayer();
        long duration = player == null ? 0 : player.getDuration();
        // The bar is enabled only with a player, a positive duration, a seekable item and the seek
        // command available.
        boolean seekable = player != null && duration > 0 && player.isCurrentMediaItemSeekable()
                && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM);
        mobileProgress.setEnabled(seekable);
        mobileProgress.setDuration(Math.max(0, duration));
        mobileProgress.setPosition(player == null ? 0 : player.getCurrentPosition());
        mobileProgress.setBufferedPosition(player == null ? 0 : player.getBufferedPosition());
        showMobileTime(player == null ? 0 : player.getCurrentPosition());
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for insets again on attach so the padding listener runs for the current window.
        ViewCompat.requestApplyInsets(this);
        if (!television) {
            // Removing first keeps repeated attaches from running two ticks at once.
            progressHandler.removeCallbacks(progressTick);
            progressHandler.post(progressTick);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Clears any touch seek and its repeat before the handler callbacks could outlive the
        // view.
        cancelTouchSeek();
        progressHandler.removeCallbacks(progressTick);
        super.onDetachedFromWindow();
    }

    private boolean touchSeekAllowed() {
        Player player = video.getPlayer();
        // Never allowed on TV, so the touch handlers ignore presses there.
        return !television && player != null && player.isCurrentMediaItemSeekable() && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1 && touchSeekAllowed()) {
            float x = event.getX();
            float y = event.getY();
            // The lower limit is the toolbar top when visible, otherwise 150 dp above the bottom
            // padding.
            int bottom = toolbar.getVisibility() == VISIBLE ? toolbar.getTop() : getHeight() - getPaddingBottom() - dp(150);
            // Only touches in the left or right side zones above the toolbar start a touch seek.
            if (y > getPaddingTop() + dp(24) && y < bottom
                    && (x < getWidth() * 0.28F || x > getWidth() * 0.72F)
                    && x > getPaddingLeft() && x < getWidth() - getPaddingRight()) {
                // For a width of 1000 px the zones are x < 280 and x > 720, so a press at x = 100
                // gives direction -1 and one at x = 900 gives +1.
                touchDirection = x < getWidth() / 2F ? -1 : 1;
                touchX = x; touchY = y;
                touchStarted = event.getEventTime();
                touchHeld = false;
                // Returning true intercepts the gesture: later events go to onTouchEvent and the
                // children get a cancel.
                progressHandler.postDelayed(touchRepeat, 600);
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (touchDirection == 0) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        // Ends the seek on cancel, a second finger, or movement beyond 32 dp in either axis from
        // the press point.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE
                        && (Math.abs(event.getX() - touchX) > dp(32) || Math.abs(event.getY() - touchY) > dp(32))) {
            cancelTouchSeek();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A quick tap makes a single 10 s jump and reports a click for accessibility; a held
            // press has already jumped via touchRepeat.
            if (!touchHeld) {
                touchJump(1);
                performClick();
            }
            cancelTouchSeek();
        }
        // Every event of an owned gesture is consumed, including those after it was cancelled.
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) cancelTouchSeek();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A size change moves the zone edges, so any running touch seek is dropped.
        cancelTouchSeek();
    }

    private void cancelTouchSeek() {
        // The controller timeout is restored only when a touch seek was actually running.
        boolean active = touchDirection != 0;
        touchDirection = 0;
        progressHandler.removeCallbacks(touchRepeat);
        if (active) {
            video.setControllerShowTimeoutMs(5_000);
            video.showController();
        }
    }

    private void touchJump(int intervals) {
        // Rechecked on each jump because the player or its seekability can change during a hold.
        if (!touchSeekAllowed()) {
            cancelTouchSeek();
            return;
        }
        Player player = video.getPlayer();
        player.seekTo(seekPosition(player.getCurrentPosition(), player.getDuration(), touchDirection * intervals));
        video.setControllerShowTimeoutMs(0);
        video.showController();
        // Forces the toolbar visible so the custom time bar shows the new position.
        toolbar.setVisibility(VISIBLE);
        refreshMobileProgress();
    }

    boolean seekKey(KeyEvent event) {
        return seekKey(event, video.getPlayer());
    }

    /**
     * Returns true when the key is consumed as a seek, false to let normal handling proceed.
     */
    boolean seekKey(KeyEvent event, Player player) {
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Left/right keys navigate normally while focus is inside the toolbar.
        for (View view = findFocus(); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view == toolbar) return false;
        }
        // Checked after the focus walk so toolbar navigation still works without a player.
        if (player == null) return false;

        // Release of either arrow key clears heldSeekKey and is consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            heldSeekKey = KeyEvent.KEYCODE_UNKNOWN;
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // A first press, or switching arrow key mid-repeat, restarts the hold timer.
        if (event.getRepeatCount() == 0 || heldSeekKey != key) {
            seekHoldStarted = event.getEventTime();
            heldSeekKey = key;
        }
        // Repeats within 500 ms of the last handled seek are swallowed; with 50 ms key repeats,
        // about one seek per 500 ms goes through.
        if (event.getRepeatCount() > 0 && event.getEventTime() - lastSeekEvent < 500) return true;
        lastSeekEvent = event.getEventTime();

        if (player.isCurrentMediaItemSeekable()) {
            // The first press jumps 1 interval (10 s), repeats 6 (60 s), and repeats after 5 s of
            // holding 30 (300 s).
            int steps = event.getRepeatCount() == 0 ? 1 : event.getEventTime() - seekHoldStarted > 5_000 ? 30 : 6;
            player.seekTo(seekPosition(player.getCurrentPosition(), player.getDuration(), (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) * steps));
            video.showController();
        }
        return true;
    }

    /**
     * The 10_000L literal makes the multiply long. Example: current 5 000, intervals -1 gives 0;
     * current 95 000, duration 100 000, intervals +1 gives 105 000 clamped to 100 000; a negative
     * (unknown) duration skips the upper clamp.
     */
    static long seekPosition(long current, long duration, int intervals) {
        long target = Math.max(0, current + intervals * 10_000L);
        return duration >= 0 ? Math.min(target, duration) : target;
    }

    boolean hideControlsOnBack() {
        // Returns false when nothing is showing, so the caller can handle back itself.
        if (toolbar.getVisibility() != VISIBLE && !video.isControllerFullyVisible()) return false;
        // Moving focus out of the toolbar is needed because seekKey ignores arrow keys while focus
        // is inside it.
        toolbar.clearFocus();
        video.requestFocus();
        video.hideController();
        toolbar.setVisibility(GONE);
        return true;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Focused or pressed shows a 2 dp white rounded outline; the normal state is transparent with
     * no outline.
     */
    private Drawable tvButton() {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.TRANSPARENT);
        focused.setCornerRadius(dp(12));
        focused.setStroke(dp(2), Color.WHITE);
        drawable.addState(new int[] {android.R.attr.state_focused}, focused);
        drawable.addState(new int[] {android.R.attr.state_pressed}, focused);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        normal.setCornerRadius(dp(12));
        drawable.addState(new int[0], normal);
        return drawable;
    }

    /**
     * Every state maps to white, so focus is shown by the tvButton outline, not by text color.
     */
    private ColorStateList tvColors() {
        return new ColorStateList(
                new int[][] {{android.R.attr.state_focused}, {android.R.attr.state_pressed}, new int[0]},
                new int[] {Color.WHITE, Color.WHITE, Color.WHITE});
    }

    /**
     * Walks the view tree and restyles only ImageButtons, recursing through groups.
     */
    private void styleTransport(View view) {
        if (view instanceof ImageButton) {
            view.setBackground(tvButton());
            ((ImageButton) view).setImageTintList(tvColors());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) styleTransport(group.getChildAt(index));
        }
    }

    /**
     * Applies white text with a dark shadow to every TextView under view, keeping labels readable
     * over video.
     */
    private void whiteLabels(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(Color.WHITE);
            text.setShadowLayer(dp(2), 0, dp(1), Color.BLACK);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) whiteLabels(group.getChildAt(index));
        }
    }
}
