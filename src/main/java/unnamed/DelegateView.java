/*
 * A final View subclass built from a context alone.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public final class DelegateView extends View {
    public DelegateView(Context context) {
        super(context);
    }
}
