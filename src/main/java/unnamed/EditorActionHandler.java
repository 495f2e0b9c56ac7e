/*
 * Keyboard action listener whose target is cast by mode; it ignores actionId and the key event, so
 * any editor action counts as Done.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's Done: 0 submits the lock screen PIN, 1 presses the dialog's positive button.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int mode;
    public final Object target;

    public EditorActionHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (mode == 0) ((PinLoginController) target).submitPin();
        else ((AlertDialog) target).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returning true consumes the action, so the keyboard's default handling does not also
        // run.
        return true;
    }
}
