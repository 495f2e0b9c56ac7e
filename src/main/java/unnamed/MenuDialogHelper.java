/*
 * Combines a presenter callback with a dialog's click, key and dismiss listeners, holding the
 * submenu model, presenter and dialog that they share.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MenuDialogHelper implements MenuPresenterCallback, DialogInterface.OnClickListener, DialogInterface.OnKeyListener, DialogInterface.OnDismissListener {
    public SubMenuModel menu;
    public MenuPresenter presenter;
    public Dialog dialog;

    @Override
    public void onCloseMenu(SupportMenu menu, boolean allMenusAreClosing) {}

    /**
     * Returning false leaves the submenu for other callbacks to open.
     */
    @Override
    public boolean onOpenSubMenu(SubMenuModel subMenu) { return false; }

    @Override
    public void onClick(DialogInterface dialog, int which) {}

    /**
     * Returning false lets the dialog handle the key normally.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { return false; }

    @Override
    public void onDismiss(DialogInterface dialog) {}
}
