/*
 * Runs the length step of PIN setup. On show, it disables the positive button and takes over its
 * clicks. A click made while four or six digits is chosen closes this dialog and asks the
 * controller for the new-PIN dialog of that length, passing replacing and the callback through
 * unchanged.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * "Далее" starts disabled and, once a length is picked, opens the step that takes the new PIN.
 */
public final class PinLengthShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
    public final PinLoginController controller;
    public final AlertDialog dialog;
    public final RadioGroup group;
    public final RadioButton fourDigits;
    public final RadioButton sixDigits;
    public final boolean replacing;
    public final PinCallback callback;

    public PinLengthShowListener(PinLoginController controller, AlertDialog dialog, RadioGroup group, RadioButton fourDigits, RadioButton sixDigits, boolean replacing, PinCallback callback) {
        this.controller = controller;
        this.dialog = dialog;
        this.group = group;
        this.fourDigits = fourDigits;
        this.sixDigits = sixDigits;
        this.replacing = replacing;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface d) {
        Button next = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        next.setEnabled(false);
        next.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        int checked = group.getCheckedRadioButtonId();
        // performClick reaches this listener even on a disabled button, so this guard is what
        // keeps a click with nothing valid checked from going on; the dialog then stays open.
        if (checked != fourDigits.getId() && checked != sixDigits.getId()) return;
        dialog.dismiss();
        // fourDigits maps to 4 and anything else that passed the guard to 6, so checking sixDigits
        // calls showNewPinDialog(6, replacing, callback).
        controller.showNewPinDialog(checked == fourDigits.getId() ? 4 : 6, replacing, callback);
    }
}
