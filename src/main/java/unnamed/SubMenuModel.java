/*
 * Abstract menu with public header fields (context, view, icon, title); subclasses implement
 * addMenuPresenter plus the SupportMenu methods.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class SubMenuModel implements SupportMenu {
    public Context context;
    public View headerView;
    public Drawable headerIcon;
    public CharSequence headerTitle;

    public abstract void addMenuPresenter(MenuPresenterContract presenter, Context context);
}
