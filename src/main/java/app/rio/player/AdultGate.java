/*
 * Classifies channel JSON as adult and, for adult channels, shows a dialog that opens them only
 * after OK is held at least three seconds and then released. enter either runs the open action at
 * once or builds the dialog, whose key, touch and focus listeners share one Hold and a repeating
 * countdown tick. A successful release sets unlocked, so later adult channels open directly until
 * lock runs or a non-adult channel is entered.
 */
package app.rio.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class AdultGate {
    // Tracks when OK was pressed; a release counts only after a 3 second hold.
    static final class Hold {
        /**
         * -1 means no hold. start keeps the first press time, so repeated down events never
         * restart the count. Example: start at 1000 and release at 3999 gives 2999 and fails,
         * while a release at 4000 succeeds.
         */
        long since = -1;
        void start(long now) { if (since < 0) since = now; }
        void cancel() { since = -1; }
        boolean release(long now) {
            boolean ok = since >= 0 && now - since >= 3000;
            cancel();
            return ok;
        }
    }
    /**
     * A category id in this set makes channel treat its channels as protected even when marked
     * finds nothing.
     */
    final Set<String> categories = new HashSet<>();
    private AlertDialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each term matches only as a whole word, with the string edge or a character outside a-z and
     * 0-9 on both sides, so "18 +" matches but "xxxl" does not.
     */
    private static final Pattern NAMES = Pattern.compile("(^|[^a-z0-9])(adult[a-z]*|xxx|18\\s*\\+|\\+\\s*18|porn[a-z]*|eroti[a-z]*|volwassen[a-z]*)([^a-z0-9]|$)");
    boolean unlocked;

    static boolean marked(JSONObject c) {
        // Category name and channel name are joined and lowercased, so a term in either field
        // counts; is_adult equal to "1" or any case of "true" also marks the channel.
        return c != null && (NAMES.matcher((c.optString("category_name") + " " + c.optString("name")).toLowerCase(Locale.ROOT)).find()
                || "1".equals(c.optString("is_adult")) || "true".equalsIgnoreCase(c.optString("is_adult")));
    }
    boolean channel(JSONObject c) { return marked(c) || categories.contains(c.optString("category_id")); }
    void lock() { unlocked = false; if (dialog != null) dialog.dismiss(); }

    void enter(Context context, boolean adult, Runnable open) {
        // Entering a non-adult channel relocks the gate, so the next adult channel asks again.
        if (!adult) { unlocked = false; open.run(); return; }
        if (unlocked) { open.run(); return; }
        // A dialog is already showing, so a second request is ignored rather than stacking
        // dialogs.
        if (dialog != null) return;
        Hold hold = new Hold();
        dialog = new RIODialogs.Builder(context).setTitle(I18n.t("Beschermde categorie"))
                .setMessage(I18n.t("Houd OK 3 seconden ingedrukt en laat los om binnen te gaan."))
                .setPositiveButton("OK", null).setNegativeButton(I18n.t("Annuleren"), null).create();
        // Held in an array so the tick can repost itself and the dismiss listener can remove it,
        // even before onShow has assigned it.
        Runnable[] tick = new Runnable[1];
        dialog.setOnDismissListener(d -> {
            hold.cancel();
            if (tick[0] != null) handler.removeCallbacks(tick[0]);
            if (dialog == d) dialog = null;
        });
        dialog.setOnShowListener(dlg -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The empty listener replaces the button's default click, which would dismiss the
            // dialog without checking the hold.
            ok.setOnClickListener(v -> {});
            ok.requestFocus();
            tick[0] = () -> {
                if (hold.since < 0) return;
                long held = SystemClock.uptimeMillis() - hold.since;
                // Label example: held 0 shows 3, held 1000 shows 2, held 2999 shows 1, and from
                // 3000 on the release prompt shows; it repaints every 100 ms.
                ok.setText(3000 - held <= 0 ? I18n.t("Laat los om binnen te gaan") : "OK · " + ((3999 - held) / 1000));
                handler.postDelayed(tick[0], 100);
            };
            // Pending ticks are removed before the immediate run so only one 100 ms chain repaints
            // the label.
            Runnable press = () -> { hold.start(SystemClock.uptimeMillis()); handler.removeCallbacks(tick[0]); tick[0].run(); };
            Runnable release = () -> {
                boolean ready = hold.release(SystemClock.uptimeMillis());
                handler.removeCallbacks(tick[0]);
                ok.setText("OK");
                if (ready) { dialog.dismiss(); unlocked = true; open.run(); }
            };
            ok.setOnFocusChangeListener((v, focused) -> { if (!focused) { hold.cancel(); handler.removeCallbacks(tick[0]); ok.setText("OK"); } });
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && ok.hasFocus()) {
                    // Only the first down event starts a hold; auto-repeats are ignored. A
                    // canceled up event clears the hold first, so release reports failure.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) press.run();
                    else if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (event.isCanceled()) hold.cancel();
                        release.run();
                    }
                    return true;
                }
                // Any other key, or a confirm key while OK lacks focus, aborts the hold and is
                // left to the dialog's normal handling.
                hold.cancel();
                return false;
            });
            ok.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: press.run(); break;
                    case MotionEvent.ACTION_UP: release.run(); break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                            hold.cancel();
                            handler.removeCallbacks(tick[0]);
                            ok.setText("OK");
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        hold.cancel();
                        handler.removeCallbacks(tick[0]);
                        ok.setText("OK");
                        break;
                }
                // Consuming every touch event keeps the button's own click handling from ever
                // running.
                return true;
            });
        });
        dialog.show();
    }
}
