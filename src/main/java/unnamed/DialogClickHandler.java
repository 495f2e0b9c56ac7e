/*
 * Casts target and value by mode; the button index is ignored, so attach it only as a positive
 * button.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * Positive buttons: 0 connects biometrics with the device token, 1 saves the diagnostics switch.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object value;
    public final int mode;

    public DialogClickHandler(Object target, Object value, int mode) {
        this.target = target;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every mode but 0 takes the Diagnostics path, so value must then be a CheckBox or the
        // cast fails.
        if (mode == 0) ((PinLoginController) target).enableBiometrics((String) value);
        else ((Diagnostics) target).setEnabled(((CheckBox) value).isChecked());
    }
}
