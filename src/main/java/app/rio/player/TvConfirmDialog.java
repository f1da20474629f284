/*
 * Shows a themed dialog with a title, a message and two remote-focusable buttons. Each button
 * dismisses the dialog and then runs its own action. Cancelling, as with Back, runs the no action
 * instead, so either path ends in one of the two actions.
 */
package app.rio.player;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A yes/no question for the remote: each button closes the dialog and runs its action; Back runs no. */
final class TvConfirmDialog extends Dialog {
    TvConfirmDialog(Context context, String title, String message, String yesLabel, String noLabel,
                    Runnable yes, Runnable no) {
        super(context, R.style.TvDialogTheme);
        // Twenty density-independent pixels, converted for the current screen.
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundResource(R.drawable.tv_dialog_panel);
        content.addView(text(title, 22));
        content.addView(text(message, 17));
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(yesLabel, yes));
        buttons.addView(button(noLabel, no));
        content.addView(buttons);
        setContentView(content);
        // dismiss does not fire this listener, so a button click never also runs no.
        setOnCancelListener(ignored -> no.run());
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(getContext().getColor(R.color.tv_dialog_text));
        return view;
    }

    private Button button(String label, Runnable action) {
        // The four-argument constructor takes the button style as its default style resource.
        Button button = new Button(getContext(), null, 0, R.style.TvDialogButton);
        button.setText(label);
        button.setFocusable(true);
        // The dialog is already dismissed when the action runs, so an action that opens another
        // dialog or screen does so with this one gone.
        button.setOnClickListener(ignored -> { dismiss(); action.run(); });
        return button;
    }
}
