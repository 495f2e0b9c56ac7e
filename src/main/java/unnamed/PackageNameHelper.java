/*
 * Static pass-through to Context.getOpPackageName.
 */
package unnamed;

import android.content.Context;

/** API 29 call. */
public final class PackageNameHelper {
    public static String getOpPackageName(Context context) { return context.getOpPackageName(); }
}
