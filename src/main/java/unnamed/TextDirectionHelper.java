/*
 * Text layout helper that reports whether a TextView scrolls horizontally and copies the view's
 * text direction heuristic onto a StaticLayout.Builder, so the layout orders bidirectional text
 * the same way the view does.
 */
package unnamed;

import android.text.StaticLayout;
import android.widget.TextView;

public final class TextDirectionHelper extends TextLayoutHelper {

    @Override
    public boolean canScrollHorizontally(TextView textView) {
        return textView.isHorizontallyScrollable();
    }

    @Override
    public void applyTextDirection(StaticLayout.Builder layoutBuilder,
                                       TextView textView) {
        layoutBuilder.setTextDirection(textView.getTextDirectionHeuristic());
    }
}
