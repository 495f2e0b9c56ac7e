package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * No fragment tags are inflated, so every view is left to the activity.
 */
public final class FragmentFactory {
    public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return null;
    }
}
