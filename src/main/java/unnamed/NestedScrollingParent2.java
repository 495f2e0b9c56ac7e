/*
 * Nested scroll callback reporting consumed and unconsumed distances plus input type.
 */
package unnamed;

import android.view.View;

public interface NestedScrollingParent2 {
    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);
}
