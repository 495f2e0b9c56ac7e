/*
 * Menu presenter contract: initForMenu binds a context and menu, setCallback picks the listener,
 * and the rest update views or action items.
 */
package unnamed;

import android.content.Context;

public interface MenuPresenterContract {
    void onCloseMenu(SupportMenu menu, boolean allMenusAreClosing);
    boolean flagActionItems();
    boolean collapseItemActionView(MenuItemData item);
    void setCallback(MenuPresenterCallback callback);
    boolean expandItemActionView(MenuItemData item);
    void updateMenuView();
    void initForMenu(Context context, SupportMenu menu);
    boolean onSubMenuSelected(SubMenuModel subMenu);
}
