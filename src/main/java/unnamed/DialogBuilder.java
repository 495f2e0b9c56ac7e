/*
 * Builder holding dialog params, constructed from a context and producing a Dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

public final class DialogBuilder {
    public Object params;

    public DialogBuilder(Context context) {}

    public Dialog create() { return null; }
}
