/*
 * Menu popup list window. Its list view reports hover enter and exit back to this window, and the
 * window passes them to an optional listener. When the class loads, it looks up
 * PopupWindow.setTouchModal by reflection, but only on API 28 and below.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

/**
 * Popup window for menus that forwards item hover events to its listener.
 */
public final class MenuPopupWindow extends PopupListWindow implements ItemHoverListener {
    public static final Method SET_TOUCH_MODAL_METHOD;

    static {
        Method method;

        try {
            // On API 29 and above no lookup happens and the field stays null.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                method = PopupWindow.class.getDeclaredMethod(
                        "setTouchModal", Boolean.TYPE);
            } else {
                method = null;
            }
        } catch (NoSuchMethodException e) {
            // A missing method only logs a message; the field is left null, and anything using it
            // must allow for that.
            Log.i("MenuPopupWindow", "Could not find method setTouchModal() on PopupWindow. Oh well.");
            method = null;
        }
        SET_TOUCH_MODAL_METHOD = method;
    }

    /**
     * Null until assigned; hover events are dropped while it is null.
     */
    public AppComponents listener;

    public MenuPopupWindow(Context context, AttributeSet attributeSet, int init) {
        super(context, attributeSet, init);
    }

    @Override
    public final PopupListView createPopupView(Context context, boolean hoverListener) {
        // The list view sends its hovers to this window, which is the only path by which they
        // reach listener.
        HoverListView listView = new HoverListView(context, hoverListener);
        listView.setHoverListener(this);
        return listView;
    }

    @Override
    public final void onItemHoverEnter(SupportMenu menuBuilder, MenuItem menuItem) {
        if (this.listener != null) {
            this.listener.onItemHoverEnter(menuBuilder, menuItem);
        }
    }

    @Override
    public final void onItemHoverExit(SupportMenu menuBuilder, MenuItemEntry menuItem) {
        if (this.listener != null) {
            this.listener.onItemHoverExit(menuBuilder, menuItem);
        }
    }
}
