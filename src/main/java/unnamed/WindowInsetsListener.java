/*
 * Chooses between two paths by SDK level, and both consume the insets, so the padded view's
 * children receive none.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/*
 * Pads the root by the system bars and the keyboard, so nothing is drawn under them.
 */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The bar and keyboard types are merged into one rectangle taking the larger value per
            // side; for example, a 48 px navigation bar and a 700 px keyboard give a bottom
            // padding of 700.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        }
        // Below API 30 the older system-window insets stand in for the typed ones, on the same
        // four sides.
        v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }
}
