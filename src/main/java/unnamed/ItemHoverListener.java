/*
 * Listener notified when hover enters or leaves a menu item.
 */
package unnamed;

import android.view.MenuItem;

public interface ItemHoverListener {
    void onItemHoverEnter(SupportMenu menu, MenuItem item);

    void onItemHoverExit(SupportMenu menu, MenuItemEntry item);
}
