/*
 * Two static slots hold a pending and an active helper; the constructor keeps only the anchor, and
 * show and hide do nothing.
 */
package unnamed;

import android.view.View;

public final class TooltipHelper {
    public static TooltipHelper pendingHandler;
    public static TooltipHelper activeHandler;
    public View anchor;

    public TooltipHelper(View anchor, CharSequence text) { this.anchor = anchor; }

    public static void setPendingHandler(TooltipHelper handler) { pendingHandler = handler; }

    public void show(boolean fromTouch) {}

    public void hide() {}
}
