/*
 * Keeps the dialog's positive button enabled only while the group's checked id matches one of the
 * two given radio buttons. A cleared group, which reports -1, or any other button disables it.
 * getButton must be called on a dialog that has already been shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** "Далее" is enabled once one of the two lengths is picked. */
public final class PinLengthCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final AlertDialog dialog;
    public final RadioButton fourDigits;
    public final RadioButton sixDigits;

    public PinLengthCheckListener(AlertDialog dialog, RadioButton fourDigits, RadioButton sixDigits) {
        this.dialog = dialog;
        this.fourDigits = fourDigits;
        this.sixDigits = sixDigits;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checkedId == fourDigits.getId() || checkedId == sixDigits.getId());
    }
}
