/*
 * Abstract text-view hooks: a horizontal-scroll check and applying text direction to a
 * StaticLayout builder.
 */
package unnamed;

import android.text.StaticLayout;
import android.widget.TextView;

public abstract class TextLayoutHelper {
    public abstract boolean canScrollHorizontally(TextView textView);

    public abstract void applyTextDirection(StaticLayout.Builder layoutBuilder, TextView textView);
}
