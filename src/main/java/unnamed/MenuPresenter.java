/*
 * Presents a menu as a list: an ExpandedMenuAdapter feeds the list, a click passes the item to
 * menu.performItemAction, and close and submenu events go to an optional MenuPresenterCallback.
 * Selecting a submenu with visible items opens it in a dialog. That dialog gets its own presenter
 * and adapter, with a MenuDialogHelper acting as click, key and dismiss listener.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.appcompat.view.menu.ExpandedMenuView;

public final class MenuPresenter implements MenuPresenterContract, AdapterView.OnItemClickListener {
    public Context context;
    public LayoutInflater inflater;
    public SupportMenu menu;
    public ExpandedMenuView listView;
    public ExpandedMenuAdapter adapter;
    public MenuPresenterCallback callback;

    @Override
    public final void onCloseMenu(SupportMenu menu, boolean allItems) {
        MenuPresenterCallback callback = this.callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allItems);
        }
    }

    @Override
    public final boolean flagActionItems() {
        // No action items are flagged here, and expanding or collapsing action views also returns
        // false.
        return false;
    }

    @Override
    public final boolean collapseItemActionView(MenuItemData item) {
        return false;
    }

    @Override
    public final void setCallback(MenuPresenterCallback callback) {
        throw null;
    }

    @Override
    public final boolean expandItemActionView(MenuItemData item) {
        return false;
    }

    @Override
    public final void updateMenuView() {
        // Refreshes the list only once an adapter exists.
        ExpandedMenuAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void initForMenu(Context context, SupportMenu menu) {
        if (this.context != null) {
            this.context = context;
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(context);
            }
        }
        // The menu is replaced on every call, and any existing adapter is told its data changed.
        this.menu = menu;
        ExpandedMenuAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean onSubMenuSelected(SubMenuModel subMenu) {
        // A submenu with nothing visible is not opened, and false tells the caller it was not
        // handled.
        if (!subMenu.hasVisibleItems()) {
            return false;
        }
        // The helper and a fresh presenter reference each other, and the submenu registers that
        // presenter with its own context.
        MenuDialogHelper callback = new MenuDialogHelper();
        callback.menu = subMenu;
        Context subMenuContext = subMenu.context;
        DialogBuilder builder = new DialogBuilder(subMenuContext);
        DialogParams controller = (DialogParams) builder.params;
        MenuPresenter presenter = new MenuPresenter(controller.context);
        callback.presenter = presenter;
        presenter.callback = callback;
        subMenu.addMenuPresenter(presenter, subMenuContext);
        MenuPresenter presenter2 = callback.presenter;
        // The adapter is created lazily so the dialog always gets one to show.
        if (presenter2.adapter == null) {
            presenter2.adapter = new ExpandedMenuAdapter(presenter2);
        }
        controller.adapter = presenter2.adapter;
        controller.clickListener = callback;
        // A header view replaces the title; otherwise the header icon and title are used.
        if (subMenu.headerView != null) {
            controller.customTitleView = subMenu.headerView;
        } else {
            controller.icon = subMenu.headerIcon;
            controller.title = subMenu.headerTitle;
        }
        controller.keyListener = callback;
        callback.dialog = builder.create();
        callback.dialog.setOnDismissListener(callback);
        WindowManager.LayoutParams params = callback.dialog.getWindow().getAttributes();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // OR-ed in, so the window's existing flags are kept.
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | params.flags;
        callback.dialog.show();
        // The outer callback hears about the submenu only after its dialog is showing.
        MenuPresenterCallback callback2 = this.callback;
        if (callback2 != null) {
            callback2.onOpenSubMenu(subMenu);
        }
        return true;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // position indexes the adapter, and the item is performed with this presenter and flags 0.
        this.menu.performItemAction(this.adapter.getItem(position), this, 0);
    }

    public MenuPresenter(ContextWrapper context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
}
