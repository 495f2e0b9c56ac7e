/*
 * PopupListView variant with a focus flag and a MenuPopupWindow hover listener.
 */
package unnamed;

import android.content.Context;

public final class HoverListView extends PopupListView {
    public HoverListView(Context context, boolean hijackFocus) {}

    public void setHoverListener(MenuPopupWindow listener) {}
}
