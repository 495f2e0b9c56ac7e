/*
 * Forwards item clicks to callback, which must be an ActionMode.Callback; wrap returns null, so
 * the callback receives a null mode.
 */
package unnamed;

import android.view.ActionMode;
import android.view.MenuItem;

public final class SupportActionModeCallbackWrapper {
    public Object callback;
    public Object menus;
    public Object context;

    public ActionMode wrap(SupportActionMode mode) { return null; }

    public boolean onActionItemClicked(SupportActionMode mode, MenuItem item) { return ((ActionMode.Callback) this.callback).onActionItemClicked(wrap(mode), item); }
}
