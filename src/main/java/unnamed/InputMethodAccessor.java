/*
 * Declares three InputMethodManager queries, for the focused view, the window token and the active
 * state, for subclasses to implement.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class InputMethodAccessor {
    public abstract View getFocusedView(InputMethodManager imm);
    public abstract Object getWindowToken(InputMethodManager imm);
    public abstract boolean isActive(InputMethodManager imm);
}
