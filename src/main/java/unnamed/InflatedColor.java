/*
 * Color from a shader, color state list or plain int, with a static inflate by resource id and
 * theme.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Shader;

public final class InflatedColor {
    public InflatedColor(Shader shader, ColorStateList colorStateList, int color) {}

    public static InflatedColor inflate(Resources resources, int id, Resources.Theme theme) { return null; }
}
