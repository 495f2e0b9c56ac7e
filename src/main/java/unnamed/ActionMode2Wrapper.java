package unnamed;

import android.view.ActionMode;
import android.view.MenuItem;

public final class ActionMode2Wrapper {
    public Object callback;
    public Object menus;
    public Object context;

    public ActionMode wrap(ActionMode2 mode) { return null; }

    public boolean onActionItemClicked(ActionMode2 mode, MenuItem item) { return ((ActionMode.Callback) this.callback).onActionItemClicked(wrap(mode), item); }
}
