/*
 * Dialog click listener that finishes the activity only in mode 3; any other mode, and the button
 * index, are ignored.
 */
package unnamed;

import android.content.DialogInterface;

import ru.calrafen.app.MainActivity;

public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ExitDialogListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 3 is the exit dialog's "Закрыть".
        if (mode == 3) activity.finish();
    }
}
