/*
 * Callback told when menus close or a submenu opens.
 */
package unnamed;

public interface MenuPresenterCallback {
    void onCloseMenu(SupportMenu menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(SubMenuModel subMenu);
}
