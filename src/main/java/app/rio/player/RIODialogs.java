package app.rio.player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ListView;

/** The app's alert and progress dialogs, both in the TV dialog theme. */
final class RIODialogs {
    private RIODialogs() {}

    static final class Builder extends AlertDialog.Builder {
        Builder(Context context) { super(context, R.style.TvDialogTheme); }

        /** Choice lists get the theme's focus row, so the remote shows which entry it is on. */
        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            ListView list = dialog.getListView();
            if (list != null) list.setSelector(R.drawable.tv_dialog_list);
            return dialog;
        }
    }

    static final class Progress extends ProgressDialog {
        Progress(Context context) { super(context, R.style.TvDialogTheme); }
    }
}
