/*
 * A Menu that can also perform an item's action through a presenter, with flags.
 */
package unnamed;

import android.view.Menu;

public interface SupportMenu extends Menu {
    boolean performItemAction(Object item, MenuPresenterContract presenter, int flags);
}
