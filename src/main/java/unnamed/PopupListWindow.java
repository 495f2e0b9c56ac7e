/*
 * Abstract base whose constructor ignores its arguments; subclasses build the popup view in
 * createPopupView.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PopupListWindow {
    public PopupListWindow(Context context, AttributeSet attributeSet, int defStyle) {}

    public abstract PopupListView createPopupView(Context context, boolean hijackFocus);
}
