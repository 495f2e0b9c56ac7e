/*
 * canSafelyMutate answers true for every drawable, and parseMode returns defaultMode whatever
 * value is given; state is one shared static int.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class TintModeUtils {
    public static int state;

    public static boolean canSafelyMutate(Drawable drawable) { return true; }

    public static PorterDuff.Mode parseMode(int value, PorterDuff.Mode defaultMode) { return defaultMode; }
}
