/*
 * Builds a scrolling row of focusable season labels, one for each entry of the given list, and
 * keeps the chosen one marked. A click on a label goes through select, which flags that child
 * alone as selected and then reports its list position to the listener. The position is passed on,
 * not the season text.
 */
package app.rio.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** The row of "Seizoen N" choices above a series' episodes; choosing one marks it and calls back. */
final class SeasonStrip extends HorizontalScrollView {
    /**
     * Receives the zero-based position, in the constructor's list, of the chosen season.
     */
    interface Listener { void season(int index); }

    private final LinearLayout row;
    private final Listener listener;

    SeasonStrip(Context context, List<String> seasons, Listener listener) {
        super(context);
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        row = new LinearLayout(context);
        addView(row);
        for (int index = 0; index < seasons.size(); index++) {
            TextView choice = new TextView(context);
            choice.setText(I18n.t("Seizoen ") + seasons.get(index));
            choice.setTextSize(17);
            // Selected and focused share one colour, so the chosen season and the remote's
            // position look alike. Every other state falls to the last, empty state set.
            choice.setTextColor(new ColorStateList(
                    new int[][] {{android.R.attr.state_selected}, {android.R.attr.state_focused}, new int[0]},
                    new int[] {0xFFED5B66, 0xFFED5B66, 0xFFDBE4ED}));
            choice.setBackground(new GlassPanel(density));
            int padding = Math.round(12 * density);
            choice.setPadding(padding, padding / 2, padding, padding / 2);
            choice.setFocusable(true);
            // A fixed copy of the loop index for the click lambda.
            int selected = index;
            choice.setOnClickListener(ignored -> select(selected));
            row.addView(choice);
        }
    }

    /**
     * Any index outside the row leaves every label unselected, yet it still reaches the listener.
     */
    void select(int index) {
        for (int child = 0; child < row.getChildCount(); child++) row.getChildAt(child).setSelected(child == index);
        listener.season(index);
    }
}
