/*
 * Wraps an ActionMode.Callback and hands each of the four callbacks straight to it, returning its
 * answers unchanged, so the wrapper behaves exactly like the wrapped callback.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public final class ActionModeCallbackWrapper implements ActionMode.Callback {
    public final ActionMode.Callback callback;

    /**
     * The text view argument is dropped and only the callback is stored; a null callback fails
     * with a NullPointerException at the first forwarded call.
     */
    public ActionModeCallbackWrapper(ActionMode.Callback callback, TextView textView) { this.callback = callback; }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) { return this.callback.onCreateActionMode(mode, menu); }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return this.callback.onPrepareActionMode(mode, menu); }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return this.callback.onActionItemClicked(mode, item); }

    @Override
    public void onDestroyActionMode(ActionMode mode) { this.callback.onDestroyActionMode(mode); }
}
