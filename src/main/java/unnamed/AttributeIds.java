/*
 * Holds attribute id arrays for obtainAttributes and obtainStyledAttributes. A TypedArray obtained
 * with one of these arrays is read by position in that same array, so reordering or inserting
 * entries changes what every later index returns.
 */
package unnamed;

public abstract class AttributeIds {
    /**
     * ColorStateListInflater reads index 0 as the item color, which may also be a resource
     * reference. It reads index 1, or else index 3, as the alpha multiplier. It reads index 2 on
     * API 31 and above, or else index 4, as the L* target.
     */
    public static final int[] COLOR_ITEM_ATTRS =
            new int[] {
                    android.R.attr.color,
                    android.R.attr.alpha,
                    16844359,
                    2130968615,
                    2130968727
            };
    public static final int[] FONT_FAMILY_ATTRS =
            new int[] {
                    2130968701,
                    2130968702,
                    2130968703,
                    2130968704,
                    2130968705,
                    2130968706,
                    2130968707,
                    2130968708
            };
    public static final int[] FONT_ATTRS =
            new int[] {
                    16844082,
                    16844083,
                    16844095,
                    16844143,
                    16844144,
                    2130968699,
                    2130968709,
                    2130968710,
                    2130968711,
                    2130968847
            };
    /**
     * These ids also appear in FONT_FAMILY_ATTRS and FONT_ATTRS, but at different positions, so indices
     * from one array do not carry over to another.
     */
    public static final int[] FONT_FALLBACK_ATTRS =
            new int[] {
                    2130968707, 2130968708, 2130968710
            };
    public static final int[] DRAWABLE_ATTRS =
            new int[] {
                    16843165,
                    16843166,
                    16843169,
                    16843170,
                    16843171,
                    16843172,
                    16843265,
                    16843275,
                    16844048,
                    16844049,
                    16844050,
                    16844051
            };
    public static final int[] ANDROID_ATTRS =
            new int[] {
                    16843173, 16844052
            };
}
