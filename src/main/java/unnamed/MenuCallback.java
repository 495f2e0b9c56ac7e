/*
 * Callback for menu item selection and menu mode changes.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuCallback {
    boolean onMenuItemSelected(SupportMenu menu, MenuItem item);

    void onMenuModeChange(SupportMenu menu);
}
