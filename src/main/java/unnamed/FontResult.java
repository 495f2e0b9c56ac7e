/*
 * Outcome of a font load: an int status and a Typeface.
 */
package unnamed;

import android.graphics.Typeface;

public final class FontResult {
    public int status;
    public Typeface typeface;
}
