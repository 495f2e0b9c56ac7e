package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

/** Whatever is left in the PIN fields is cleared when their dialog closes. */
public final class PinFieldDismissListener implements DialogInterface.OnDismissListener {
    public final EditText[] fields;

    public PinFieldDismissListener(EditText... fields) {
        this.fields = fields;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        for (EditText field : fields) field.getText().clear();
    }
}
