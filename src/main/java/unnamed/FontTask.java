/*
 * Runnable created from app components, a typeface, an int kind and a flag.
 */
package unnamed;

import android.graphics.Typeface;

public final class FontTask implements Runnable {
    public FontTask(AppComponents components, Typeface typeface, int kind, boolean flag) {}

    @Override
    public void run() {}
}
