/*
 * getInstance builds a new manager on every call, and setHooks keeps nothing. Drawables come
 * straight from Context.getDrawable, and each color filter is a new PorterDuff filter built from
 * the given color and mode.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class TintResourceManager {
    public static TintResourceManager getInstance() { return new TintResourceManager(); }

    public void setHooks(DrawableTintHooks hooks) {}

    public Drawable getDrawable(Context context, int id) { return context.getDrawable(id); }

    public static PorterDuffColorFilter createColorFilter(int color, PorterDuff.Mode mode) { return new PorterDuffColorFilter(color, mode); }
}
