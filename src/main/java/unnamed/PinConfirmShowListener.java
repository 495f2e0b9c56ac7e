/*
 * Drives the positive button of a PIN dialog in one of two modes, chosen by whether a repeat field
 * is passed. onShow has to run first: it replaces the button's default listener with this object,
 * so a click no longer closes the dialog by itself and a failed check can keep it open. Each click
 * reads and blanks the fields, then validates the input. A valid new PIN goes to the callback,
 * while a valid current PIN marks the controller busy and goes to a BackgroundTask on the
 * controller's executor.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

/**
 * The positive button of the PIN dialogs. Without repeat it checks the current PIN on the
 * executor; with repeat it takes a new PIN entered twice and hands it to the callback.
 */
public final class PinConfirmShowListener implements DialogInterface.OnShowListener, View.OnClickListener {
    public final PinLoginController controller;
    public final AlertDialog dialog;
    public final EditText field;
    public final EditText repeat;
    public final int length;
    public final String lengthLabel;
    public final PinCallback callback;

    public PinConfirmShowListener(PinLoginController controller, AlertDialog dialog, EditText field, int length, String lengthLabel, PinCallback callback) {
        // The one-field form passes a null repeat, so only the length is checked before the PIN
        // goes to the executor.
        this(controller, dialog, field, null, length, lengthLabel, callback);
    }

    public PinConfirmShowListener(PinLoginController controller, AlertDialog dialog, EditText field, EditText repeat, int length, String lengthLabel, PinCallback callback) {
        this.controller = controller;
        this.dialog = dialog;
        this.field = field;
        this.repeat = repeat;
        this.length = length;
        this.lengthLabel = lengthLabel;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        char[] pin = field.getText().toString().toCharArray();
        field.setText("");
        // Without a repeat field, again is the same array as pin, which is why it is wiped only
        // when a repeat field exists; wiping it otherwise would blank the PIN before it is used.
        char[] again = repeat == null ? pin : repeat.getText().toString().toCharArray();
        if (repeat != null) repeat.setText("");
        // Checks run in order and stop at the first failure, so a wrong length is reported even
        // when the two entries also differ.
        String error = !FontCompatHelper.isDigitsOfLength(pin, length) ? "Введите ровно " + lengthLabel + "."
                : repeat == null ? null
                : !FontCompatHelper.isRepeatingOrSequentialPin(pin) ? "Такой PIN легко подобрать. Не используйте одинаковые цифры или цифры подряд."
                : !Arrays.equals(pin, again) ? "PIN не совпадают. Введите новый PIN ещё раз."
                : null;
        if (repeat != null) Arrays.fill(again, '\0');
        if (error != null) {
            // A refused PIN is zeroed and the dialog stays open, because the replaced button
            // listener does not dismiss it.
            Arrays.fill(pin, '\0');
            controller.showMessage(error);
            return;
        }
        // From here pin is no longer wiped here: the array passes to the callback or to the task,
        // which then own it.
        dialog.dismiss();
        if (repeat != null) {
            callback.accept(pin);
            return;
        }
        // Busy is raised before the task is queued, so the flag is already set when the task
        // starts.
        controller.setBusy(true);
        controller.executor.execute(new BackgroundTask(controller, pin, callback, 1));
    }
}
