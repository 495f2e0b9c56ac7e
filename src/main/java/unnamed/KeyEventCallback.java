/*
 * Callback that dispatches a KeyEvent and reports whether it was handled.
 */
package unnamed;

import android.view.KeyEvent;

public interface KeyEventCallback {
    boolean superDispatchKeyEvent(KeyEvent event);
}
