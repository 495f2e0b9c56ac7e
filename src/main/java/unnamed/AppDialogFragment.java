/*
 * An AppFragment subclass that only adds a public dialog field, null until set.
 */
package unnamed;

import android.app.Dialog;

public class AppDialogFragment extends AppFragment {
    public Dialog dialog;
}
