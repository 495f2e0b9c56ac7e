/*
 * A holder with no behaviour: public fields for an action mode's popup, window, view, animator and
 * decor, all null until callers set them.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.PopupWindow;

public final class ActionModeHost {
    public PopupWindow actionModePopup;
    public Window window;
    public Runnable showActionModePopup;
    public View actionModeView;
    public ViewPropertyAnimator fadeAnimator;
    public SupportActionMode actionMode;
    public ViewGroup subDecor;
}
