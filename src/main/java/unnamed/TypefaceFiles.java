/*
 * getTempFile always returns null and copyToFile always returns false, whatever the arguments.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;

public final class TypefaceFiles {
    public static File getTempFile(Context context) { return null; }

    public static boolean copyToFile(File file, Resources resources, int id) { return false; }
}
